package com.garmetro.orgenlampung;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, shows the
 * action bar and hands the theme's colours to the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a parent screen named by the screen's parent class names exists in this app.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * True as soon as one of the names is an activity declared by this app; an empty array
         * gives false.
         */
        public boolean canReachParent(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class this package does
                    // not declare, so only a declared screen counts.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next name.
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    // The toolbar colours: background and text, -1 when the theme has none.
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs after super.onCreate and before the action bar is looked up, so the
        // screen's own layout is in place first.
        setContentView();
        ActionBar actionBar = getActionBar();
        // With no action bar nothing is shown or hidden. With one, the up arrow appears only when
        // a parent is reachable.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        }
    }

    // Runs after the screen's onCreate, when the views the colours apply to exist.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme attribute that resolves to 0 means no toolbar theme, so the text colour passed
        // on is -1.
        int textColor = toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        // Posted to the decor view, so the ad load runs on a later main-thread turn, after
        // creation has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The base adds no items of its own to the screen's menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen only when a parent is reachable; otherwise the item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Called once the screen is shown, when ads may load.
    public void onDelayedAdLoad() {
    }
}
