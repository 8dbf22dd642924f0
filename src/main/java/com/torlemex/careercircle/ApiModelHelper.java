/*
 * Thin static wrappers that build a notification channel and picture-in-picture parameters and put
 * MainActivity into picture-in-picture; MainActivity checks the SDK level (Android O or later)
 * before calling them.
 */
package com.torlemex.careercircle;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;

final class ApiModelHelper {
    private ApiModelHelper() {}

    static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    static boolean enterPictureInPicture(MainActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
