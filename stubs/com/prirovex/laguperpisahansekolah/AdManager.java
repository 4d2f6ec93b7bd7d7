// Stand-in for the ad service (not rebuilt here): it loads no ads and shows nothing.
package com.prirovex.laguperpisahansekolah;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
