/*
 * Checks MainActivity's device features by calling the WebView's clients, the JavaScript bridge
 * and lifecycle hooks directly, then reading Robolectric shadows. The features are camera and
 * microphone grants for pages, the dialogs after a refusal, haptic feedback, network-driven cache
 * mode and picture-in-picture. Permission results are fed in by calling onRequestPermissionsResult
 * with request code 2001, which these tests take to be the code MainActivity uses for media.
 * PageRequest records what the activity granted or denied, so each test reads the answer without a
 * real page.
 */
package com.torlemex.careercircle;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.vibrator.PrebakedSegment;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class DeviceFeaturesTest extends AppHarness {
    /**
     * The Android permissions asked for together for the two page resources; the asserts compare
     * arrays, so this order matters.
     */
    private static final String[] MEDIA = {CAMERA, RECORD_AUDIO};

    @Test
    public void pageMediaRequestsAreGrantedAtOnceOrAfterTheRuntimePrompt() {
        start(ROOM);
        PageRequest asked = new PageRequest();
        web().getWebChromeClient().onPermissionRequest(asked);
        // While the runtime prompt is pending nothing is granted; the page request is answered
        // only when the result arrives.
        assertNull(asked.granted);
        assertArrayEquals(MEDIA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(2001, MEDIA, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertArrayEquals(asked.getResources(), asked.granted);

        // Once both permissions are held, a second page request is granted at once, with no new
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        PageRequest held = new PageRequest();
        web().getWebChromeClient().onPermissionRequest(held);
        assertArrayEquals(held.getResources(), held.granted);

        // A request from an origin other than the portal host is denied and never granted.
        PageRequest foreign = new PageRequest();
        foreign.origin = "https://elsewhere.example/";
        web().getWebChromeClient().onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }

    @Test
    public void aDenialIsRefusedToThePageAndOffersRetrySettingsOrNotNow() {
        start(ROOM);
        PackageManager packageManager = activity.getPackageManager();
        // With a rationale reported for both permissions, a denial counts as one the user can
        // still retry, which gives the "required" message.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(CAMERA, true);
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        PageRequest request = new PageRequest();
        web().getWebChromeClient().onPermissionRequest(request);
        activity.onRequestPermissionsResult(2001, MEDIA, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(request.denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Signal media access blocked", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("access is required"));

        // Positive asks for both permissions again.
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(MEDIA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Camera now reports no rationale, as after a permanent refusal, so the next denial gives
        // the "blocked" message even though the microphone still reports one.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(CAMERA, false);
        activity.onRequestPermissionsResult(2001, MEDIA, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("access is blocked"));

        // Neutral opens this app's details page in system settings; Negative only closes the
        // dialog.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aRoomLoadedWithoutMediaAfterAskingOffersRecoveryAndAGrantReloadsIt() {
        start(ROOM);
        // A room that finishes loading before any permission request shows no dialog; the recovery
        // prompt needs an earlier request.
        web().getWebViewClient().onPageFinished(webView, ROOM);
        assertNull("never asked yet", ShadowAlertDialog.getLatestAlertDialog());

        web().getWebChromeClient().onPermissionRequest(new PageRequest());
        // An empty result array, as when the prompt is cancelled, counts as not granted.
        activity.onRequestPermissionsResult(2001, MEDIA, new int[0]);
        // The dialog from that result is dismissed first, so the dialog checked next must come
        // from onPageFinished.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        web().getWebViewClient().onPageFinished(webView, ROOM);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Puts the room in the WebView's history, so the later grant finds a room on screen,
        // reloads it once and closes the recovery dialog.
        web().pushEntryToHistory(ROOM);
        activity.onRequestPermissionsResult(2001, MEDIA, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(1, web().getReloadInvocations());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hapticsPlayTheNamedEffectOrFallBackToTheWebView() {
        start(null);
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // "Selection", with a capital, plays a tick; "medium" plays a click and "heavy" a heavy
        // click.
        assertEquals(VibrationEffect.EFFECT_TICK, playedEffect("Selection"));
        assertEquals(VibrationEffect.EFFECT_CLICK, playedEffect("medium"));
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, playedEffect("heavy"));
        // "success" plays two 15 ms pulses 50 ms apart with no initial delay; an unknown type
        // falls back to one 20 ms pulse.
        feel("success");
        assertArrayEquals(new long[]{0, 15, 50, 15}, vibrator.getPattern());
        feel("unknown");
        assertArrayEquals(new long[]{0, 20}, vibrator.getPattern());

        // With no vibrator, the WebView's own haptic feedback is used instead. A null type
        // performs none, so the shadow still reads -1, and "light" maps to KEYBOARD_PRESS.
        vibrator.setHasVibrator(false);
        feel(null);
        assertEquals(-1, shadowOf(webView).lastHapticFeedbackPerformed());
        feel("light");
        assertEquals(HapticFeedbackConstants.KEYBOARD_PRESS, shadowOf(webView).lastHapticFeedbackPerformed());
    }

    @Test
    public void networkChangesSwitchTheCacheModeAndTellThePage() {
        start(null);
        // Takes the one callback the activity registered. The test passes null for the Network, so
        // the handlers must not read it.
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class))
            .getNetworkCallbacks().iterator().next();
        // Losing the network switches the WebView to cache-first loading and tells the page false.
        // Regaining it restores default caching and tells the page true.
        callback.onLost(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        assertTrue(web().getLastEvaluatedJavascript().contains("window.__careerCircleSetNetworkState(false)"));
        callback.onAvailable(null);
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertTrue(web().getLastEvaluatedJavascript().contains("window.__careerCircleSetNetworkState(true)"));
    }

    @Test
    public void leavingFromASignalRoomEntersPictureInPictureOnce() {
        start(null);
        // Declares picture-in-picture support, so only the room and mode checks decide the outcome
        // below.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // On the launch page, leaving does not enter picture-in-picture.
        controller.userLeaving();
        assertFalse("not in a room", activity.isInPictureInPictureMode());

        web().pushEntryToHistory(ROOM);
        // Reports the activity as already in picture-in-picture. The progress bar is hidden then,
        // and leaving again does not enter picture-in-picture a second time.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, activity.findViewById(R.id.career_circle_progress).getVisibility());
        controller.userLeaving();
        assertFalse("already in picture-in-picture", activity.isInPictureInPictureMode());

        // After the mode ends, leaving from the room enters picture-in-picture.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    /**
     * Calls the bridge as page script would, then drains the main looper so any work the bridge
     * posted has run before the asserts.
     */
    private void feel(String type) {
        bridge().vibrateFeedback(type);
        idle();
    }

    /** The predefined effect that the vibrator played; Robolectric keeps it only as a segment. */
    private int playedEffect(String type) {
        feel(type);
        // Reads Robolectric's private static list of played segments by reflection and takes the
        // first entry as the effect just played.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return ((PrebakedSegment) segments.get(0)).getEffectId();
    }

    /**
     * A PermissionRequest with fixed video and audio resources and a settable origin that defaults
     * to the portal host. grant and deny only record what the activity chose.
     */
    private static final class PageRequest extends PermissionRequest {
        String[] granted;
        boolean denied;
        String origin = "https://portal.example/";

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
