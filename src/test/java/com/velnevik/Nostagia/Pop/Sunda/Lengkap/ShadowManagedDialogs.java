package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for Activity-managed dialogs, as the platform does them: Robolectric's ShadowActivity keeps its own
 * map, so showDialog prepares a dialog only when it creates it, removeDialog forgets without dismissing, and
 * recreation restores none. This shadow hands the four calls back to Activity's own code.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @Implementation
    protected void showDialog(int id) {
        reflector(Real.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(value = Activity.class, direct = true)
    interface Real {
        void showDialog(int id);

        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
