/*
 * Checks how MainActivity answers a page's file input. It starts either a chooser or the page's
 * own picker intent, receives the activity result through Robolectric, and gives one answer to the
 * page's ValueCallback, which here appends to answers. setUp clears FileProvider's cached roots
 * and installs a proxy WebView factory, because Robolectric has no system WebView. The proxy's
 * result parser returns the picked data URI for RESULT_OK and null otherwise, and only after that
 * does setUp start the activity. Image and catch-all inputs also get a camera intent that writes
 * to a FileProvider file in the pictures folder, and that file is deleted when nothing was
 * captured.
 */
package com.torlemex.careercircle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileChooserTest extends AppHarness {
    /** What the page's file input was answered with, one entry a call. */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * A method reference, so every answer, null included, is recorded in call order.
     */
    private final ValueCallback<Uri[]> page = answers::add;

    @Before
    public void setUp() {
        // FileProvider caches its roots across tests, and each test has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The system WebView parses a picker's result; Robolectric has none, so this host stands in.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                (int) args[0] == Activity.RESULT_OK && ((Intent) args[1]).getData() != null
                    ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Every call on the fake provider returns the statics proxy, so
        // FileChooserParams.parseResult reaches the lambda above with the result code and data
        // intent as its arguments.
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        start(null);
    }

    @Test
    public void imageInputsOfferTheCameraBesideThePickerAndEachChooserIsAnsweredOnce() throws Exception {
        // An image accept type gives a chooser that wraps the page's GET_CONTENT intent and offers
        // a camera capture intent beside it.
        Intent chooser = open("image/*");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries both read and write URI grants, so the camera app can write
        // into the provider URI.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, camera.getFlags() & grants);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torlemex.careercircle.fileprovider", photo.getAuthority());
        assertTrue(photo.getLastPathSegment().matches("IMG_\\d+_\\d*\\.jpg"));
        // Writing bytes into the photo makes it count as a capture, so RESULT_OK with no data
        // answers with the photo URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        answer(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // A non-image type gets no chooser: the page's own picker intent is started as it is.
        Intent first = open("application/pdf");
        assertEquals("the page's picker alone", Intent.ACTION_GET_CONTENT, first.getAction());
        // Opening a second chooser while one is pending answers the first with null, so each page
        // callback gets one answer.
        Intent second = open("application/pdf");
        assertNull("a second chooser answers the first", answers.get(1));
        Uri picked = Uri.parse("content://documents/cv.pdf");
        answer(second, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(2));
        assertEquals(3, answers.size());

        // With activity checking on, no app resolves the intent. The method then returns false,
        // shows a toast and adds no answer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(web().getWebChromeClient().onShowFileChooser(webView, page, params("image/*")));
        assertEquals("No file picker is available on this device.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, answers.size());
    }

    @Test
    public void cancelAnswersNullAndDeletesTheCameraFile() {
        // An empty accept type still gets the camera, and its file exists as soon as the chooser
        // opens; cancelling answers null and deletes the file.
        Intent chooser = open("");
        assertEquals(1, pictures().length);
        answer(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals(0, pictures().length);
    }

    @Test
    public void aCameraThatWroteNothingAnswersNullAndItsFileIsDeleted() {
        Intent chooser = open("*/*");
        answer(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals(0, pictures().length);
    }

    private Intent open(String acceptType) {
        assertTrue(web().getWebChromeClient().onShowFileChooser(webView, page, params(acceptType)));
        // The intent the activity passed to startActivityForResult: either the chooser or the
        // page's picker.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    private File[] pictures() {
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
    }

    private static WebChromeClient.FileChooserParams params(String acceptType) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{acceptType}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
                return acceptType.isEmpty() ? intent.setType("*/*") : intent.setType(acceptType);
            }
        };
    }
}
