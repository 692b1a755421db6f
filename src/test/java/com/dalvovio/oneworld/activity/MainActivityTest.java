/*
 * Drives MainActivity's WebView portal through the clients it sets on the WebView. open builds the
 * activity and keeps both the WebView and its PageWebView shadow, whose stored script callbacks
 * let a test answer the page's JavaScript. Tests feed events straight into the WebViewClient,
 * WebChromeClient and DownloadListener. They then check dialogs, loaded URLs, started intents,
 * preferences and what the PushServer holds. Permission prompts appear as started activities, and
 * answer replays their results. File chooser results collect in handedBack.
 */
package com.dalvovio.oneworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.dalvovio.oneworld.AppTest;
import com.dalvovio.oneworld.PageWebView;
import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.common.Constants;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private MainActivity main;
    private WebView web;
    private PageWebView page;
    /**
     * Every value the page's file chooser callback received, in order. A null entry means nothing
     * was handed to the page.
     */
    private final List<Uri[]> handedBack = new ArrayList<>();
    /**
     * The first activity MainActivity starts during setup, kept as the permission prompt so a test
     * can answer it later.
     */
    private Intent permissionDialog;

    private void open(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = (WebView) ((FrameLayout) main.findViewById(R.id.frameLayout)).getChildAt(0);
        page = Shadow.extract(web);
        // Pops that first started activity, so later startedIntent calls see only what the test
        // itself triggers.
        permissionDialog = startedIntent();
    }

    private void open() {
        open(new Intent());
    }

    private void saveLanguage(String language) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("save_language", language).commit();
    }

    private String preference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null);
    }

    private void navigate(int itemId) {
        BottomNavigationView navigation = main.findViewById(R.id.bottomNavigationView);
        navigation.getMenu().performIdentifierAction(itemId, 0);
    }

    private void pageFinished(String language, String origin, String user) {
        // onPageFinished makes the page evaluate three scripts. Each value is answered as a JSON
        // literal, so strings come quoted and an absent value comes as null.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        page.answer("$googlePageLang", language);
        page.answer("$userOrigin", origin);
        page.answer("$user", user);
    }

    private JsResult jsResult(boolean[] confirmed) {
        // The lambda records the result: a confirm sets true, and a cancel leaves the flag false.
        return new JsResult(result -> confirmed[0] = result.getResult());
    }

    private AlertDialog latestDialog() {
        // Idles first so a dialog posted to the main looper is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showFileChooser() {
        // Passes null chooser params. handedBack::add stands in for the page's callback and
        // receives the Uri array.
        page.getWebChromeClient().onShowFileChooser(web, handedBack::add, null);
    }

    private Intent startedIntent() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** The user answers Android's permission dialog, which hands the answer back as the dialog's result. */
    private void answer(Intent dialog, int grant) {
        // The prompt intent carries the permissions it asked for, and the result mirrors them with
        // one grant entry per name.
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[asked.length];
        Arrays.fill(grants, grant);
        // Only a grant changes the shadow's permission state, so later permission checks agree
        // with the replayed result.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(asked);
        }
        shadowOf(main).receiveResult(dialog, MainActivity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    @Test
    public void portalShowsPageDialogsPopupAndBack() {
        open();
        // No language has been saved yet, and the first load is the English main page.
        assertEquals(Constants.URL.MAIN_EN, page.getLastLoadedUrl());

        ProgressBar progressBar = main.findViewById(R.id.progressBar);
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progressBar.getProgress());
        page.getWebViewClient().onPageStarted(web, Constants.URL.MAIN_EN, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        boolean[] alert = {false};
        assertTrue(page.getWebChromeClient().onJsAlert(web, Constants.URL.MAIN_EN, "Sold out", jsResult(alert)));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert[0]);

        JsResult confirm = jsResult(new boolean[1]);
        assertTrue(page.getWebChromeClient().onJsConfirm(web, Constants.URL.MAIN_EN, "Cancel booking?", confirm));
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the confirm rather than answering it with false.
        assertTrue(shadowOf(confirm).wasCancelled());

        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // For a non-dialog window opened by a user gesture, the child WebView comes back through
        // the transport and is hosted in a popup dialog.
        assertTrue(page.getWebChromeClient().onCreateWindow(web, false, true, message));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(transport.getWebView(), ((FrameLayout) popup.findViewById(R.id.popup_frameLayout)).getChildAt(0));
        // A key other than back leaves the popup open and the child WebView alive.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(popup.isShowing());
        assertFalse(shadowOf(transport.getWebView()).wasDestroyCalled());
        popup.findViewById(R.id.imgv_popup_header_back).performClick();
        assertFalse(popup.isShowing());

        page.pushEntryToHistory(Constants.URL.MAIN_EN);
        page.pushEntryToHistory(Constants.URL.MY_PAGE_EN);
        // With history behind it, back steps back inside the page instead of leaving.
        main.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        // On the first page, one back press only shows a toast, and a second press finishes the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.finish_description), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bottomNavigationOpensPagesAndScreens() {
        saveLanguage("en");
        open();
        navigate(R.id.home);
        assertEquals("https://www.ticketportal.example/men/main/main.do?cmnx=1", page.getLastLoadedUrl());

        navigate(R.id.mypage);
        // A null user counts as logged out, so mypage asks the page to open its login and loads
        // nothing new.
        page.answer("$user", "null");
        assertTrue(page.asked("appLoginOpen()"));
        assertEquals("https://www.ticketportal.example/men/main/main.do?cmnx=1", page.getLastLoadedUrl());

        navigate(R.id.mypage);
        // A quoted user name counts as logged in, so the my-page URL is loaded.
        page.answer("$user", "\"kim\"");
        assertEquals("https://www.ticketportal.example/men/myPage/ticket.do?cmnx=62", page.getLastLoadedUrl());

        navigate(R.id.notification);
        // The notification screen is started for a result, which PushListActivityTest replays to
        // load a tapped link. Settings is started without one.
        assertEquals(PushListActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        navigate(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), startedIntent().getComponent().getClassName());
    }

    @Test
    public void finishedPageSyncsTagsAndIdentity() {
        String idx = registerDevice();
        open();
        // The origin mko is saved as m_ko. The server's tags are expected in this order: language,
        // then origin.
        pageFinished("\"en\"", "\"mko\"", "\"kim\"");
        await(() -> "en".equals(preference("save_language")) && "m_ko".equals(preference("save_user_origin")));
        assertEquals(List.of("en", "m_ko"), new ArrayList<>(device(idx).tags));
        // The user name reaches the server as the device's identity.
        await(() -> "kim".equals(device(idx).identity));
    }

    @Test
    public void changedPageLanguageSwapsTheTag() {
        String idx = registerDevice();
        device(idx).tags.add("en");
        saveLanguage("en");
        open();
        // A new page language removes the tag for the saved language and sets the tag for the new
        // one.
        pageFinished("\"cn\"", "null", "null");
        await(() -> "cn".equals(preference("save_language")));
        assertEquals(List.of("cn"), new ArrayList<>(device(idx).tags));

        // the old tag is already gone at the server (504): the new one is still set
        device(idx).tags.clear();
        pageFinished("\"jp\"", "null", "null");
        await(() -> "jp".equals(preference("save_language")));
        assertEquals(List.of("jp"), new ArrayList<>(device(idx).tags));
    }

    @Test
    public void openedPushLoadsItsLinkAndIsChecked() {
        String idx = registerDevice();
        String link = "https://www.ticketportal.example/men/myPage/ticket.do?cmnx=62";
        // A push that opens the app passes its link and message tag as extras. The link loads in
        // place of the main page, and the tag is reported as opened.
        open(new Intent().putExtra("link", link).putExtra("msgTag", "1002").putExtra("mode", "DEFT").putExtra("lCode", "L02"));
        assertEquals(link, page.getLastLoadedUrl());
        await(() -> device(idx).opened.contains("1002"));
    }

    @Test
    public void storageAllowedInMainRegistersTheDevice() {
        open();
        // Granting storage from the prompt raised at start is enough to register the device,
        // without going through the intro.
        answer(permissionDialog, PackageManager.PERMISSION_GRANTED);
        await(() -> preference("IDX") != null && device(preference("IDX")) != null);
    }

    @Test
    public void linksOutOfThePageGoToTheirApps() {
        open();
        // mailto and tel links leave the WebView as SENDTO and DIAL intents.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@ticketportal.example"));
        Intent mail = startedIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@ticketportal.example", mail.getDataString());

        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
        Intent dial = startedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        String appLink = "intent://seat/42#Intent;scheme=seatmap;package=com.example.seatmap;end";
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, appLink));
        // With no app installed for the link's package, the link opens that package's store page
        // instead.
        assertEquals("market://details?id=com.example.seatmap", startedIntent().getDataString());

        ComponentName seatMap = new ComponentName("com.example.seatmap", "com.example.seatmap.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(seatMap);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(seatMap, launcher);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, appLink));
        Intent app = startedIntent();
        // Once the package has a launcher activity, the link opens that app, with the scheme put
        // back in front of the data.
        assertEquals("seatmap://seat/42", app.getDataString());
        assertEquals("com.example.seatmap", app.getPackage());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "intent://seat/42#Intent;scheme=seatmap;package=com.example.seatmap;component=com.example.seatmap/.Hidden;end"));
        // A component named in the link is dropped, so the intent resolves by package and data
        // alone.
        assertNull(startedIntent().getComponent());

        // Portal URLs stay in the WebView.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, Constants.URL.MAIN_EN));
    }

    @Test
    public void pickedImageIsHandedToThePage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        showFileChooser();
        // In the chooser dialog, negative picks from the gallery, positive takes a photo and
        // neutral cancels.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent pick = startedIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery result's data Uri reaches the page as a one-item array.
        shadowOf(main).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, handedBack.size());
        assertEquals(picked, handedBack.get(0)[0]);

        // Without storage, the same choice raises the permission prompt first, and the pick starts
        // only after a grant.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showFileChooser();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent dialog = startedIntent();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        answer(dialog, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_PICK, startedIntent().getAction());
    }

    @Test
    public void cameraPhotoIsTurnedUpright() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so the capture intent has a
        // handler.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        open();
        showFileChooser();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent shot = startedIntent();
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The last segment of the output Uri names the file under Pictures in external storage.
        File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/" + output.getLastPathSegment());

        Bitmap landscape = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            landscape.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Writes a 4 by 2 JPEG tagged as rotated 90 degrees. After the result the file is
        // rewritten upright, 2 wide and 4 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // A camera result carries no data intent, so the page is given the file's Uri.
        shadowOf(main).receiveResult(shot, MainActivity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), handedBack.get(0)[0]);
        Bitmap upright = BitmapFactory.decodeFile(photo.getAbsolutePath());
        assertEquals(2, upright.getWidth());
        assertEquals(4, upright.getHeight());

        // With the photo file deleted, the next camera result hands the page null.
        photo.delete();
        showFileChooser();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(main).receiveResult(startedIntent(), MainActivity.RESULT_OK, null);
        assertEquals(2, handedBack.size());
        assertNull(handedBack.get(1));
    }

    @Test
    public void cancelOrRefusedPermissionHandsBackNothing() {
        open();
        showFileChooser();
        // Cancelling still calls the page's callback, with null.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, handedBack.size());
        assertNull(handedBack.get(0));

        showFileChooser();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Denying both permissions for request code 1004 also hands the page null.
        main.onRequestPermissionsResult(1004, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(2, handedBack.size());
        assertNull(handedBack.get(1));
    }

    private DownloadManager.Request download(String contentDisposition, String mimetype) {
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(downloads).getRequestCount();
        // Each call must queue exactly one request, which then sits at index count.
        page.getDownloadListener().onDownloadStart("https://www.ticketportal.example/file/1", "OneWorld-UA", contentDisposition, mimetype, 1024);
        assertEquals(count + 1, shadowOf(downloads).getRequestCount());
        return shadowOf(downloads).getRequest(count);
    }

    @Test
    public void downloadIsNamedFromContentDisposition() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        DownloadManager.Request request = download("attachment; filename=\"ticket.pdf\"", "application/octet-stream");
        assertEquals("ticket.pdf", shadowOf(request).getTitle());
        // octet-stream is replaced by the type guessed from the file name's extension.
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        // The user agent passed to onDownloadStart goes in as the first request header.
        assertEquals("OneWorld-UA", shadowOf(request).getRequestHeaders().get(0).second);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/ticket.pdf"));
    }

    @Test
    public void failedDownloadAsksForStorageWithoutCrashing() {
        open();
        // Storage was refused at start. A blob URL download then raises the prompt each time, and
        // no request is queued whether storage is granted or denied.
        answer(permissionDialog, PackageManager.PERMISSION_DENIED);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            page.getDownloadListener().onDownloadStart("blob:https://www.ticketportal.example/9", "OneWorld-UA", "attachment; filename=\"ticket.pdf\"", "application/pdf", 1024);
            answer(startedIntent(), grant);
        }
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void downloadMimeTypeIsGuessedOnlyForOctetStream() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // An unquoted filename is parsed as well. zip and extensionless names keep octet-stream,
        // and a type other than octet-stream is kept even when the name suggests another.
        assertEquals("image/jpeg", shadowOf(download("inline; filename=seat.jpeg", "application/octet-stream")).getMimeType());
        assertEquals("application/octet-stream", shadowOf(download("attachment; filename=\"map.zip\"", "application/octet-stream")).getMimeType());
        assertEquals("application/octet-stream", shadowOf(download("attachment; filename=\"readme\"", "application/octet-stream")).getMimeType());
        assertEquals("text/plain", shadowOf(download("attachment; filename=\"notes.pdf\"", "text/plain")).getMimeType());
    }
}
