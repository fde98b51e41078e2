package com.valvotia.ryeowookbestsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: inflates the screen's layout through setContentView(), sets up the action
 * bar and shows Up only when a parent screen of this app exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate has finished, so the views it inflated are there. No
     * swatch is computed, so both colors are -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called last by the screens' onCreateOptionsMenu(Menu), which pass false; the base adds no
     * items and lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted once after creation; the screens reload their ad here.
     */
    public void onDelayedAdLoad() {}

    /**
     * Inflates the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Toolbar colors once known, -1 where none is known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Fully qualified class names of the screens Up may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // The screens also answer these; this base has no analytics, detail layout or window colors.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Finds the parent screen Up leads to. The answer is kept, so a screen's shared static
     * checker looks once.
     */
    public static class ParentChecker {

        private Boolean reachable;

        /**
         * True when one of the activity's parent class names is an activity of this app. The
         * style name plays no part in it.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (name.startsWith(activity.getPackageName() + ".") && new Intent().setClassName(activity, name)
                        .resolveActivity(activity.getPackageManager()) != null) {
                    return name;
                }
            }
            return null;
        }
    }
}
