/*
 * Stand-in for Umeng's feedback SDK (com.feedback.UMFeedbackService), which no registry serves.
 * The feedback service is not rebuilt: opening it shows a plain dialog in its place.
 */
package com.feedback;

import android.app.AlertDialog;
import android.content.Context;

public class UMFeedbackService {

    public static void openUmengFeedbackSDK(Context context) {
        new AlertDialog.Builder(context).setTitle("Feedback").setMessage("Umeng feedback")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
