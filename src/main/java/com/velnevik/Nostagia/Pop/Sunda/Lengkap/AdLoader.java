package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and hides the
 * content-ad slot.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Fills the content-ad slot; with no ad service the slot is hidden. The slot may be null.
     */
    public static void load(Activity activity, LinearLayout slot) {
        if (slot != null) {
            slot.setVisibility(View.GONE);
        }
    }

    /**
     * Re-arms the ads after a restart; nothing to do without an ad service.
     */
    public static void resume() {
    }
}
