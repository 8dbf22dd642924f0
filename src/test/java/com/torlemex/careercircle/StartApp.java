package com.torlemex.careercircle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -B test -Dtest=StartApp [-Dlink=URL]. Creates MainActivity as Android does from
 * the launcher, or from a link, and prints what it loaded or started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.career_circle_webview);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("Started instead: " + started);
    }
}
