/*
 * Shared base for the player screens. onCreate calls the abstract setContentView() hook before it
 * touches the action bar, so a subclass's layout is in place first. The Up arrow shows only when
 * isToolbarEnabled() and isParentReachable() are both true. A tap on Home has ParentChecker walk
 * getParentClassNamesArray() and starts the first class that loads, clearing the screens above it.
 * Most other members are defaults with fixed results that subclasses override.
 */
package com.WelbeRa.AllSongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: lays out the content through the setContentView() hook, titles the
 * window's action bar and leads Up to the first parent screen that can be found.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen named by getParentClassNamesArray() exists to go Up to.
     */
    public static class ParentChecker {

        /**
         * The style argument is never consulted; the answer depends only on whether one of the
         * listed class names loads.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            // The cast requires an AndromoActivity, and any other Activity throws
            // ClassCastException. The first name that loads wins, and an empty array gives null.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The base isParentReachable() returns false, so the arrow appears only in
                // subclasses that override it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Subclasses inflate their views here, in onCreate; the toolbar colours are handed over once
     * that onCreate has run. No colours are known, so both are -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Called when ads may load late. The ad stand-in (AdManager) never loads late, so the base
     * never calls it.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP closes the screens above an instance of the parent that
                // is already in the task, rather than stacking a new copy on top.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
        }
        // Home with no loadable parent, and every other item, falls through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
