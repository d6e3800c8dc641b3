// Stand-in for the ads SDK's start-up call: ads are not rebuilt here, so there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
