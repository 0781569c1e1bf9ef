/*
 * Checks three parts of the app's framework under Robolectric: the formatter that turns
 * milliseconds into clock text, the per-row context menu that PlaylistAdapter builds from the
 * cache state registered with AudioCacheService, and SetRingtoneService copying an asset into the
 * public alarms folder and making it the default alarm. The menu test registers its own
 * AudioCacheMap under the cache file name, and tearDown clears that registration so the static map
 * does not carry into later tests. The ringtone test plugs MediaProvider in under the "media"
 * authority, so the service's insert returns a row the test can check.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    @After
    public void tearDown() {
        // Registers null under the same name the menu test used, so a map set by one test is never
        // seen by the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void timeFormatShowsMinutesThenHours() {
        // Anything under a second is truncated, not rounded, so 999 ms shows as 0:00.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        // 3,599,999 ms is 59 min 59.999 s, the last value without an hour field; one more
        // millisecond adds it.
        assertEquals("59:59", TimeFormat.format(3_599_999));
        assertEquals("1:00:00", TimeFormat.format(3_600_000));
        // 36,125,000 ms is 10 h (36,000,000) plus 2 min (120,000) plus 5 s (5,000); once hours
        // show, minutes and seconds stay two digits.
        assertEquals("10:02:05", TimeFormat.format(36_125_000));
    }

    @Test
    public void rowContextMenuOffersTheCacheJobsOfItsState() {
        // Nine rows: row 0 with no cache state, rows 1 to 7 with one state each below, and a final
        // live row.
        final String[] uris = new String[9];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "http://localhost:8080/t" + i + ".mp3";
        }
        // Row 8 is the only live entry, and its menu offers only group 14 whatever the cache
        // holds.
        final String[] types = {"remote", "remote", "remote", "remote", "remote", "remote", "remote", "remote", "live"};
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same uris array serves as files, titles and descriptions, so only the type differs
        // per row.
        final Playlist playlist = new Playlist.Builder(activity).addTracks(uris, uris, uris, types).build();

        // Rows 3 and 4 also set the flag, and rows 4 and 6 a progress of 1200, so the menu sees
        // each combination asserted below.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setState(uris[1], CacheItem.CacheState.QUEUED);
        map.setState(uris[2], CacheItem.CacheState.DOWNLOADING);
        map.setState(uris[3], CacheItem.CacheState.DOWNLOADED);
        map.setFlag(uris[3], true);
        map.setState(uris[4], CacheItem.CacheState.PLAYING);
        map.setFlag(uris[4], true);
        map.setProgress(uris[4], 1200);
        map.setState(uris[5], CacheItem.CacheState.STREAMING);
        map.setState(uris[6], CacheItem.CacheState.PAUSED);
        map.setProgress(uris[6], 1200);
        map.setState(uris[7], CacheItem.CacheState.STOPPED);
        // The adapter reads cache state through the map registered under this name, so it must be
        // registered before the rows are bound.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);

        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, position -> { }, (menu, position) -> { },
                playlist, R.layout.audio_list_row_audio528193));
        activity.setContentView(recycler);
        // Running the main looper lets the RecyclerView lay out and bind its rows; without it,
        // findViewHolderForAdapterPosition in groupsOfRow would find no holder.
        ShadowLooper.idleMainLooper();

        // Each list gives the group ids in menu order. Row 0 (no state) and row 7 (STOPPED) get
        // the same list, and QUEUED and DOWNLOADING both give 13 and 14.
        assertEquals(Arrays.asList(11, 12, 14), groupsOfRow(recycler, activity, 0));
        assertEquals(Arrays.asList(13, 14), groupsOfRow(recycler, activity, 1));
        assertEquals(Arrays.asList(13, 14), groupsOfRow(recycler, activity, 2));
        assertEquals(Arrays.asList(14, 19), groupsOfRow(recycler, activity, 3));
        assertEquals(Arrays.asList(16, 17, 18, 19), groupsOfRow(recycler, activity, 4));
        assertEquals(Arrays.asList(11, 12, 16, 17), groupsOfRow(recycler, activity, 5));
        assertEquals(Arrays.asList(11, 12, 15, 17, 18), groupsOfRow(recycler, activity, 6));
        assertEquals(Arrays.asList(11, 12, 14), groupsOfRow(recycler, activity, 7));
        assertEquals(Arrays.asList(14), groupsOfRow(recycler, activity, 8));
    }

    /**
     * Builds the row's context menu the way a long press would and collects each item's group id;
     * every item must carry the row's adapter position as its item id.
     */
    private static List<Integer> groupsOfRow(RecyclerView recycler, Context context, int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(context);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(row, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** MediaStore stand-in: every insert gets row 1, every row is an MP3. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheAlarmSound() {
        // Routes the "media" authority, which MediaStore URIs use, to MediaProvider, so the
        // service's insert returns row 1 for the check below.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        final Context context = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> replies = new ArrayList<>();
        // The service answers with a local broadcast in the default category; the receiver records
        // each action, so the test can check that exactly one RINGTONE_SET arrives.
        final IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        final Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("morning.mp3", "Morning", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the job on the test thread, and idling the main looper afterwards
        // delivers the local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();

        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // Id 1 is the row MediaProvider returns from every insert, so this proves that the default
        // alarm now points at the inserted entry.
        assertEquals(1, ContentUris.parseId(uri));
        // The asset named in the AudioItem, read from the "audio" folder given as an extra, is
        // copied under the same name into the public alarms directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "morning.mp3").length() > 0);
        assertEquals(Arrays.asList("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET"), replies);
    }
}
