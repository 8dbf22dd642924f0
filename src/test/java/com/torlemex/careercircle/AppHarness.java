/*
 * Builds MainActivity under Robolectric from a launcher or view intent, and gives the test classes
 * shared access to the activity, its WebView and that view's shadow. Tests call start first,
 * because every other instance helper reads the controller, activity or webView that start sets.
 * The static helpers drain the main looper, so posted work has run before assertions. Further
 * helpers stand in for the outside world: the network's internet capability, an installed browser,
 * and the next activity the app started.
 */
package com.torlemex.careercircle;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, from the launcher (no link) or from a link. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String LAUNCH_URL = "https://portal.example/careercircle?app_channel=android";
    static final String ROOM = "https://portal.example/careercircle/signal/room/42?app_channel=android";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    /**
     * A null link builds an ACTION_MAIN intent, as from the launcher; any other string becomes an
     * ACTION_VIEW intent with that URI. setup() drives create, start, resume and visibility, and
     * idle then runs what the activity posted before the WebView is looked up.
     */
    void start(String link) {
        controller = Robolectric.buildActivity(MainActivity.class, link == null
            ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        activity = controller.get();
        idle();
        webView = activity.findViewById(R.id.career_circle_webview);
    }

    /**
     * Delivers a further link to the same activity through newIntent; unlike start, it does not
     * drain the looper afterwards.
     */
    void newLink(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog on screen; its listener runs from the main looper. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    MainActivity.CareerCircleNativeInterface bridge() {
        // Fetches the object that MainActivity added under the JavaScript name CareerCircleNative;
        // the cast throws if some other type was added under that name.
        return (MainActivity.CareerCircleNativeInterface) web().getJavascriptInterface("CareerCircleNative");
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Gives the active network the internet capability, or takes it away. */
    void setInternet(boolean internet) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A fresh capabilities object starts empty, so passing false leaves the active network
        // with no internet capability.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A browser app that takes https links, beside this app's own link filter. */
    void installBrowser() throws Exception {
        // The DEFAULT and BROWSABLE categories with the https scheme make view intents for https
        // links resolve here. The component is added only if absent, so a second call adds no
        // second activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
    }
}
