package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar and its title, and the Up
 * navigation to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout; called from onCreate right after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatchColor, int contentColor);

    /**
     * Called when a late ad load is due. No ad library is in the build, so nothing calls it yet.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called by the screens after they inflated their own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isPopup) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first class named by the screen's parent array that loads and is not the screen.
         */
        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    Class<?> cls = Class.forName(name);
                    if (cls != activity.getClass() && Activity.class.isAssignableFrom(cls)) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build
                }
            }
            return null;
        }
    }
}
