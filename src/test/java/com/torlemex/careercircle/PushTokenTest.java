/*
 * Checks the device-token path. The token the messaging client gives at start is stored in shared
 * preferences and sent to the page. The page can register, read and clear a token through the
 * bridge. Every finished page load gets the token script first and then the network-state script.
 */
package com.torlemex.careercircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PushTokenTest extends AppHarness {
    @Test
    public void theStartTokenIsStoredAndEachPageLoadGetsItEscapedWithTheNetworkState() {
        start(null);
        String token = activity.getSharedPreferences("career_circle_preferences", Context.MODE_PRIVATE)
            .getString("fcm_device_token", null);
        assertFalse(token.isEmpty());
        assertTrue(web().getLastEvaluatedJavascript().contains("window.__careerCircleReceiveDeviceToken(\"" + token + "\")"));

        setInternet(true);
        // Surrounding spaces are trimmed, and the quote and backslash are escaped with backslashes
        // before the value goes into the script's string.
        bridge().registerDeviceToken(" a\"b\\c ");
        List<String> scripts = new ArrayList<>();
        // This subclass records scripts instead of running them, so the number and order of what
        // onPageFinished sends can be checked.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        web().getWebViewClient().onPageFinished(page, LAUNCH_URL);
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("window.__careerCircleReceiveDeviceToken(\"a\\\"b\\\\c\")"));
        assertTrue(scripts.get(1).contains("window.__careerCircleSetNetworkState(true)"));
    }

    @Test
    public void bridgeKeepsTheTrimmedTokenIgnoresBlankOnesAndReportsPlatformAndNetwork() {
        start(null);
        MainActivity.CareerCircleNativeInterface bridge = bridge();
        bridge.registerDeviceToken("  token-1  ");
        // Blank and null tokens leave the stored token in place; unregister returns "ok" and
        // clears the token whatever argument it is given.
        bridge.registerDeviceToken("   ");
        bridge.registerDeviceToken(null);
        assertEquals("token-1", bridge.getDeviceToken());
        assertEquals("ok", bridge.unregisterDeviceToken("ignored"));
        assertNull(bridge.getDeviceToken());
        assertEquals("android", bridge.getPlatform());

        setInternet(true);
        assertTrue(bridge.isNetworkConnected());
        setInternet(false);
        assertFalse(bridge.isNetworkConnected());
    }
}
