/*
 * Shows the playlist screens' titles in a plain list and starts the screen at the tapped position
 * by class name. The two arrays below are parallel: entry i of TITLES labels the activity named by
 * entry i of SCREENS.
 */
package com.WelbeRa.AllSongs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the six playlist screens by title and opens the one tapped.
 */
public class LauncherActivity extends ListActivity {

    /**
     * Simple class names of activities in the app's package; their order must match TITLES.
     */
    static final String[] SCREENS = {"Audio528193", "Audio528203", "Audio528204", "Audio528206", "Audio529798", "Audio530186"};
    private static final int[] TITLES = {R.string.Audio528193_activity_title, R.string.Audio528203_activity_title,
            R.string.Audio528204_activity_title, R.string.Audio528206_activity_title,
            R.string.Audio529798_activity_title, R.string.Audio530186_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // The string resources are resolved here because the adapter needs plain strings.
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The class is named as package plus "." plus the entry, so every SCREENS entry must be an
        // activity declared in this package; otherwise startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
