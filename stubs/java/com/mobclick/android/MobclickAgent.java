/*
 * Stand-in for Umeng's analytics SDK (com.mobclick.android.MobclickAgent), which no registry
 * serves. Analytics are not rebuilt: the calls are accepted and nothing is reported.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
