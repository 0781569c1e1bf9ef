/*
 * Binds a Playlist, which may be null and then gives no rows, to RecyclerView rows that show each
 * track's title and a play or pause icon on the current track. The screen swaps lists with
 * setPlaylist. RowHolder sends taps to the click listener with the adapter position. When a menu
 * listener was given, a long press lets it fill the context menu first, and addCacheItems then
 * appends the actions that row's cache entry allows.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: each shows the track title and marks the track being played. A tap
 * goes to the ItemClickListener; with a ContextMenuListener, a long press opens a context menu that
 * it fills, followed by the download and playback jobs (groups 11-19, item id = row) that the row's
 * cache state allows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row. Until the next layout, getAdapterPosition of the existing rows
        // returns NO_POSITION (-1).
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
        final AudioService.PlaybackState state = playlist.playbackState;
        // Only the current index shows an icon, and only while playback is not Stopped: Paused
        // gives ic_media_pause and any other state ic_media_play. With index 2 Paused, only row 2
        // shows the pause icon.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            holder.stateView.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a row that once showed the icon must hide it here;
            // INVISIBLE keeps the icon's space in the layout.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the cache jobs for a row, from its entry in the current cache map (none yet: nothing
     * cached). The screens handle each group in onContextItemSelected.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Entries are keyed by the item's uri.
        final CacheItem cached = cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
        final CacheItem.CacheState state = cached.state;
        // QUEUED and DOWNLOADING count as loading, PLAYING and STREAMING as playing; every other
        // state, PAUSED included, is neither.
        final boolean loading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        final boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;

        // The download offers need a downloadable, non-live item that is neither downloaded nor
        // already loading, so a queued item gets Cancel download instead.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached.downloaded && !loading) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (loading) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Unless the item is playing, exactly one of Resume and Play is added: PAUSED gives
        // Resume, any other state Play. A PLAYING item gets Pause and Stop, a PAUSED one Resume
        // and Stop.
        if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playing || state == CacheItem.CacheState.PAUSED) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (cached.progress > 0) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_clear_progress);
        }
        if (cached.downloaded) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final ImageView stateView;

        RowHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_title);
            stateView = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            // A screen with no ContextMenuListener has no row menu.
            if (menuListener != null)
                view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // This is NO_POSITION (-1) between setPlaylist and the next layout, and it is passed
            // on as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // The listener's items go in first, so the cache items follow them in the menu.
            menuListener.onCreateItemContextMenu(menu, position);
            addCacheItems(menu, position);
        }
    }
}
