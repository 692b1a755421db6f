/*
 * Collects stateless helpers: reading the current locale, hiding the system bars, reformatting
 * timestamp strings, checking whether an app package is enabled, loading drawables, and clearing
 * web storage and cookies. Several helpers check the platform API level and use the newer call
 * where it is available.
 */
package com.dalvovio.oneworld.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utility {
    public static Locale getLocale(Context context) {
        Locale locale = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // From Android N the configuration holds a locale list, and its first entry is the
            // user's top preference.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = context.getResources().getConfiguration().locale;
        }

        Logger.e("Locale", "Country : "+ locale.getCountry());
        Logger.e("Locale", "Language : "+ locale.getLanguage());

        return locale;
    }

    public static void hideSystemUI(Activity activity){
        // Immersive mode together with the layout flags lets content draw under the hidden status
        // and navigation bars.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static String convertDateFormat(String dateString, String dateFormatPattern){
        try{
            // Input must be fourteen digits in year, month, day, hour, minute, second order.
            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());

            return dateFormat.format(parseFormat.parse(dateString));
        }catch (ParseException e){
            e.printStackTrace();

            // Input that cannot be parsed is returned unchanged, so callers still have something
            // to show.
            return dateString;
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager){
        try{
            // A package that is installed but disabled returns false, the same as one that is
            // missing.
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

    public static Drawable getDrawable(Context context, int resId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            return context.getResources().getDrawable(resId, context.getTheme());
        }else{
            return context.getResources().getDrawable(resId);
        }
    }

    public static void deleteWebCache(Context context){
        // Removes the legacy WebView database files by name.
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Before Lollipop, cookie removal goes through CookieSyncManager, which needs
        // createInstance to be called before getInstance.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            cookieManager.removeSessionCookie();

            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }else{
            // With null callbacks the removals give no completion notice; flush then persists the
            // cleared cookie store.
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);

            CookieManager.getInstance().flush();
        }
    }
}
