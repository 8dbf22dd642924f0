/*
 * Runs the app once from the command line and prints the WebView's last loaded URL and any
 * activity started in its place.
 */
package com.torlemex.careercircle;

import android.content.Intent;

import org.junit.Test;

/**
 * The start: mvn -B test -Dtest=StartApp [-Dlink=URL]. Creates MainActivity as Android does from
 * the launcher, or from a link, and prints what the WebView loaded or what the app started instead.
 */
public class StartApp extends AppHarness {
    @Test
    public void start() {
        String link = System.getProperty("link");
        // An empty -Dlink counts as no link, so the start is as from the launcher.
        start(link == null || link.isEmpty() ? null : link);
        System.out.println("WebView loaded: " + web().getLastLoadedUrl());
        Intent started = nextStarted();
        if (started != null) System.out.println("Started instead: " + started);
    }
}
