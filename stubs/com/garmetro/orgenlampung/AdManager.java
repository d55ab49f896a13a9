// Stand-in for the ad service the screens front with AdManager; the service is left out of this build, so no ad is shown.
package com.garmetro.orgenlampung;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    // Leaves the screen's ad container empty.
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
