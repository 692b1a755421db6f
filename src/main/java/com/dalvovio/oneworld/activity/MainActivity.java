/*
 * Hosts the app's web content in one WebView and connects it to native features: push-message
 * links, a bottom navigation bar, photo upload from camera or gallery, file downloads, popup
 * windows and JavaScript dialogs. After each page finishes loading, scripts read the page
 * language, user origin and user ID. The results are synced as tags and an identity through
 * BelnoVexManager, and the last tag sent successfully is kept in preferences so only changes go
 * out. Upload, permission and camera steps share mFilePathCallback and mCurrentPhotoPath across
 * several callbacks, so they must run in order: chooser, permission, capture or pick intent,
 * activity result. Downloads park their arguments in fields so that a later permission grant can
 * replay them.
 */
package com.dalvovio.oneworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.common.Constants;
import com.dalvovio.oneworld.common.Logger;
import com.dalvovio.oneworld.common.PreferencesUtil;
import com.dalvovio.oneworld.common.Utility;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.dataset.TagList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Created in code rather than taken from the layout, and attached to mWebLayout by
     * initWebSettings; loadUrl and evaluateJavascript both null-check it before use.
     */
    private WebView mWebView;
    private FrameLayout mWebLayout;
    /**
     * Holds at most one pending request; every path that finishes or abandons an upload answers it
     * once, with a Uri array or null, then clears it so the page can open another chooser.
     */
    private ValueCallback<Uri[]> mFilePathCallback;  // File upload callback received from ChromeClient (File Chooser v21 or above)
    /**
     * The three request codes only need to differ from each other, because onActivityResult routes
     * results on them.
     */
    private final int REQUEST_PUSHLIST_CODE = 9001;
    private final int REQUEST_CAMERA_CODE = 9002;
    private final int REQUEST_PHOTO_CODE = 9003;
    /**
     * Absolute path of the last file named by createImageFile; the camera result, the
     * rotate-and-rewrite step and the media scan all read it, so it must stay set until the camera
     * returns.
     */
    private String mCurrentPhotoPath;
    private ProgressBar mProgressBar;
    private BottomNavigationView mNavigationView;
    /**
     * True for three seconds after a first back press at the root page; a second press inside that
     * window closes the activity.
     */
    private boolean mBackPressed = false;

    /**
     * Arguments of the last download attempt, kept so onRequestPermissionsResult can replay it
     * after write permission is granted; fileDownload clears them once the request is enqueued.
     */
    private String mDownUrl;
    private String mDownUserAgent;
    private String mDownContentDisposition;
    private String mDownMimetype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tints the system navigation bar; Context.getColor(int) exists only from M, so releases
        // before M use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {          // LOLLIPOP
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setNavigationBarColor(getColor(R.color.colorF6F6F6));
            } else {
                window.setNavigationBarColor(getResources().getColor(R.color.colorF6F6F6));
            }
        }

        mProgressBar = findViewById(R.id.progressBar);

        mWebLayout = findViewById(R.id.frameLayout);
        mWebView = new WebView(this);

        mNavigationView = findViewById(R.id.bottomNavigationView);
        mNavigationView.setOnNavigationItemSelectedListener(this);

        // Order matters here: device registration waits on storage permission, initWebSettings
        // must attach and configure the WebView before any load, and the main page is requested
        // before the launch intent is examined.
        requestPermission();

        initWebSettings();

        mainUrlLoad();

        // A launch intent that carries extras is passed through onNewIntent so it is handled like
        // one delivered later; because this runs after mainUrlLoad, a push link replaces the main
        // page load.
        if (getIntent().getExtras() != null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before Lollipop, cookies are persisted by CookieSyncManager, which is started while the
        // activity is visible and stopped in onPause; later releases flush through CookieManager
        // in onPageFinished instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    /**
     * Diagnostic only: logs the package name of each active status bar notification with a running
     * index; getActiveNotifications needs M, so on older releases nothing is logged.
     */
    private void getNotifications() {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] barNotifications = manager.getActiveNotifications();
            int cnt = 0;
            for (StatusBarNotification barNotification : barNotifications) {
                Logger.e(TAG, "notification[" + cnt + "] : " + barNotification.getPackageName());
                cnt++;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String url = bundle.getString(Constants.PUSH.LINK);
            // Only absolute http or https links are loaded; a missing, empty or otherwise schemed
            // link is ignored, while the push report below still runs.
            if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                loadUrl(url);
            }

            // Each read defaults to an empty string, so missing extras count as empty rather than
            // null; the push is reported only when both message ID and mode are present, the label
            // may be empty, and the outcome is only logged.
            String msgTag = bundle.getString(Constants.PUSH.MESSAGE_ID, "");
            String mode = bundle.getString(Constants.PUSH.MODE, "");
            String labelCode = bundle.getString(Constants.PUSH.MESSAGE_LABEL, "");
            if (!TextUtils.isEmpty(msgTag) && !TextUtils.isEmpty(mode)) {
                BelnoVexManager.getInstance(this).checkPush(msgTag, mode, labelCode, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String code, String message, JSONObject jsonObject) {
                        Logger.d(TAG, "CheckPush Complete code : " + code + " || message : " + message);
                    }

                    @Override
                    public void onError(String code, String message) {
                        Logger.d(TAG, "CheckPush Error code : " + code + " || message : " + message);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first; the double-press-to-exit rule applies only once
        // the WebView has no page to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (!mBackPressed) {
                mBackPressed = true;
                Toast.makeText(this, getString(R.string.finish_description), Toast.LENGTH_SHORT).show();

                // The Handler posts to the main thread and clears the flag after 3000 ms; for
                // example, a press at 0 s shows the toast, a press at 2 s exits, but a press at 4
                // s just shows the toast again.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBackPressed = false;
                    }
                }, 3000);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Returning true marks the tapped item as selected; the notification and settings entries
        // return false so the highlight stays on home or my page.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.home:
                mainUrlLoad();
                result = true;
                break;
            case R.id.mypage:
                myPageUrlLoad();
                result = true;
                break;
            case R.id.notification:
                startActivityForResult(new Intent(MainActivity.this, PushListActivity.class), REQUEST_PUSHLIST_CODE);
                break;
            case R.id.settings:
                // The settings entry first logs notifications and device tags for diagnostics,
                // then opens SettingsActivity at once without waiting for the tag request to
                // answer.
                getNotifications();

                BelnoVexManager.getInstance(this).getDeviceTag(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String code, String message, JSONObject jsonObject) {
                        Logger.i(TAG, "getDeviceTag Complete [ Code : " + code + " || Message : " + message + " ]");
                        if (jsonObject != null) {
                            try {
                                // total guards the array read; tag names are joined with commas,
                                // so three entries a, b and c log as "a,b,c"; a malformed response
                                // only prints its JSONException.
                                int total = jsonObject.getInt("total");
                                if (total > 0) {
                                    JSONArray taglist = jsonObject.getJSONArray(TagList.TAGLIST);
                                    StringBuffer sbuf = new StringBuffer();
                                    for (int i = 0; i < taglist.length(); i++) {
                                        JSONObject item = taglist.getJSONObject(i);
                                        String tag = item.getString(TagList.TAG);
                                        if (sbuf.length() > 0) {
                                            sbuf.append("," + tag);
                                        } else {
                                            sbuf.append(tag);
                                        }
                                    }
                                    Logger.e(TAG, "Tag List : " + sbuf.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        Logger.i(TAG, "getDeviceTag Error [ Code : " + code + " || Message : " + message + " ]");
                    }
                });

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as a cancelled camera, gallery or push list, answers a pending
        // upload callback with null so the page's file input is released.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PUSHLIST_CODE) {
                // The push list returns the selected link in an extra, which is loaded as given.
                loadUrl(data.getStringExtra(Constants.INTENT.LINK));

            } else if (requestCode == REQUEST_CAMERA_CODE) {
                try {
                    // The camera wrote the full image to mCurrentPhotoPath through EXTRA_OUTPUT;
                    // the file is decoded, rotated to match its EXIF orientation, and written back
                    // to the same path.
                    Bitmap myBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
                    ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                    // A missing tag reads as ORIENTATION_NORMAL and passes the switch unchanged;
                    // only the 90, 180 and 270 degree cases rotate, and other orientation values
                    // leave the bitmap as decoded.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            myBitmap = rotateImage(myBitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            myBitmap = rotateImage(myBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            myBitmap = rotateImage(myBitmap, 270);
                            break;
                    }

                    File f = new File(mCurrentPhotoPath);
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    // Rewriting as JPEG at quality 100 stores the rotated pixels, so the uploaded
                    // file displays upright without relying on its orientation tag.
                    FileOutputStream out = new FileOutputStream(f);
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    // The media scan registers the rewritten photo with the gallery, and the page
                    // receives a plain file Uri for it.
                    galleryAddPic();

                    mFilePathCallback.onReceiveValue(new Uri[] { Uri.fromFile(f) });
                    mFilePathCallback = null;

                    galleryAddPic();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = null;
                }

            } else if (requestCode == REQUEST_PHOTO_CODE) {
                // Without a result intent or a pending callback there is nothing to deliver, so
                // the method returns early.
                if (data == null || mFilePathCallback == null)
                    return;

                // parseResult turns the picker's result intent into the Uri array the WebView
                // expects, or null when it holds none.
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                mFilePathCallback = null;
            }

        } else {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = null;
        }
    }

    /**
     * Configures settings, user agent, both clients and the download listener, then adds the
     * WebView to the layout; onCreate calls it before mainUrlLoad so the first page already uses
     * all of these.
     */
    private void initWebSettings() {

        // WebSettings 설정
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with allowing script-opened windows, this sends window.open calls to
        // ChromeClient.onCreateWindow, which builds the popup dialog.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes every page load go to the network instead of the HTTP cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // User Agent 설정
        String userAgent = mWebView.getSettings().getUserAgentString();
        // Appends a fixed token after the default agent, so a default agent "UA" becomes "UA;
        // AAKHYBAPP;".
        userAgent = String.format("%s; %s;", userAgent, "AAKHYBAPP");
        mWebView.getSettings().setUserAgentString(userAgent);

        /**
         * WebChromeClient, WebViewClient 설정 - Lister 등록
         * WebChromeClient는 Javascript 처리, window창 처리 등
         * WebViewClient는 페이지 로딩 과정 관여하여 페이지 관리
         */
        mWebView.setWebViewClient(new WebClient());
        mWebView.setWebChromeClient(new ChromeClient());
        // Links the WebView cannot render are handed to mDownloadListener instead of being loaded.
        mWebView.setDownloadListener(mDownloadListener);

        mWebLayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Chooses the main page: a saved page language wins and is formatted into MAIN_FORMAT with an
     * "m" prefix, so a saved "en" passes "men"; otherwise the device locale picks a fixed URL.
     */
    private void mainUrlLoad() {
        String lang = PreferencesUtil.getInstance(this).getPreference(Constants.PREFERENCES.SAVE_LANGUAGE, null);
        if (TextUtils.isEmpty(lang)) {
            Locale locale = Utility.getLocale(this);
            String country = locale.getCountry();

            String language = locale.getLanguage();
            String langCode;
            // Java's Locale reports Indonesian as "in"; Chinese is split by country, TW versus
            // every other country; any unlisted language falls back to MAIN.
            if (language.equals("en")) {
                langCode = Constants.URL.MAIN_EN;
            } else if (language.equals("zh")) {
                if (country.equals("TW")) {
                    langCode = Constants.URL.MAIN_HK;
                } else {
                    langCode = Constants.URL.MAIN_CN;
                }
            } else if (language.equals("vi")) {
                langCode = Constants.URL.MAIN_VN;
            } else if (language.equals("in")) {
                langCode = Constants.URL.MAIN_ID;
            } else if (language.equals("ru")) {
                langCode = Constants.URL.MAIN_RU;
            } else if (language.equals("ja")) {
                langCode = Constants.URL.MAIN_JP;
            } else if (language.equals("ar")) {
                langCode = Constants.URL.MAIN_AE;
            } else {
                langCode = Constants.URL.MAIN;
            }

            loadUrl(langCode);

        } else {
            String url = String.format(Constants.URL.MAIN_FORMAT, "m" + lang);
            loadUrl(url);
        }
    }

    /**
     * Asks the page for the current user; a JavaScript null arrives as the text "null". Not logged
     * in: on a main page the login layer is shown in place, elsewhere the my-page URL is loaded. A
     * user ID also loads the my-page URL, and an empty result does nothing.
     */
    private void myPageUrlLoad() {
        evaluateJavascript(Constants.JS.USER, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Logger.i(TAG, "User ::: " + s);
                if (!TextUtils.isEmpty(s)) {
                    if (s.equals("null")) {
                        if (mWebView.getUrl().startsWith(Constants.URL.MAIN)) {
                            evaluateJavascript(Constants.JS.SHOW_LOGIN_LAYER, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Logger.i(TAG, "Login Layer ::: " + s);
                                }
                            });
                        } else {
                            loadUrl(getMyPageUrl());
                        }
                        return;
                    }
                    String user = s;
                    // evaluateJavascript returns a JSON-encoded value, so a string arrives wrapped
                    // in quotes; replace strips every quote character, so "\"abc\"" gives abc,
                    // while "\"\"" gives an empty user and takes the not-logged-in branch.
                    if (user.startsWith("\"") && user.endsWith("\"")) {
                        user = user.replace("\"", "");
                    }
                    if (TextUtils.isEmpty(user)) {
                        if (mWebView.getUrl().startsWith(Constants.URL.MAIN)) {
                            evaluateJavascript(Constants.JS.SHOW_LOGIN_LAYER, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Logger.i(TAG, "Login Layer ::: " + s);
                                }
                            });
                        } else {
                            loadUrl(getMyPageUrl());
                        }
                        return;
                    }

                    loadUrl(getMyPageUrl());
                }
            }
        });
    }

    /**
     * Uses the same selection as mainUrlLoad with the my-page constants, except that an unlisted
     * language falls back to MY_PAGE_TH.
     */
    private String getMyPageUrl() {
        String lang = PreferencesUtil.getInstance(this).getPreference(Constants.PREFERENCES.SAVE_LANGUAGE, null);

        String myPageUrl;
        if (TextUtils.isEmpty(lang)) {
            Locale locale = Utility.getLocale(this);
            String country = locale.getCountry();

            String language = locale.getLanguage();
            if (language.equals("en")) {
                myPageUrl = Constants.URL.MY_PAGE_EN;
            } else if (language.equals("zh")) {
                if (country.equals("TW")) {
                    myPageUrl = Constants.URL.MY_PAGE_HK;
                } else {
                    myPageUrl = Constants.URL.MY_PAGE_CN;
                }
            } else if (language.equals("vi")) {
                myPageUrl = Constants.URL.MY_PAGE_VN;
            } else if (language.equals("in")) {
                myPageUrl = Constants.URL.MY_PAGE_ID;
            } else if (language.equals("ru")) {
                myPageUrl = Constants.URL.MY_PAGE_RU;
            } else if (language.equals("ja")) {
                myPageUrl = Constants.URL.MY_PAGE_JP;
            } else if (language.equals("ar")) {
                myPageUrl = Constants.URL.MY_PAGE_AE;
            } else {
                myPageUrl = Constants.URL.MY_PAGE_TH;
            }
        } else {
            myPageUrl = String.format(Constants.URL.MY_PAGE_FORMAT, "m" + lang);
        }

        return myPageUrl;
    }

    private void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    private void evaluateJavascript(String script, ValueCallback<String> valueCallback) {
        if (mWebView != null) {
            mWebView.evaluateJavascript(script, valueCallback);
        }
    }

    /**
     * Language-only variant of the keyed setTag: with nothing saved it sends the tag and stores it
     * after the server succeeds; a different saved value goes through modifyTag(tag, lang); an
     * equal value sends nothing.
     */
    private void setTag(final String tag) {
        String lang = PreferencesUtil.getInstance(this).getPreference(Constants.PREFERENCES.SAVE_LANGUAGE, null);
        if (TextUtils.isEmpty(lang)) {
            BelnoVexManager.getInstance(this).setTag(tag, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject jsonObject) {
                    Logger.i(TAG, "setTag Complete [ Code : " + code + " || Message : " + message + " ]");
                    PreferencesUtil.getInstance(MainActivity.this).setPreference(Constants.PREFERENCES.SAVE_LANGUAGE, tag);
                }

                @Override
                public void onError(String code, String message) {
                    Logger.i(TAG, "setTag Error [ Code : " + code + " || Message : " + message + " ]");
                }
            });
        } else {
            if (!tag.equals(lang)) {
                modifyTag(tag, lang);
            }
        }
    }

    /**
     * Keeps one tag per preference key in step with the server. With nothing saved the tag is
     * sent, and the preference is written only on success, so a failed send is retried on the next
     * page load. An equal value skips the network, and a different one is swapped through
     * modifyTag.
     */
    private void setTag(final String tag, final String prefKey) {
        String savedTag = PreferencesUtil.getInstance(this).getPreference(prefKey, null);
        if (TextUtils.isEmpty(savedTag)) {
            BelnoVexManager.getInstance(this).setTag(tag, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject jsonObject) {
                    Logger.i(TAG, "setTag Complete [ Code : " + code + " || Message : " + message + " ]");
                    Logger.e(TAG, "setTag Complete [ Pref Key : " + prefKey + " || Tag : " + tag + " ]");
                    PreferencesUtil.getInstance(MainActivity.this).setPreference(prefKey, tag);
                }

                @Override
                public void onError(String code, String message) {
                    Logger.i(TAG, "setTag Error [ Code : " + code + " || Message : " + message + " ]");
                    Logger.e(TAG, "setTag Error [ Pref Key : " + prefKey + " || Tag : " + tag + " ]");
                }
            });
        } else {
            if (!tag.equals(savedTag)) {
                modifyTag(tag, savedTag, prefKey);
            }
        }
    }

    /**
     * Removes the stored tag for prefKey from the server, then drops the preference; an error
     * whose code ends in 504 also drops it, and any other error keeps it so a later call tries
     * again.
     */
    private void removeTag(final String prefKey) {
        final String strPref = PreferencesUtil.getInstance(this).getPreference(prefKey, null);
        if (!TextUtils.isEmpty(strPref)) {
            BelnoVexManager.getInstance(MainActivity.this).removeTag(strPref, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String code, String message, JSONObject jsonObject) {
                        Logger.i(TAG, "removeTag Complete [ Code : " + code + " || Message : " + message + " ]");
                        Logger.e(TAG, "removeTag [ value : " + strPref + " ]");
                        PreferencesUtil.getInstance(MainActivity.this).removePreference(prefKey);
                    }

                    @Override
                    public void onError(String code, String message) {
                        Logger.i(TAG, "removeTag Error [ Code : " + code + " || Message : " + message + " ]");
                        Logger.e(TAG, "removeTag [ value : " + strPref + " ]");

                        if (code.endsWith("504")) {
                            PreferencesUtil.getInstance(MainActivity.this).removePreference(prefKey);
                        }
                    }
                });
        }
    }

    /**
     * Swaps tags by removing the previous one first and clearing the preference, so the following
     * setTag finds nothing saved and sends the new tag; errors not ending in 504 stop here and
     * leave the old tag and preference in place.
     */
    private void modifyTag(final String tag, String prevLang) {
        BelnoVexManager.getInstance(this).removeTag(prevLang, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject jsonObject) {
                Logger.i(TAG, "Modify!!! removeTag Complete [ Code : " + code + " || Message : " + message + " ]");
                PreferencesUtil.getInstance(MainActivity.this).removePreference(Constants.PREFERENCES.SAVE_LANGUAGE);
                setTag(tag);
            }

            @Override
            public void onError(String code, String message) {
                Logger.i(TAG, "Modify!!! removeTag Error [ Code : " + code + " || Message : " + message + " ]");
                if (code.endsWith("504")) {
                    PreferencesUtil.getInstance(MainActivity.this).removePreference(Constants.PREFERENCES.SAVE_LANGUAGE);
                    setTag(tag);
                }
            }
        });
    }

    /**
     * Keyed form of the swap. For example, saved "en" and page "ja": removeTag("en") succeeds, the
     * key is cleared, setTag("ja", key) sends "ja", and the key is written only after that call
     * succeeds.
     */
    private void modifyTag(final String tag, String prevTag, final String key) {
        BelnoVexManager.getInstance(this).removeTag(prevTag, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject jsonObject) {
                Logger.i(TAG, "Modify!!! removeTag Complete [ Code : " + code + " || Message : " + message + " ]");
                Logger.e(TAG, "Modify!!! removeTag Complete [ Pref Key : " + key + " || Tag : " + tag + " ]");
                PreferencesUtil.getInstance(MainActivity.this).removePreference(key);
                setTag(tag, key);
            }

            @Override
            public void onError(String code, String message) {
                Logger.i(TAG, "Modify!!! removeTag Error [ Code : " + code + " || Message : " + message + " ]");
                Logger.e(TAG, "Modify!!! removeTag Error [ Pref Key : " + key + " || Tag : " + tag + " ]");
                if (code.endsWith("504")) {
                    PreferencesUtil.getInstance(MainActivity.this).removePreference(key);
                    setTag(tag, key);
                }
            }
        });
    }

    /**
     * Sends the user ID to BelnoVexManager and only logs the result; onPageFinished calls this on
     * every page load that returns a user.
     */
    private void setIdentity(final String identity) {
        BelnoVexManager.getInstance(this).setIdentity(identity, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Logger.i(TAG, "setIdentity Complete [ Code : " + code + " || Message : " + message + " ]");

            }

            @Override
            public void onError(String code, String message) {
                Logger.i(TAG, "setIdentity Error [ Code : " + code + " || Message : " + message + " ]");

            }
        });
    }

    /**
     * Device registration waits on storage permission. If permission is already granted, or the
     * release is below M, it registers at once. If a rationale is due, it only logs and skips
     * registration on this launch. Otherwise it asks the user.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setDevice();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.e(TAG, "Permission Denied");
            } else {
                // The answer arrives in onRequestPermissionsResult under SET_DEVICE, which
                // registers the device whatever the user chose.
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE} , Constants.PERMISSION_REQUEST.SET_DEVICE);
            }
        } else {
            setDevice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case Constants.PERMISSION_REQUEST.SET_DEVICE:
                setDevice();
                break;

            // Replays the download saved by mDownloadListener; the content length is passed as 0
            // because fileDownload does not use it.
            case Constants.PERMISSION_REQUEST.DOWNLOAD:
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    mDownloadListener.onDownloadStart(mDownUrl, mDownUserAgent, mDownContentDisposition, mDownMimetype, 0);
                }
                break;

            // Any denied entry cancels the upload with null; an empty grantResults array, as on an
            // interrupted request, skips the loop and goes on to the picker.
            case Constants.PERMISSION_REQUEST.FILE_PHOTO:
                for (int grant : grantResults) {
                    if (grant == PackageManager.PERMISSION_DENIED) {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                        return;
                    }
                }
                dispatchPickPictureIntent();
                break;

            case Constants.PERMISSION_REQUEST.FILE_CAMERA:
                for (int grant : grantResults) {
                    if (grant == PackageManager.PERMISSION_DENIED) {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                        return;
                    }
                }
                dispatchTakePictureIntent();
                break;
        }
    }

    /**
     * Registers this device through BelnoVexManager; both outcomes are only logged.
     */
    private void setDevice() {
        BelnoVexManager.getInstance(this).setDevice(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Logger.d(TAG, "setDevice onComplete code : " + code + " | message : " + message);
            }

            @Override
            public void onError(String code, String message) {
                Logger.d(TAG, "setDevice onError code : " + code + " | message : " + message);
            }
        });
    }

    /**
     * Page lifecycle handler for the main WebView; the popup in onCreateWindow uses a subclass of
     * it, so everything here also runs for popup pages.
     */
    private class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showProgress(false);

            // The three scripts run asynchronously and their callbacks return on the main thread
            // in no fixed order; each one touches its own preference key or call, so they do not
            // depend on each other.
            evaluateJavascript(Constants.JS.PAGE_LANGUAGE, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String lang) {
                    Logger.i(TAG, "Language ::: " + lang);
                    // An empty result removes the stored language tag, the text "null" leaves it
                    // alone, and any other value is stripped of quotes and synced under
                    // SAVE_LANGUAGE.
                    if (!TextUtils.isEmpty(lang)) {
                        if (lang.equals("null")) {
                            return;
                        }
                        String language = lang;
                        if (language.startsWith("\"") && language.endsWith("\"")) {
                            language = language.replace("\"", "");
                        }
                        if (!TextUtils.isEmpty(language)) {
                            setTag(language, Constants.PREFERENCES.SAVE_LANGUAGE);
                        }

                    } else {
                        removeTag(Constants.PREFERENCES.SAVE_LANGUAGE);
                    }
                }
            });

            evaluateJavascript(Constants.JS.USER_ORIGIN, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String origin) {
                    Logger.i(TAG, "Origin ::: " + origin);
                    if (!TextUtils.isEmpty(origin) && !origin.equals("null")) {
                        String originCountry = origin;
                        if (originCountry.startsWith("\"") && originCountry.endsWith("\"")) {
                            originCountry = originCountry.replace("\"", "");
                        }
                        if (!TextUtils.isEmpty(originCountry)) {
                            if (originCountry.length() == 3) {
                                // Drop the leading character of a three-character origin
                                originCountry = originCountry.substring(1);
                            }

                            // After trimming, for example "ABC" became "BC"; values longer than
                            // one character are wrapped by USER_ORIGIN, and a single character is
                            // sent unformatted. A value that is empty after stripping quotes
                            // removes the stored origin tag.
                            if (originCountry.length() > 1) {
                                originCountry = String.format(Constants.FORMAT.USER_ORIGIN, originCountry);
                            }
                            Logger.e(TAG, "Origin Processing : " + originCountry);
                            setTag(originCountry, Constants.PREFERENCES.SAVE_USER_ORIGIN);
                        } else {
                            removeTag(Constants.PREFERENCES.SAVE_USER_ORIGIN);
                        }
                    }
                }
            });

            evaluateJavascript(Constants.JS.USER, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.i(TAG, "User ::: " + s);
                    // A non-null, non-empty user ID is stripped of its JSON quotes and sent as the
                    // identity; logged-out pages send nothing.
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        String user = s;
                        if (user.startsWith("\"") && user.endsWith("\"")) {
                            user = user.replace("\"", "");
                        }
                        if (!TextUtils.isEmpty(user)) {
                            setIdentity(user);
                        }
                    }
                }
            });

            // Substring test on the lowercased URL; "main" is checked first, so a URL containing
            // both words selects home, and a URL with neither leaves the current highlight.
            if (url.toLowerCase().contains("main")) {
                mNavigationView.getMenu().getItem(0).setChecked(true);
            } else if (url.toLowerCase().contains("mypage")) {
                mNavigationView.getMenu().getItem(1).setChecked(true);
            }

            // Cookies are written to storage after every page, so a session survives the process
            // being killed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }

        /**
         * Overload used from API 24 on. Any exception is swallowed and reported as false, which
         * lets the WebView load the URL itself; the String overload below serves older releases.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean handlerResult = false;
            try {
                handlerResult = handleUri(view, request.getUrl().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return handlerResult;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, url);
        }

        /**
         * Returning true means the app handled the URL and the WebView will not load it. mailto
         * opens a compose screen, tel opens the dialer without placing a call, and intent URLs go
         * to startApplications; every other scheme returns false.
         */
        private boolean handleUri(WebView webView, String url) {
            if (url.startsWith("mailto:")) {
                Uri email = Uri.parse(url);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, email);
                startActivity(emailIntent);
                return true;

            } else if (url.startsWith("tel:")) {
                Uri call = Uri.parse(url);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, call);
                startActivity(callIntent);
                return true;

            } else if (url.startsWith("intent:")) {
                return startApplications(url);
            }

            return false;
        }

        private boolean startApplications(String url) {
            Intent intent;
            try {
                // Clearing the component and selector stops a page-supplied intent from naming a
                // specific class, so it resolves only through its package, action and data.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);

                // The specially handled scheme is checked against its fixed package; any other
                // intent is checked through a launch intent for its own package. A missing app
                // sends the user to its store page.
                if (url.startsWith(Constants.KAKAO.SCHEME_TALK)) {
                    if (Utility.isPackageInstalled(Constants.KAKAO.TALK_PACKAGE, getPackageManager())) {
                        startActivity(intent);
                    } else {
                        startPlayStore(Constants.KAKAO.TALK_PACKAGE);
                    }

                } else {
                    if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        startActivity(intent);
                    } else {
                        startPlayStore(intent.getPackage());
                    }
                }

                // True is returned even when only the store page opened; only a URI syntax error
                // returns false and leaves the URL to the WebView.
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Builds a market details URI for the package so a store app can show it.
         */
        private void startPlayStore(String packageName) {
            Intent playStore = new Intent(Intent.ACTION_VIEW);
            playStore.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(playStore);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // A still-pending earlier callback is answered with null before the new one is stored,
            // so that request does not stay open.
            if(mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
            mFilePathCallback = filePathCallback;

            chooseSelectType();

            // Returning true takes ownership of the callback, which must later be answered by the
            // camera, gallery or cancel path.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Only the bar's value is set here; its visibility is driven by WebClient's page start
            // and finish.
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            view.getHitTestResult();

            // A full-screen dialog with a header showing the current URL, a back icon and a frame
            // that holds the popup WebView.
            Dialog popupDialog = new Dialog(MainActivity.this, android.R.style.Theme_Light_NoTitleBar);
            View popupView = View.inflate(MainActivity.this, R.layout.layout_popup, null);

            ImageView imgvBack = popupView.findViewById(R.id.imgv_popup_header_back);
            final TextView txtvHeaderUrl = popupView.findViewById(R.id.txtv_popup_header_url);
            FrameLayout frameLayout = popupView.findViewById(R.id.popup_frameLayout);

            popupDialog.setContentView(popupView);

            // The popup WebView is built on the application context and destroyed when the popup
            // closes.
            final WebView popupWebView = new WebView(getApplicationContext());

            // The header shows each URL as it starts. Because super is called, the inherited
            // onPageFinished still runs; it toggles the main progress bar and evaluates its
            // scripts through the activity's evaluateJavascript, which targets the main WebView.
            popupWebView.setWebViewClient(new WebClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    txtvHeaderUrl.setText(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });

            // Nested window.open calls reach the inherited onCreateWindow and open another dialog;
            // a page calling window.close destroys this WebView and dismisses its dialog.
            popupWebView.setWebChromeClient(new ChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);

                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupWebView.destroy();
                        popupDialog.dismiss();
                    }
                }
            });

            imgvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWebView.destroy();
                    popupDialog.dismiss();
                }
            });

            // WebSettings 설정
            WebSettings settings = popupWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // The new WebView is handed back through the transport, and sendToTarget completes the
            // window creation so the requested URL loads into the popup; the WebView must be set
            // before the message is sent.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            frameLayout.addView(popupWebView);

            // Back first walks the popup's own history; at its root the WebView is destroyed and
            // false is returned, letting the dialog's default back handling dismiss it.
            popupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (popupWebView.canGoBack()) {
                            popupWebView.goBack();
                            return true;
                        } else {
                            popupWebView.destroy();
                        }
                    }
                    return false;
                }
            });

            popupDialog.show();

            // Returning true tells the WebView a new window was created.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // While the activity is finishing, the default handling is used; otherwise a
            // non-cancelable dialog ensures result.confirm is always called, which the page waits
            // for.
            if(!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }

            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            // Same pattern as the alert, but the positive button confirms and the negative one
            // cancels, so the page's confirm() gets true or false and exactly one of the two is
            // called.
            if(!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }

            return super.onJsConfirm(view, url, message, result);
        }
    }

    /**
     * A non-cancelable three-button dialog, so each pending upload is answered through one path:
     * the positive button goes to the camera permission check, the negative button to the storage
     * permission check with FILE_PHOTO, and the neutral button cancels with null.
     */
    private void chooseSelectType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("선택해주세요");
        builder.setCancelable(false);
        builder.setPositiveButton("카메라", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkCameraPermission();
            }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("갤러리", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkStoragePermission(Constants.PERMISSION_REQUEST.FILE_PHOTO);
            }
        });
        builder.show();
    }

    /**
     * Below M, permissions are granted at install, so the camera opens directly; from M both
     * checked permissions must already be granted, otherwise the request continues in
     * onRequestPermissionsResult under FILE_CAMERA.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dispatchTakePictureIntent();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSION_REQUEST.FILE_CAMERA);
            }
        }
    }

    /**
     * The request code is passed through so the permission answer lands in the matching case of
     * onRequestPermissionsResult; the only caller passes FILE_PHOTO.
     */
    private void checkStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dispatchPickPictureIntent();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dispatchPickPictureIntent();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Proceeds only when some app can capture images and the target file could be named; the
        // FileProvider authority built from the package name must match the provider declared for
        // the app.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File f = null;
            try {
                f = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (f != null) {
                // EXTRA_OUTPUT makes the camera write the full image into the file, so
                // onActivityResult reads the photo from mCurrentPhotoPath rather than from the
                // result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", f));
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_CODE);
            }
        }
    }

    private void dispatchPickPictureIntent() {
        // Opens an image picker; its result comes back under REQUEST_PHOTO_CODE.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(i, REQUEST_PHOTO_CODE);
    }

    /**
     * Broadcasts a media scan for the photo at mCurrentPhotoPath so gallery apps list it.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        mediaScanIntent.setData(Uri.fromFile(f));

        sendBroadcast(mediaScanIntent);
    }

    /**
     * Names the photo from the local time in yyyyMMdd_HHmmss, so two photos taken in the same
     * second share a name and the later one overwrites the earlier. The Pictures folder under
     * external storage is created when missing, but the file itself is left for the camera to
     * write. Sets mCurrentPhotoPath as a side effect.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File imgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + imageFileName);
        mCurrentPhotoPath = imgFile.getAbsolutePath();

        return imgFile;
    }

    /**
     * Returns a new bitmap rotated by the matrix and recycles the source, so callers must use only
     * the returned bitmap; for example, 90 degrees turns a 4000 by 3000 image into 3000 by 4000.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bmp =  Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return bmp;
    }

    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // The arguments are stored before the attempt so a permission grant can replay it; if
            // fileDownload throws while write permission is missing on M or later, permission is
            // requested, and any other failure is only printed.
            try {
                mDownUrl = url;
                mDownUserAgent = userAgent;
                mDownContentDisposition = contentDisposition;
                mDownMimetype = mimetype;
                fileDownload(url, userAgent, contentDisposition, mimetype);

            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSION_REQUEST.DOWNLOAD);
                } else {
                    e.printStackTrace();
                }
            }
        }
    };

    private void fileDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("User-Agent", userAgent);

        // The file name comes from the Content-Disposition value by removing the inline or
        // attachment prefix, backslashes, quotes and semicolons; for example, attachment;
        // filename="report.pdf" becomes report.pdf.
        String fileName = contentDisposition.replace("inline; filename=", "");
        fileName = fileName.replace("attachment; filename=", "");
        fileName = fileName.replaceAll("\\\\", "").replaceAll("\"", "");
        fileName = fileName.replaceAll(";", "");

        // The suffix keeps its dot, as in ".pdf", and is empty when the name has no dot.
        int dotIndex = fileName.lastIndexOf(".");
        String suffix = dotIndex >= 0 ? fileName.substring(dotIndex) : "";

        // A generic octet-stream type is refined from the suffix by substring match, so ".jpeg"
        // and ".jpg" both map to image/jpeg; an unknown suffix, no suffix or any other server type
        // is passed through unchanged.
        if ("application/octet-stream".equals(mimetype)) {
            if (!TextUtils.isEmpty(suffix)) {
                if (suffix.contains("pdf")) {
                    request.setMimeType("application/pdf");

                } else if (suffix.contains("png")) {
                    request.setMimeType("image/png");

                } else if (suffix.contains("gif")) {
                    request.setMimeType("image/gif");

                } else if (suffix.contains("jpg") || suffix.contains("jpeg")) {
                    request.setMimeType("image/jpeg");

                } else {
                    request.setMimeType(mimetype);
                }
            } else {
                request.setMimeType(mimetype);
            }
        } else {
            request.setMimeType(mimetype);
        }

        request.setTitle(fileName);
        // The download shows a notification that stays after completion and saves into the public
        // Downloads folder under the derived name.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns the download ID; the Uri looked up for this freshly queued download is
        // only logged.
        Uri path = downloadManager.getUriForDownloadedFile(downloadManager.enqueue(request));
        Logger.e(TAG, "path ::: " + path);

        // Clearing the saved arguments keeps a later permission result from replaying a download
        // that already ran.
        mDownUrl = null;
        mDownUserAgent = null;
        mDownContentDisposition = null;
        mDownMimetype = null;
    }

    /**
     * GONE also frees the bar's layout space while no page is loading.
     */
    private void showProgress(boolean flag) {
        mProgressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }
}
