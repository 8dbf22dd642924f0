/*
 * Checks how MainActivity routes links that come from intents, from page navigation and from
 * downloads. Its own https links load in the WebView with app_channel forced to android. Other
 * links load LAUNCH_URL or go to another app, and handoff channels send the link to a browser.
 * Leaving a live Signal room first shows a dialog. override and request feed
 * shouldOverrideUrlLoading a synthetic request, and installBrowser makes an outside app resolvable
 * for the outcomes that need one.
 */
package com.torlemex.careercircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class LinksTest extends AppHarness {
    private static final String JOBS = "https://portal.example/careercircle/jobs?app_channel=android";

    @Test
    public void ownHttpsLinksLoadWithTheAndroidChannelAndOthersLoadTheLaunchUrl() {
        // Worked example: the host's case is kept and the old app_channel is dropped. Both x
        // values keep their order, "+" is decoded to a space and re-encoded as %20 while %2B
        // stays, and app_channel=android goes last.
        start("https://WWW.portal.example/careercircle/jobs?app_channel=ios&x=1&x=2&q=a+b%2Bc");
        assertEquals("https://WWW.portal.example/careercircle/jobs?x=1&x=2&q=a%20b%2Bc&app_channel=android", web().getLastLoadedUrl());

        // Plain http does not count as the portal, so the launch URL loads.
        newLink("http://portal.example/careercircle/jobs");
        assertEquals(LAUNCH_URL, web().getLastLoadedUrl());
        // The preview host loads exactly as given, with no channel added.
        newLink("https://portal-preview.example/about?y=1");
        assertEquals("https://portal-preview.example/about?y=1", web().getLastLoadedUrl());
        // A foreign host falls back to the launch URL.
        newLink("https://elsewhere.example/careercircle/jobs");
        assertEquals(LAUNCH_URL, web().getLastLoadedUrl());

        // With the jobs page already current, a link to it, even one without the channel, causes
        // no load.
        web().pushEntryToHistory(JOBS);
        newLink("https://portal.example/careercircle/jobs");
        assertEquals("the page already shows it: no reload", LAUNCH_URL, web().getLastLoadedUrl());
    }

    @Test
    public void handoffChannelsOpenTheFirstOtherBrowserWithoutTheChannel() throws Exception {
        // The padded Web channel counts as a handoff. With no browser installed, only a toast
        // appears and the WebView loads nothing.
        start("https://portal.example/careercircle/signal/room/42?app_channel=%20Web%20&x=1");
        assertNull(web().getLastLoadedUrl());
        assertEquals("Could not open this Signal room in your browser.", ShadowToast.getTextOfLatestToast());

        installBrowser();
        // With the BROWSER channel, the browser gets the link with app_channel removed and other
        // parameters kept, so x=1+2 becomes x=1%202.
        newLink("https://portal.example/careercircle/signal/room/42?app_channel=BROWSER&x=1+2");
        Intent browser = nextStarted();
        assertEquals("org.example.browser", browser.getPackage());
        assertEquals(Uri.parse("https://portal.example/careercircle/signal/room/42?x=1%202"), browser.getData());
        assertNull(web().getLastLoadedUrl());

        // Page navigation with the clear channel hands off as well, and returning true keeps the
        // WebView from loading it.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView,
            request("https://portal.example/careercircle?app_channel=clear", true)));
        assertEquals(Uri.parse("https://portal.example/careercircle"), nextStarted().getData());
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void inPageLinksStayForOwnHostsAndSubframesAndGoOutElseWhereAnAppTakesThem() throws Exception {
        start(null);
        // checkActivities makes startActivity fail for intents that no app resolves, so the
        // outcomes below depend on whether an app exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // An own subdomain stays in the WebView, and so does a subframe whatever its host.
        assertFalse(override("https://www.portal.example/careercircle/jobs", true));
        assertFalse(override("https://ads.example/frame", false));
        assertFalse("no app takes it: the WebView loads it", override("mailto:someone@portal.example", true));
        // A foreign page that no app takes stays in the WebView; once a browser exists, the same
        // link goes out and the override returns true.
        assertFalse(override("https://elsewhere.example/", true));
        assertNull(nextStarted());

        installBrowser();
        assertTrue(override("https://elsewhere.example/", true));
        assertEquals(Uri.parse("https://elsewhere.example/"), nextStarted().getData());
    }

    @Test
    public void leavingALiveSignalRoomAsksFirst() throws Exception {
        start(ROOM);
        // Navigating to the current room without the channel is not leaving it, so no dialog
        // appears.
        assertFalse("same room without the channel", override("https://portal.example/careercircle/signal/room/42", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the room current, a new link asks first; Negative keeps the room and loads nothing
        // further.
        web().pushEntryToHistory(ROOM);
        newLink("https://portal.example/careercircle/jobs");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the active Signal room?", shadowOf(dialog).getTitle());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ROOM, web().getLastLoadedUrl());

        // Page navigation away from the room is held by returning true, and Positive then loads
        // the target with the android channel added.
        assertTrue(override("https://portal.example/careercircle/jobs", true));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(JOBS, web().getLastLoadedUrl());

        web().pushEntryToHistory(ROOM);
        newLink("https://portal.example/careercircle/jobs");
        // Neutral opens the link in a browser instead, and the WebView loads nothing either way;
        // without a browser only a toast appears.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Could not open this Career Circle link in your browser.", ShadowToast.getTextOfLatestToast());
        installBrowser();
        newLink("https://portal.example/careercircle/jobs");
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Uri.parse("https://portal.example/careercircle/jobs"), nextStarted().getData());
        assertEquals(JOBS, web().getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToAnotherAppOrSayTheyCouldNotOpen() throws Exception {
        start(null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String file = "https://files.example/cv.pdf";
        // The download URL is handed to a viewing app; when no app takes it, a toast appears
        // instead.
        web().getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertEquals("Download could not be opened.", ShadowToast.getTextOfLatestToast());

        installBrowser();
        web().getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertEquals(Uri.parse(file), nextStarted().getData());
    }

    private boolean override(String url, boolean mainFrame) {
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, request(url, mainFrame));
    }

    /**
     * A GET request with a user gesture, no headers and no redirect; only the URL and the
     * main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
