/*
 * Hosts a single WebView that loads either the launch_url resource or an https deep link on one of
 * the app's own hosts, and bridges that page to native features. Intents pass through loadIntent,
 * and top-level page navigation passes through shouldOverrideUrlLoading. Both rewrite the
 * app_channel query parameter, hand some links to an outside browser, and ask before leaving a
 * page whose path is a signal room. Camera and microphone requests, file choosing with an optional
 * camera capture, and picture-in-picture for signal rooms are handled by activity callbacks that
 * share the pending-request fields. A Firebase messaging token kept in shared preferences and the
 * live network state are pushed into page JavaScript after each page load and when connectivity
 * changes.
 */
package com.torlemex.careercircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Rational;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Together with the www form of the first host, these are the only hosts treated as the app's
     * own; any other http or https host is sent to an external app.
     */
    private static final String CAREER_CIRCLE_HOST = "portal.example";
    private static final String CAREER_CIRCLE_VERCEL_HOST = "portal-preview.example";
    /**
     * Query parameter that steers routing: the values web, browser or clear send a link to an
     * outside browser, and ensureAndroidAppChannel sets it to android on links whose path is under
     * the portal prefix.
     */
    private static final String APP_CHANNEL_PARAMETER = "app_channel";
    private static final String NOTIFICATION_CHANNEL_ID = "career_circle_messages";
    /**
     * Matched as the whole path or as a prefix followed by a slash, so /careercircle and
     * /careercircle/feed match but /careercirclefeed does not.
     */
    private static final String CAREER_CIRCLE_PATH_PREFIX = "/careercircle";
    /**
     * A path is a signal room only when it starts with this prefix including the trailing slash,
     * so the bare /careercircle/signal/room is not one.
     */
    private static final String SIGNAL_ROOM_PATH_PREFIX = "/careercircle/signal/room/";
    private static final String PREFERENCES_NAME = "career_circle_preferences";
    /**
     * Boolean preference set whenever the app asks for camera or microphone;
     * areSignalMediaPermissionsPermanentlyDenied and onPageFinished need it because Android's
     * rationale flag is also false before any request was made.
     */
    private static final String SIGNAL_MEDIA_PERMISSION_REQUESTED_KEY = "signal_media_permission_requested";
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult respectively;
     * results carrying any other code are ignored there.
     */
    private static final int REQUEST_CODE_MEDIA_PERMISSIONS = 2001;
    private static final int REQUEST_CODE_FILE_CHOOSER = 2002;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Web page media request waiting on the Android permission prompt; onRequestPermissionsResult
     * grants or denies it and then clears it.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Both dialogs are kept so that showing a new one dismisses the previous one, and so onDestroy
     * can dismiss whichever is still open.
     */
    private AlertDialog activeSignalSessionDialog;
    private AlertDialog mediaPermissionRecoveryDialog;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Callback from the latest file chooser; it gets null if another chooser opens first,
     * otherwise the picked URIs in onActivityResult, and is then cleared.
     */
    private ValueCallback<Uri[]> pendingFileChooserCallback;
    /**
     * FileProvider URI of the empty temp file handed to the camera; onActivityResult deletes it
     * when no photo was written or the picker returned something else.
     */
    private Uri cameraImageUri;
    /**
     * Mirrors the state reported by onPictureInPictureModeChanged so onUserLeaveHint does not try
     * to enter picture-in-picture again.
     */
    private boolean signalPictureInPictureActive;

    /**
     * Registered by configureWebView as CareerCircleNative, so page JavaScript calls these methods
     * directly. WebView runs them on a background thread rather than the UI thread, which is why
     * vibrateFeedback posts its work with runOnUiThread.
     */
    public final class CareerCircleNativeInterface {
        @JavascriptInterface
        public void registerDeviceToken(String token) {
            // A null or blank token is ignored so a stored token is never overwritten with
            // nothing; the value is stored trimmed under the key that onPageFinished and
            // getDeviceToken read.
            if (token == null || token.trim().isEmpty()) return;
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString("fcm_device_token", token.trim())
                .apply();
        }

        @JavascriptInterface
        public String unregisterDeviceToken(String token) {
            // Clears the stored token whatever argument is passed, and returns "ok" in every case.
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .remove("fcm_device_token")
                .apply();
            return "ok";
        }

        @JavascriptInterface
        public String getDeviceToken() {
            // Null when no token has been stored yet.
            return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString("fcm_device_token", null);
        }

        @JavascriptInterface
        public String getPlatform() {
            return "android";
        }

        @JavascriptInterface
        public boolean isNetworkConnected() {
            return isOnline();
        }

        @JavascriptInterface
        public void vibrateFeedback(String type) {
            // The null check and all device work run on the UI thread, so the JavaScript call
            // returns at once and gets no result.
            runOnUiThread(() -> {
                if (type == null) return;
                try {
                    long[] pattern;
                    final int predefined;
                    // Each type maps to a fallback waveform of alternating off/on durations in
                    // milliseconds, plus a predefined effect from Android Q. Example: "medium"
                    // gives {0, 25}, meaning no delay then a 25 ms buzz, or EFFECT_CLICK on Q and
                    // later. Unknown types get a single 20 ms pulse.
                    switch (type.toLowerCase()) {
                        case "light":
                        case "selection":
                            pattern = new long[]{0, 10};
                            predefined = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? VibrationEffect.EFFECT_TICK : -1;
                            break;
                        case "impact":
                        case "medium":
                            pattern = new long[]{0, 25};
                            predefined = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? VibrationEffect.EFFECT_CLICK : -1;
                            break;
                        case "heavy":
                            pattern = new long[]{0, 50};
                            predefined = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? VibrationEffect.EFFECT_HEAVY_CLICK : -1;
                            break;
                        // These three have no predefined effect, so they always play the waveform;
                        // success is two 15 ms pulses 50 ms apart, and error is two 50 ms pulses
                        // 80 ms apart followed by an 80 ms pause.
                        case "success":
                            pattern = new long[]{0, 15, 50, 15};
                            predefined = -1;
                            break;
                        case "warning":
                            pattern = new long[]{0, 30, 60, 30};
                            predefined = -1;
                            break;
                        case "error":
                            pattern = new long[]{0, 50, 80, 50, 80};
                            predefined = -1;
                            break;
                        default:
                            pattern = new long[]{0, 20};
                            predefined = -1;
                            break;
                    }

                    // Android S and later take the default vibrator from VibratorManager; older
                    // versions, or a null manager, fall back to VIBRATOR_SERVICE.
                    Vibrator vibrator = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                        if (vibratorManager != null) vibrator = vibratorManager.getDefaultVibrator();
                    }
                    if (vibrator == null) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    }

                    if (vibrator != null && vibrator.hasVibrator()) {
                        // predefined is -1 below Q and for types without an effect, so those use
                        // the waveform; the repeat index -1 in both waveform calls plays the
                        // pattern once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && predefined != -1) {
                            vibrator.vibrate(VibrationEffect.createPredefined(predefined));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                        } else {
                            vibrator.vibrate(pattern, -1);
                        }
                        // Skips the view haptic, which runs only when no usable vibrator exists or
                        // a vibration call throws.
                        return;
                    }

                    if (webView != null) {
                        webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                    }
                } catch (Exception e) {
                    if (webView != null) {
                        webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                    }
                }
            });
        }
    }

    private final class CareerCircleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are always left to the WebView, so only top-level loads are
            // routed here.
            if (!request.isForMainFrame()) return false;
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Non-web schemes go to another app; returning the launch result means a failed launch
            // hands the URL back to the WebView.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return launchExternalIntent(uri);
            }
            // On the app's own hosts a browser handoff request wins over the active-room check,
            // and the browser gets the URL without app_channel. True is returned even when no
            // browser starts, so the WebView never loads a handoff link.
            if (isCareerCircleHost(uri.getHost())) {
                if (requestsBrowserHandoff(uri)) {
                    boolean launchedBrowser = launchExternalBrowserIntent(removeAppChannel(uri));
                    if (!launchedBrowser) {
                        Toast.makeText(MainActivity.this, "Could not open this Signal room in your browser.", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                // While a signal room is open, a different portal page is held back and a dialog
                // offers to stay, to load it with app_channel=android, or to open it in a browser.
                if (shouldInterceptActiveSignalSession(uri)) {
                    showActiveSignalSessionDialog(ensureAndroidAppChannel(uri));
                    return true;
                }
                // Other own-host links load in place unchanged; unlike loadIntent, this path does
                // not add app_channel.
                return false;
            }
            // Foreign http or https hosts open in another app; if none can take the link, false
            // lets the WebView load it itself.
            return launchExternalIntent(uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Cookies are written to persistent storage after each page so a login set by the page
            // outlasts the process.
            CookieManager.getInstance().flush();
            // The stored token is sent again after every load because each new page starts with
            // fresh JavaScript state; the page function is called only if it exists.
            String token = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString("fcm_device_token", null);
            if (token != null && !token.trim().isEmpty()) {
                // Backslashes are escaped first, because escaping quotes first would let the added
                // backslashes be doubled. Line breaks are dropped so the token stays one
                // double-quoted JavaScript string; for example, a"b is sent as "a\"b".
                String safe = token.trim()
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("'", "\\'")
                    .replace("\n", "")
                    .replace("\r", "");
                view.evaluateJavascript("if (typeof window !== 'undefined' && window.__careerCircleReceiveDeviceToken) { window.__careerCircleReceiveDeviceToken(\"" + safe + "\"); }", null);
            }
            // isOnline() is concatenated as the literal true or false.
            view.evaluateJavascript("if (typeof window !== 'undefined' && typeof window.__careerCircleSetNetworkState === 'function') { window.__careerCircleSetNetworkState(" + isOnline() + "); }", null);
            // On a signal room the recovery dialog appears only if media access is still missing
            // and the app has asked before; on a first visit the page's own media request triggers
            // the prompt instead.
            if (isSignalRoomUrl(url) && isSignalMediaPermissionMissing() && hasRequestedSignalMediaPermission()) {
                showMediaPermissionRecoveryDialog(areSignalMediaPermissionsPermanentlyDenied());
            }
        }
   }

   private final class CareerCircleWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // The bar hides at 100 and shows for any lower value, including the low progress at
            // the start of the next load.
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            handlePermissionRequest(request);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only one chooser callback is kept, so the previous page request is completed with
            // null before it is replaced.
            if (pendingFileChooserCallback != null) {
                pendingFileChooserCallback.onReceiveValue(null);
            }
            pendingFileChooserCallback = filePathCallback;
            cameraImageUri = null;

            Intent takePictureIntent = null;
            String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
            boolean acceptsImages = acceptTypes == null || acceptTypes.length == 0;
            if (acceptTypes != null) {
                for (String type : acceptTypes) {
                    if (type != null && (type.isEmpty() || type.contains("image") || type.equals("*/*"))) {
                        acceptsImages = true;
                        break;
                    }
                }
            }

            if (acceptsImages) {
                try {
                    // App-specific pictures directory, or the cache directory when external
                    // storage is unavailable; if the provider does not cover the chosen directory,
                    // getUriForFile throws and the chooser opens without a camera option.
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (storageDir == null) {
                        storageDir = getCacheDir();
                    }
                    if (storageDir != null && !storageDir.exists()) {
                        storageDir.mkdirs();
                    }

                    String timeStamp = String.valueOf(System.currentTimeMillis());
                    // createTempFile adds a unique suffix after the timestamp and creates an empty
                    // file, so a capture that never happens leaves a zero-length file that
                    // onActivityResult deletes.
                    File photoFile = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", storageDir);
                    cameraImageUri = FileProvider.getUriForFile(
                            MainActivity.this,
                            getPackageName() + ".fileprovider",
                            photoFile
                    );

                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera write the image into this URI rather than
                    // return it, so onActivityResult checks this file's length; the grant flags
                    // let the camera app write through the provider.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                    cameraImageUri = null;
                }
            }

            // The page's own picker intent for its accept types, or a generic openable any-type
            // picker if building that one throws ActivityNotFoundException.
            Intent fallbackIntent;
            try {
                fallbackIntent = fileChooserParams.createIntent();
            } catch (ActivityNotFoundException ignored) {
                fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fallbackIntent.setType("*/*");
            }

            Intent chooserIntent;
            // With a camera intent, a system chooser lists the camera next to the picker; without
            // one, the picker starts directly.
            if (takePictureIntent != null) {
                chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, fallbackIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select File or Take Photo");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
            } else {
                chooserIntent = fallbackIntent;
            }

            try {
                // Returning true commits to completing the callback later, in onActivityResult.
                startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // When nothing can handle the chooser, the callback is dropped and false tells the
                // WebView that no chooser was shown.
                pendingFileChooserCallback = null;
                cameraImageUri = null;
                Toast.makeText(MainActivity.this, "No file picker is available on this device.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
   }

   private final class CareerCircleDownloadListener implements DownloadListener {
       @Override
       public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
           // Downloads are not saved in the app; the URL goes to whatever app handles it, and a
           // toast reports when none does.
           if (!launchExternalIntent(Uri.parse(url))) {
               Toast.makeText(MainActivity.this, "Download could not be opened.", Toast.LENGTH_LONG).show();
           }
       }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       configureStatusBar();
       setContentView(R.layout.activity_main);

       webView = findViewById(R.id.career_circle_webview);
       progressBar = findViewById(R.id.career_circle_progress);

       // webView was looked up above, and configureWebView, registerNetworkCallback and loadIntent
       // all use it. The token fetch finishes later, possibly after the first page has started
       // loading, so it pushes the token itself.
       createNotificationChannel();
       configureWebView();
       registerNetworkCallback();
       fetchAndSyncDeviceToken();
       loadIntent(getIntent(), true);
   }

   @Override
   protected void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       // setIntent keeps getIntent() in step with the latest link, and false lets loadIntent skip
       // the load when the WebView already shows the target.
       setIntent(intent);
       loadIntent(intent, false);
   }

   @Override
   public void onBackPressed() {
       if (webView != null && webView.canGoBack()) {
           webView.goBack();
           return;
       }
       super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Results with another request code, or with no waiting callback, are ignored.
       if (requestCode == REQUEST_CODE_FILE_CHOOSER && pendingFileChooserCallback != null) {
           Uri[] results = null;
           if (resultCode == RESULT_OK) {
               if (data != null) {
                   // parseResult reads any picked URIs from the data intent; when it finds none,
                   // the camera file is checked next.
                   results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
               }
               if (results == null && cameraImageUri != null) {
                   // Verify the file was actually written/captured to the dedicated URI
                   boolean hasFile = false;
                   // The capture counts only if the file is longer than zero bytes; a failure to
                   // open it counts as no capture.
                   try (AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(cameraImageUri, "r")) {
                       if (afd != null) {
                           hasFile = afd.getLength() > 0;
                       }
                   } catch (Exception ignored) {
                   }
                   if (hasFile) {
                       results = new Uri[]{cameraImageUri};
                   } else {
                       try {
                           // An empty or unreadable capture file is deleted and the page receives
                           // null.
                           getContentResolver().delete(cameraImageUri, null, null);
                       } catch (Exception ignored) {
                       }
                   }
               } else if (results != null && cameraImageUri != null) {
                   // A file was returned by the picker, so the camera URI is unused. Clean it up.
                   try {
                       getContentResolver().delete(cameraImageUri, null, null);
                   } catch (Exception ignored) {
                   }
               }
           } else {
               // Clean up unused camera URI if canceled
               if (cameraImageUri != null) {
                   try {
                       getContentResolver().delete(cameraImageUri, null, null);
                   } catch (Exception ignored) {
                   }
               }
           }
           // The page receives URIs, or null for a cancel or an empty capture; both fields are
           // then cleared so the next chooser starts fresh.
           pendingFileChooserCallback.onReceiveValue(results);
           pendingFileChooserCallback = null;
           cameraImageUri = null;
       }
   }

   @Override
   protected void onUserLeaveHint() {
       super.onUserLeaveHint();
       // When the user leaves the app, for example with Home, while a signal room is on screen,
       // the activity switches to picture-in-picture instead of only going to the background.
       if (shouldEnterSignalPictureInPicture()) {
           enterSignalPictureInPicture();
       }
   }

   @Override
   public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
       super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
       signalPictureInPictureActive = isInPictureInPictureMode;
       if (progressBar != null) {
           // The bar is hidden while in picture-in-picture; on leaving it, the current visibility
           // is kept, so the bar reappears only with the next progress update.
           progressBar.setVisibility(isInPictureInPictureMode ? View.GONE : progressBar.getVisibility());
       }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       if (requestCode != REQUEST_CODE_MEDIA_PERMISSIONS) {
           return;
       }
       // Granted only if at least one result came back and every result is granted; an empty
       // array, as from an interrupted prompt, counts as denied.
       boolean granted = grantResults.length > 0;
       for (int result : grantResults) {
           if (result != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
           }
       }
       if (granted) {
           if (mediaPermissionRecoveryDialog != null) {
               mediaPermissionRecoveryDialog.dismiss();
               mediaPermissionRecoveryDialog = null;
           }
           // A waiting web request gets all its resources. Without one, the grant came from the
           // recovery dialog, and a signal-room page is reloaded so it can request media again.
           if (pendingPermissionRequest != null) {
               pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
           } else if (isCurrentSignalRoom()) {
               webView.reload();
           }
       } else {
           if (pendingPermissionRequest != null) {
               pendingPermissionRequest.deny();
           }
           // A denial always reopens the recovery dialog, worded by whether Android can still show
           // its own prompt.
           showMediaPermissionRecoveryDialog(areSignalMediaPermissionsPermanentlyDenied());
       }
       pendingPermissionRequest = null;
   }

   @Override
   protected void onDestroy() {
       // Unregistering stops connectivity callbacks from posting work to this finished activity; a
       // failure here is ignored.
       if (networkCallback != null) {
           try {
               ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
               if (cm != null) cm.unregisterNetworkCallback(networkCallback);
           } catch (Exception ignored) {
           }
           networkCallback = null;
       }
       if (activeSignalSessionDialog != null) {
           activeSignalSessionDialog.dismiss();
       }
       if (mediaPermissionRecoveryDialog != null) {
           mediaPermissionRecoveryDialog.dismiss();
       }
       if (webView != null) {
           // The WebView is detached from its parent before destroy() is called and the field is
           // cleared.
           if (webView.getParent() instanceof ViewGroup) {
               ((ViewGroup) webView.getParent()).removeView(webView);
           }
           webView.destroy();
           webView = null;
       }
       super.onDestroy();
   }

   private void configureStatusBar() {
       // The light status bar flag draws status icons dark over the window background colour.
       getWindow().setStatusBarColor(getColor(R.color.window_background));
       View root = getWindow().getDecorView();
       root.setSystemUiVisibility(root.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
   }

   private boolean isOnline() {
       try {
           ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
           // A missing connectivity service or any exception counts as online. Only no active
           // network, or a network without the internet capability, returns false.
           if (cm == null) return true;
           Network net = cm.getActiveNetwork();
           if (net == null) return false;
           NetworkCapabilities nc = cm.getNetworkCapabilities(net);
           return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
       } catch (Exception e) {
           return true;
       }
   }

   private void updateWebViewCacheMode(boolean online) {
       if (webView != null) {
           // Offline, the WebView prefers cached copies even when stale and uses the network only
           // on a cache miss.
           webView.getSettings().setCacheMode(online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
       }
   }

   private void notifyNetworkStateToWebView(boolean online) {
       // Network callbacks arrive on a ConnectivityManager thread, so cache mode and WebView calls
       // are posted to the UI thread.
       runOnUiThread(() -> {
           updateWebViewCacheMode(online);
           if (webView != null) {
               webView.evaluateJavascript("if (typeof window !== 'undefined' && typeof window.__careerCircleSetNetworkState === 'function') { window.__careerCircleSetNetworkState(" + online + "); }", null);
           }
       });
   }

   private void registerNetworkCallback() {
       try {
           ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
           // Below Android N no callback is registered, so cache mode and page network state are
           // set only at creation and after each page load.
           if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               // Only availability and loss are reported; a network that comes up without internet
               // access still reports true here.
               networkCallback = new ConnectivityManager.NetworkCallback() {
                   @Override
                   public void onAvailable(Network network) {
                       notifyNetworkStateToWebView(true);
                   }

                   @Override
                   public void onLost(Network network) {
                       notifyNetworkStateToWebView(false);
                   }
               };
               cm.registerDefaultNetworkCallback(networkCallback);
           }
       } catch (Exception ignored) {
       }
   }

   private void configureWebView() {
       CookieManager cookieManager = CookieManager.getInstance();
       // Third-party cookie acceptance is set per WebView, so webView must already be assigned.
       cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

       WebSettings settings = webView.getSettings();
       settings.setJavaScriptEnabled(true);
       settings.setDomStorageEnabled(true);
       settings.setDatabaseEnabled(true);
       // Media may start playing without a user gesture.
       settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
       settings.setAllowContentAccess(true);
       settings.setLoadsImagesAutomatically(true);
       settings.setBuiltInZoomControls(false);
       settings.setDisplayZoomControls(false);
       // With multiple windows off, window.open does not create a new window.
       settings.setSupportMultipleWindows(false);
       // The suffix is appended to the default user agent, so the server can tell requests from
       // the app apart from normal browser requests.
       settings.setUserAgentString(settings.getUserAgentString() + " CareerCircleAndroid/1.0");
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
       updateWebViewCacheMode(isOnline());

       // Remote debugging is enabled only for debuggable builds.
       WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
       webView.setBackgroundColor(getColor(R.color.window_background));
       // The name under which page JavaScript reaches CareerCircleNativeInterface.
       webView.addJavascriptInterface(new CareerCircleNativeInterface(), "CareerCircleNative");
       webView.setWebViewClient(new CareerCircleWebViewClient());
        webView.setWebChromeClient(new CareerCircleWebChromeClient());
        webView.setDownloadListener(new CareerCircleDownloadListener());
   }

   private void createNotificationChannel() {
       // Channels exist only from Android O; creating a channel whose id already exists does not
       // add a second one, so this runs on every launch.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
       NotificationChannel channel = ApiModelHelper.createNotificationChannel(
           NOTIFICATION_CHANNEL_ID,
           "Career Circle Messages",
           NotificationManager.IMPORTANCE_HIGH
       );
       channel.setDescription("Direct messages and group chat notifications");
       channel.enableLights(true);
       channel.enableVibration(true);
       channel.setVibrationPattern(new long[]{0, 250, 150, 250});
       channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
       NotificationManager manager = getSystemService(NotificationManager.class);
       if (manager != null) manager.createNotificationChannel(channel);
   }

   private boolean isCareerCircleHost(String host) {
       if (host == null) return false;
       // Case-insensitive exact match, so subdomains other than the www form are rejected, and so
       // is a null host such as that of a non-hierarchical URI.
       return CAREER_CIRCLE_HOST.equalsIgnoreCase(host)
           || "www.portal.example".equalsIgnoreCase(host)
           || CAREER_CIRCLE_VERCEL_HOST.equalsIgnoreCase(host);
   }

   private void loadIntent(Intent intent, boolean initialLoad) {
       // Order matters: the browser handoff is checked before the active-room dialog, and both
       // before loading. Example: a link with app_channel=web opens outside the app even during a
       // signal session, because ensureAndroidAppChannel leaves that value in place.
       Uri target = resolveTargetUri(intent);
       if (target == null) target = Uri.parse(getString(R.string.launch_url));
       if (requestsBrowserHandoff(target)) {
           target = removeAppChannel(target);
                    boolean launchedBrowser = launchExternalBrowserIntent(target);
           if (!launchedBrowser) {
                        Toast.makeText(this, "Could not open this Signal room in your browser.", Toast.LENGTH_LONG).show();
           }
           return;
       }
       if (shouldInterceptActiveSignalSession(target)) {
           showActiveSignalSessionDialog(target);
           return;
       }
       // Later intents load only if the WebView's current URL differs as a string, so reopening
       // the same link keeps page state; the same parameters in a different order still count as
       // different.
       if (initialLoad) {
           webView.loadUrl(target.toString());
       } else if (!Objects.equals(webView.getUrl(), target.toString())) {
           webView.loadUrl(target.toString());
       }
   }

   private Uri resolveTargetUri(Intent intent) {
       // Only https links on the app's hosts are honoured; anything else, including plain http,
       // opens launch_url instead.
       Uri data = intent != null ? intent.getData() : null;
       if (data == null) return Uri.parse(getString(R.string.launch_url));
       if (!"https".equalsIgnoreCase(data.getScheme()) || !isCareerCircleHost(data.getHost())) {
           return Uri.parse(getString(R.string.launch_url));
       }
       return ensureAndroidAppChannel(data);
   }

   private Uri ensureAndroidAppChannel(Uri uri) {
       // Handoff URIs keep their app_channel value, so loadIntent can still detect the handoff.
       if (requestsBrowserHandoff(uri)) {
           return uri;
       }

       Uri source = spacesForPlus(uri);
       Set<String> names = source.getQueryParameterNames();
       // Parameters are copied by name in first-appearance order with app_channel dropped, and
       // android is then added for portal paths only. Example:
       // /careercircle/feed?a=1&b=2&a=3&app_channel=ios becomes
       // /careercircle/feed?a=1&a=3&b=2&app_channel=android, while /about?app_channel=ios simply
       // loses the parameter.
       Uri.Builder builder = uri.buildUpon().clearQuery();
       for (String name : names) {
           if (APP_CHANNEL_PARAMETER.equals(name)) continue;
           for (String value : source.getQueryParameters(name)) {
               builder.appendQueryParameter(name, value);
           }
       }
       if (isCareerCirclePath(uri)) {
           builder.appendQueryParameter(APP_CHANNEL_PARAMETER, "android");
       }
       return builder.build();
   }

   /**
    * getQueryParameters() keeps a plus as a plus, and appendQueryParameter() would then send it as
    * %2B; a plus in a query stands for a space, so it becomes %20 before the values are read.
    */
   private Uri spacesForPlus(Uri uri) {
       String query = uri.getEncodedQuery();
       // Only raw plus signs are replaced; a plus already sent as %2B stays a literal plus.
       return query == null ? uri : uri.buildUpon().encodedQuery(query.replace("+", "%20")).build();
   }

   private boolean isCareerCirclePath(Uri uri) {
       String path = uri.getPath();
       return path != null && (CAREER_CIRCLE_PATH_PREFIX.equals(path) || path.startsWith(CAREER_CIRCLE_PATH_PREFIX + "/"));
   }

   private boolean isSignalRoomUri(Uri uri) {
       String path = uri.getPath();
       return path != null && path.startsWith(SIGNAL_ROOM_PATH_PREFIX);
   }

   private boolean isSignalRoomUrl(String url) {
       return isSignalRoomUri(Uri.parse(url));
   }

   private boolean isCurrentSignalRoom() {
       String currentUrl = webView != null ? webView.getUrl() : null;
       // Uses the WebView's current URL, so the check reflects the page actually shown, including
       // in-page navigations.
       return currentUrl != null && isSignalRoomUrl(currentUrl);
   }

   private boolean shouldEnterSignalPictureInPicture() {
       return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
           && !signalPictureInPictureActive
           && isCurrentSignalRoom()
           && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
   }

   private void enterSignalPictureInPicture() {
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
           return;
       }
       PictureInPictureParams.Builder builder = ApiModelHelper.createPictureInPictureParamsBuilder();
       // The floating window uses a fixed 16:9 shape.
       builder.setAspectRatio(new Rational(16, 9));
       ApiModelHelper.enterPictureInPicture(this, builder.build());
   }

   /**
    * Intercepts only when a signal room is on screen, the target has a portal path, and the two
    * differ once app_channel is removed (and raw plus signs become %20). Example: on
    * /careercircle/signal/room/abc, a link to that room with app_channel=android does not prompt,
    * but /careercircle/feed does.
    */
   private boolean shouldInterceptActiveSignalSession(Uri target) {
       String currentUrl = webView != null ? webView.getUrl() : null;
       if (currentUrl == null || !isSignalRoomUrl(currentUrl)) {
           return false;
       }
       Uri currentUri = Uri.parse(currentUrl);
       if (!isCareerCirclePath(target)) {
           return false;
       }
       return !Objects.equals(removeAppChannel(currentUri).toString(), removeAppChannel(target).toString());
   }

   private boolean requestsBrowserHandoff(Uri uri) {
       // getQueryParameter returns the decoded value and the match is trimmed and
       // case-insensitive, so " Browser" also hands off, while android or any other value does
       // not.
       String channel = uri.getQueryParameter(APP_CHANNEL_PARAMETER);
       if (channel == null) {
           return false;
       }
       String normalized = channel.trim().toLowerCase();
       return "web".equals(normalized) || "browser".equals(normalized) || "clear".equals(normalized);
   }

   private Uri removeAppChannel(Uri uri) {
       Uri source = spacesForPlus(uri);
       Set<String> names = source.getQueryParameterNames();
       // The same copy loop as ensureAndroidAppChannel but without adding android; path and
       // fragment are kept.
       Uri.Builder builder = uri.buildUpon().clearQuery();
       for (String name : names) {
           if (APP_CHANNEL_PARAMETER.equals(name)) continue;
           for (String value : source.getQueryParameters(name)) {
               builder.appendQueryParameter(name, value);
           }
       }
       return builder.build();
   }

   private void showActiveSignalSessionDialog(Uri target) {
        // Only one such dialog is shown at a time; a newer link replaces the older prompt and its
        // target.
        if (activeSignalSessionDialog != null) {
           activeSignalSessionDialog.dismiss();
       }

        // "Open new link" loads the target as given, which both callers pass with app_channel
        // already set for portal paths; "Stay in room" only closes the dialog.
        activeSignalSessionDialog = new AlertDialog.Builder(this)
                .setTitle("Leave the active Signal room?")
                .setMessage("A new Career Circle link is trying to open while you are in a live Signal session. Stay here, leave the room and open the new link, or continue in your browser.")
                .setNegativeButton("Stay in room", (dialog, which) -> dialog.dismiss())
               .setPositiveButton("Open new link", (dialog, which) -> webView.loadUrl(target.toString()))
               .setNeutralButton("Open in browser", (dialog, which) -> {
                    // The browser receives the link without app_channel, and only a browser
                    // outside this package is chosen.
                    boolean launchedBrowser = launchExternalBrowserIntent(removeAppChannel(target));
                   if (!launchedBrowser) {
                        Toast.makeText(this, "Could not open this Career Circle link in your browser.", Toast.LENGTH_LONG).show();
                   }
                })
               .create();
        activeSignalSessionDialog.show();
    }

    private void handlePermissionRequest(PermissionRequest request) {
        // Runs on the UI thread because it may start the permission prompt and writes
        // pendingPermissionRequest, which the UI-thread result callback reads.
        runOnUiThread(() -> {
            // Only pages on the app's own https hosts may use the camera or microphone.
            Uri origin = request.getOrigin();
            // The origin's scheme is checked as well as its host, so an http page on an accepted
            // host is denied.
            if (!"https".equalsIgnoreCase(origin.getScheme()) || !isCareerCircleHost(origin.getHost())) {
                request.deny();
                return;
            }
            List<String> neededPermissions = new ArrayList<>();
            // Resources other than video and audio capture add no Android permission to ask for.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(android.Manifest.permission.CAMERA);
                }
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(android.Manifest.permission.RECORD_AUDIO);
                }
            }
            if (neededPermissions.isEmpty()) {
                request.grant(request.getResources());
                return;
            }
            // The requested flag is stored before asking so a later denial can be told apart from
            // never having asked; pendingPermissionRequest holds this request until
            // onRequestPermissionsResult.
            rememberSignalMediaPermissionRequest();
            pendingPermissionRequest = request;
            // Only the missing permissions are asked for; for example, with camera already
            // granted, a video-and-audio request asks for RECORD_AUDIO alone.
            requestPermissions(neededPermissions.toArray(new String[0]), REQUEST_CODE_MEDIA_PERMISSIONS);
        });
    }

    private void showMediaPermissionRecoveryDialog(boolean permanentlyDenied) {
        if (mediaPermissionRecoveryDialog != null) {
            mediaPermissionRecoveryDialog.dismiss();
        }
        // The permanent wording is used when Android will no longer show its own prompt for at
        // least one of the two permissions.
        String message = permanentlyDenied
            ? "Camera and microphone access is blocked for Signal rooms on this device. Retry access or open Android settings to re-enable media permissions."
            : "Camera and microphone access is required for Signal rooms. Retry access or open Android settings if you previously denied permissions.";
        // "Retry access" reaches onRequestPermissionsResult with no pending web request, so a
        // grant reloads the current signal room; "Open Settings" leaves the app for its system
        // details page.
        mediaPermissionRecoveryDialog = new AlertDialog.Builder(this)
            .setTitle("Signal media access blocked")
            .setMessage(message)
            .setPositiveButton("Retry access", (dialog, which) -> requestSignalMediaPermissions())
            .setNeutralButton("Open Settings", (dialog, which) -> openAppSettings())
            .setNegativeButton("Not now", (dialog, which) -> dialog.dismiss())
            .create();
        mediaPermissionRecoveryDialog.show();
    }

    private void requestSignalMediaPermissions() {
        rememberSignalMediaPermissionRequest();
        // Both permissions are requested whichever of them is missing.
        requestPermissions(
            new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
            REQUEST_CODE_MEDIA_PERMISSIONS
        );
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!launchIntent(intent)) {
            Toast.makeText(this, "Could not open Android app settings.", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasRequestedSignalMediaPermission() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(SIGNAL_MEDIA_PERMISSION_REQUESTED_KEY, false);
    }

    private void rememberSignalMediaPermissionRequest() {
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(SIGNAL_MEDIA_PERMISSION_REQUESTED_KEY, true)
            .apply();
    }

    private boolean isSignalMediaPermissionMissing() {
        return checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android's rationale flag is false both before the first request and after a permanent
     * denial, so the stored requested flag tells those cases apart. Example: after one request
     * with camera denied and no rationale, this is true; if the rationale is still true, it is
     * false and the dialog offers a plain retry.
     */
    private boolean areSignalMediaPermissionsPermanentlyDenied() {
        if (!hasRequestedSignalMediaPermission() || !isSignalMediaPermissionMissing()) {
            return false;
        }
        boolean cameraDenied = checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            && !shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA);
        boolean microphoneDenied = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            && !shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO);
        // One permanently blocked permission is enough.
        return cameraDenied || microphoneDenied;
    }

    private boolean launchExternalIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits handlers to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return launchIntent(intent);
    }

    private boolean launchExternalBrowserIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The first resolved handler outside this package is chosen and the intent is pinned to
        // it, so the link cannot reopen this app; false when only this app or nothing resolves.
        List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo handler : handlers) {
            if (handler.activityInfo == null) {
                continue;
            }
            String packageName = handler.activityInfo.packageName;
            if (packageName == null || packageName.equals(getPackageName())) {
                continue;
            }
            intent.setPackage(packageName);
            return launchIntent(intent);
        }
        return false;
    }

    private boolean launchIntent(Intent intent) {
        // Only ActivityNotFoundException maps to false; any other exception propagates to the
        // caller.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }

    private void fetchAndSyncDeviceToken() {
        // Any exception thrown while requesting the token is ignored, and the app then runs
        // without a fresh token.
        try {
            // The completion listener runs on the main thread. A non-blank token is stored and,
            // while the WebView exists, pushed to the page at once; onPageFinished sends it again
            // on later loads.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult().trim();
                    if (!token.isEmpty()) {
                        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
                            .edit()
                            .putString("fcm_device_token", token)
                            .apply();
                        if (webView != null) {
                            // Same escaping as in onPageFinished: backslashes first, then quotes,
                            // with line breaks dropped.
                            String safe = token
                                .replace("\\", "\\\\")
                                .replace("\"", "\\\"")
                                .replace("'", "\\'")
                                .replace("\n", "")
                                .replace("\r", "");
                            webView.evaluateJavascript("if (typeof window !== 'undefined' && window.__careerCircleReceiveDeviceToken) { window.__careerCircleReceiveDeviceToken(\"" + safe + "\"); }", null);
                        }
                    }
                }
            });
        } catch (Exception ignored) {}
    }
}
