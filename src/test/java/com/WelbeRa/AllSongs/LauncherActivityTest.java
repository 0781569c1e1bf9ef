/*
 * Starts LauncherActivity and checks that its list shows the six player screens in order, each
 * labelled with the string resource named after the screen plus "_activity_title", and that
 * tapping a row starts that screen's activity.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheSixScreensAndOpensTheOneTapped() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(6, list.getCount());
        String[] titles = {"Audio528193", "Audio528203", "Audio528204", "Audio528206", "Audio529798", "Audio530186"};
        for (int i = 0; i < titles.length; i++) {
            // Looks each label up by resource name, because the titles array holds screen names
            // rather than resource ids.
            int id = activity.getResources().getIdentifier(titles[i] + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(id), list.getItemAtPosition(i));
        }
        assertEquals(activity.getString(R.string.Audio528206_activity_title),
                ((TextView) list.getChildAt(3)).getText().toString());

        // Position 3 is Audio528206 in the titles order, so the started component must be that
        // class.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.WelbeRa.AllSongs.Audio528206", started.getComponent().getClassName());
    }
}
