// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not served.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    /** Shows the ad unit the debug menu would inspect; no network work. */
    public static void openDebugMenu(Context context, String adUnitId) {
        new AlertDialog.Builder(context)
                .setTitle("Ad debug menu")
                .setMessage("Ad unit: " + adUnitId + (initialized ? "" : "\n(SDK not initialized)"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
