package com.dalvovio.oneworld;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script's callback (not just the last) so a test can hand back the page's answer. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    /**
     * Keyed by script text. A repeated script replaces the earlier callback, so answer reaches
     * only the latest one.
     */
    private final Map<String, ValueCallback<String>> callbacks = new HashMap<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super still records the call, so ShadowWebView's own getters keep working.
        super.evaluateJavascript(script, callback);
        callbacks.put(script, callback);
    }

    /** The page answers the script, as Chromium hands its value to the app's callback. */
    public void answer(String script, String value) {
        // remove makes each callback answerable once. Answering a script that was never asked, or
        // was already answered, throws NullPointerException.
        callbacks.remove(script).onReceiveValue(value);
    }

    public boolean asked(String script) {
        return callbacks.containsKey(script);
    }

    /** Chromium's part of the file chooser, which Robolectric's WebView lacks: the picked content goes back to the page. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data Uri yields one Uri. A cancel or an empty result gives
            // null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
