/*
 * Checks that KUWebModalController.show starts WebViewActivity with an intent whose page, loaded
 * into a WebView, is the given URL. Robolectric only records started activities, so the test
 * builds WebViewActivity from that intent itself.
 */
package com.solvibex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvibex.android.KJActivity;
import com.solvibex.ui.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KUWebModalControllerTest {
    @Test
    public void showOpensThePageInAWebView() {
        KJActivity activity = Robolectric.buildActivity(KJActivity.class).setup().get();
        KUWebModalController.show("http://localhost/terms.html");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is expected as the first child of the content frame.
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("http://localhost/terms.html", shadowOf(webView).getLastLoadedUrl());
    }
}
