/*
 * Checks what a launcher start sets up: window colors, the messages notification channel, the
 * WebView's settings, clients and bridge, and the first load of LAUNCH_URL. Then it checks back
 * navigation through web history, the progress bar following load progress, and the teardown that
 * destroy performs.
 */
package com.torlemex.careercircle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import org.junit.Test;

public class LaunchTest extends AppHarness {
    @Test
    public void launchSetsUpTheWindowChannelAndWebViewAndLoadsTheLaunchUrl() {
        start(null);

        assertEquals(activity.getColor(R.color.window_background), activity.getWindow().getStatusBarColor());
        // The light-status-bar flag gives dark status icons over the window background color.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("career_circle_messages");
        assertEquals("Career Circle Messages", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Notification vibration: no delay, 250 ms on, 150 ms off, then 250 ms on.
        assertArrayEquals(new long[]{0, 250, 150, 250}, channel.getVibrationPattern());

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The app's marker is appended to the default user agent instead of replacing it.
        assertTrue(settings.getUserAgentString().endsWith(" CareerCircleAndroid/1.0"));
        assertNotNull(bridge());
        assertNotNull(web().getWebViewClient());
        assertNotNull(web().getWebChromeClient());
        assertNotNull(web().getDownloadListener());
        assertEquals(LAUNCH_URL, web().getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebHistoryThenLeavesAndProgressFollowsTheLoad() {
        start(null);
        web().pushEntryToHistory(LAUNCH_URL);
        web().pushEntryToHistory("https://portal.example/careercircle/jobs?app_channel=android");

        // With two history entries, back goes one step in the WebView and the activity stays; with
        // no earlier entry, back finishes the activity.
        activity.onBackPressed();
        assertEquals(LAUNCH_URL, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ProgressBar progress = activity.findViewById(R.id.career_circle_progress);
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // At 100 the load is complete and the bar is hidden.
        web().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Exactly one network callback is registered while the activity lives; destroy unregisters
        // it and destroys the WebView.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(web().wasDestroyCalled());
    }
}
