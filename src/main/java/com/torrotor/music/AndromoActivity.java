package com.torrotor.music;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, titles the
 * action bar, offers Up navigation when a parent screen is reachable, and tells the subclass the
 * bar's colours once the screen is built.
 */
abstract class AndromoActivity extends FragmentActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the bar's background colour and its title text colour, -1 for either meaning
     * "not known".
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            } else if (isParentReachable()) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now, so it can colour them.
        int swatch = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(swatch != 0 ? swatch : -1, -1);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when an ad may be loaded after the screen is shown; subclasses load theirs here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The caller has inflated its own items; hasSearch tells whether a search item is among them
     * (false meaning unknown). Ends in the platform's handling, which shows the menu.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds whether one of a screen's parent classes can be started.
     */
    static class ParentChecker {

        /**
         * True when a class named in the activity's parent class array, other than the activity
         * itself, exists in the app. navigationStyle names the app's navigation ("material").
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) return false;
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if ((prefix + name).equals(activity.getClass().getName())) continue;
                try {
                    Class.forName(prefix + name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }
}
