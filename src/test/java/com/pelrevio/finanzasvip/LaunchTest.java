/*
 * Launches MainActivity under Robolectric and checks that its WebView loaded the app's start URL
 * and registered the FinanzasVipNative JavaScript interface. It also prints both facts to the test
 * output.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 1, and the README's start command: launches MainActivity and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheWebAppWithTheNativeBridge() {
        // setup() drives the activity through create, start and resume, so loading has already
        // happened when the WebView is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        Object bridge = shadow.getJavascriptInterface("FinanzasVipNative");
        System.out.println("WebView loaded: " + shadow.getLastLoadedUrl());
        System.out.println("FinanzasVipNative registered: " + (bridge != null));
        assertEquals("https://app.example/", shadow.getLastLoadedUrl());
        assertNotNull(bridge);
    }
}
