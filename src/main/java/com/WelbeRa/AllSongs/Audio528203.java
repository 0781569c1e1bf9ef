/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping list rows, transport buttons, seek bar and time labels in step with the
 * service through local broadcasts. A second bound AudioCacheService keeps download records, and
 * AudioCacheSyncTask reconciles them with files on disk and with the track the service is playing.
 * The playlist is built either straight from resource arrays or by Audio528203_PlaylistManager,
 * which loads, expands and saves it as a JSON file and answers through PlaylistManagerReceiver.
 * Shuffle and repeat modes persist in shared preferences. The per-track context menu routes group
 * ids to sharing, a track info dialog, downloads, and setting a ringtone, notification or alarm
 * sound behind a write-settings step and a storage permission step.
 */
package com.WelbeRa.AllSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so a row tap arrives in onItemClick, a long press builds its menu in
 * onCreateItemContextMenu, and the chosen entry is handled by onContextItemSelected.
 */
public class Audio528203 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Used as the builder key both when onCreate builds the list from resources and when
	 * expandPlaylist registers a list with the manager, so both routes carry the same key.
	 */
	private static final String PLAYLIST_ID = "Audio528203/playlist_968728_739462_528203";
	/**
	 * Names the preferences file that holds the shuffle and repeat modes; the list scroll position
	 * and player state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.WelbeRa.AllSongs.AudioActivity";

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeColors, and it is later passed to
	 * ThemeColors.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * Set only when onToolbarSwatchReady gets a background colour other than -1.
	 */
	private int toolbarColor;

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Extra keys for intents sent to AudioService: TRACK_INDEX names the list index to play, and
	 * PLAYER_TYPE is always sent as 0 from this class.
	 */
	private static final String TRACK_INDEX = "com.WelbeRa.AllSongs.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.WelbeRa.AllSongs.extra.PLAYER_TYPE";

	/**
	 * Codes 1 to 3 double as runtime permission request codes and as the pendingRequestCode
	 * values, and each one selects the RingtoneManager type that setAsSound gets.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Both are -1 while no sound-setting request is in progress; they are set by
	 * saveSoundWithPermission or requestWriteSettingsPermission and reset to -1 when the request
	 * completes, is denied or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Bundle key for the showingTrackInfo flag, written in onSaveInstanceState and read in
	 * onCreate.
	 */
	public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast.
	 */
	private Toast toast = null;
	private int initialRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1; it is played once both service
	 * and playlist are ready and then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * ARGB white with alpha 0xdf (223 of 255) until applyToolbarTheme replaces both; the active
	 * colour tints transport buttons and labels, the inactive one tints shuffle and repeat when
	 * they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates its context menu entry in onCreateItemContextMenu and its handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blinker tick; it starts false, so the first tick hides the time and the
	 * second shows it again.
	 */
	private boolean blinkVisible = false;

	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText, so until then ticks
			// change nothing, not even blinkVisible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looked up again by updatePlayerUi and nulled in onStop, so after a restart it refers to the
	 * current view.
	 */
	private SeekBar seekBar;
	/**
	 * Both labels are found lazily by their setters the first time text is set.
	 */
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Taken from the binder on connection and cleared in onDestroy; most callers check it for null
	 * because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;

	/**
	 * Can be replaced by the service's instance on connection or by the manager's copy when a load
	 * or expansion finishes, so other code should not keep a reference across those events.
	 */
	private Playlist playlist;

	private CacheListener cacheObserver;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * by showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last text passed to setTrackTitle; saved across configuration changes and compared with the
	 * no_track string to decide whether a real title is on show.
	 */
	private String statusText;

	/**
	 * On connection the service is taken from the binder, the controls are refreshed, the pause
	 * blink is started if this list is paused, then the service's matching playlist is adopted or
	 * the service is given this one, and finally any pending autoplay runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist swap below, so the controls reflect what the service held
			// at connect time.
			updatePlayerUi();
			if (audioService != null) {
				if (isServicePlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Start blinking the current time
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {

					// The service is still bound to a playlist, it just might
					// not be the *same* playlist instance.
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one is given this activity's list; a
					// non-empty service list that isSamePlaylist rejects is left alone, and so is
					// this activity's copy.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {

							// Prefer to use the service's instance
							playlist = servicePlaylist;

							// Ensure we reset to the beginning of the list
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);

							// Refresh the GUI
							PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);

						// Ensure we reset to the beginning of the list
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					}

					// A notification index takes priority over the generic flag: AutoPlayTrack 4
					// plays index 4 and clears both, while with no index but autoPlayPending set,
					// track 0 plays.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1; // No further autoplaying
						autoPlayPending = false; // All done
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false; // All done
					}
				}
			}

			// The indicators are redrawn from the stored preferences, not from the adopted
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else
				if ("com.WelbeRa.AllSongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	} // End class SetRingtoneReceiver

	/**
	 * Builds share text for one track: the title, then any album, artist and year joined by commas
	 * in parentheses, then the URI when the item has a link, all formatted into the listening_to
	 * string. For example title Song, album A, empty artist and year 1999 give Song (A, 1999).
	 * With no title the URI alone is used, and a null item or one with neither title nor URI
	 * formats an empty description.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";

		if (audioItem != null) {
			String nowPlayingText = audioItem.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean haveAlbum = album != null
						&& album.length() > 0;
				boolean haveArtist = artist != null
						&& artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";

					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist) {
							nowPlayingText += ", " + artist;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveArtist) {
						nowPlayingText += artist;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						// haveYear must be true
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// Appended after the parenthesised part with a single space, so Song (A) with a
				// link becomes Song (A) followed by the URI.
				if (audioItem.hasLink()) {
					// Insert separator if previous stuff exists
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}

				description = nowPlayingText;
			} else {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		description = getString(R.string.listening_to, description);

		return description;
	} // End of describeTrack()

	/**
	 * Maps a RingtoneManager type to its user-facing label for toasts; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getSoundTypeLabel(int soundType) {
		int typeStringId = 0;

		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			typeStringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeStringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeStringId);
	}

	/**
	 * The request code and track index are parked in fields so the permission callbacks can
	 * finish the request.
	 */
	private void saveSoundWithPermission(int requestCode, int trackIndex) {
		// Second step of the sound-setting flow, reached after write-settings access is confirmed:
		// it asks for WRITE_EXTERNAL_STORAGE at runtime, shows an explanation first when the
		// platform says one is due, and calls setAsSound straight away when the permission is
		// already held. The request code becomes the permission request code so
		// onRequestPermissionsResult can choose the sound type.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio528203.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String requestString = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListenerYesNo = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the parked field rather than the parameter because the dialog
							// answer arrives later; the system result then goes to
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio528203.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(requestString, onClickListenerYesNo, onCancelListener);
			} else { // No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The request finishes synchronously on this path, so the parked values are cleared at
			// once.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	} // End of saveSoundWithPermission()

	private void showConfirmDialog(String requestString,
			DialogInterface.OnClickListener onClickListenerYesNo,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener that switches on the button id; dismissing with back or
		// an outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestString)
				.setPositiveButton(android.R.string.ok, onClickListenerYesNo).setNegativeButton(android.R.string.cancel, onClickListenerYesNo)
				.setOnCancelListener(onCancelListener).create().show();
	}

	// True if the cache service has a file for the given cache path on disk
	boolean cacheFileExists(String path) {
		// A missing cache service, a null path or an empty path all give false before the
		// filesystem is consulted; the cache service turns the stored name into the full path.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Runs in the background after the cache service connects and walks every playlist entry the
	 * cache knows as downloaded, correcting its record: a flag whose file is gone is cleared, a
	 * DOWNLOADED state becomes the flag or drops to NONE depending on the file, queued downloads
	 * are restarted, and playing, streaming, paused or stopped states are set to match the
	 * service. It returns whether anything changed so onPostExecute redraws the list only then.
	 */
	class AudioCacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background pass reads the activity's fields
		 * through it directly.
		 */
		Audio528203 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			boolean updated = false;

			// With no playlist or no cache service nothing is checked and the result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {

				// When isEnabled() returns false, fileExists is always false below, so every
				// downloaded entry is treated as missing and its flag is cleared.
				boolean cacheAllowed = NetworkChecker.isEnabled();
				boolean autoDownload = NetworkChecker.isAutoDownload();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem;

					// For another playlist entries are compared with AudioItem.empty(), and the
					// later state update is skipped anyway because it also requires
					// isCurrentPlaylist.
					if (isCurrentPlaylist) { // Get the currently playing track,
												// if any
						audioItem = activity.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}

					int length = activity.playlist.size();
					// Checking isCancelled on each pass lets the cancel(true) in onStop end the
					// walk early.
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null) {
							String key = entry.uri;

							// See if this item is the one playing, if any
							boolean isCurrentAudio = entry.isSameAs(audioItem);

							if (activity.audioCacheService.isDownloaded(key)) {
								boolean fileExists = false;

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								// Two records can disagree, the downloaded flag and the DOWNLOADED
								// state: a set flag with no file behind it is cleared, while a
								// DOWNLOADED state without the flag becomes the flag when the file
								// exists or NONE when it does not, and both count as an update.
								if (cacheItem.downloaded) { // Downloaded
									fileExists = cacheAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(
												key, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = cacheAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(
												key, true);
									} else {
										activity.audioCacheService
												.setItemStatus(key,
														CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								// A QUEUED entry restarts its download only when auto-download is
								// on and the item is a downloadable, non-live file; a PLAYING or
								// STREAMING entry that is not the service's current track is set
								// to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (entry.isDownloadable() && !entry.type.isLiveStream()) {
										// Restart downloads for items that were
										// just added/restored.
										activity.audioCacheService
												.downloadQueued(entry.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentAudio)) {
									activity.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Applies to every entry, not only cached ones, so the current track's
							// row shows STREAMING, PLAYING or PAUSED; a service in neither playing
							// nor paused state leaves it unchanged.
							if (isCurrentPlaylist && isCurrentAudio) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(key,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(key,
														CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					} // End of loop through playlist
				} else { // No audioService
					// Without the service only the flag and state are reconciled, and unchanged
					// entries continue before updated is set, so a pass with nothing to change
					// returns false.
					int length = activity.playlist.size();

					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null) {
							String key = entry.uri;

							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								if (cacheItem.downloaded) { // Downloaded
									boolean fileExists = cacheAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(
												key, false);
									} else {
										// No need to update
										continue;
									}
								} else {
									if (!(cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
										// No need to update
										continue;
									}

									boolean fileExists = cacheAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(
												key, true);
									} else {
										activity.audioCacheService
												.setItemStatus(key,
														CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					} // End of loop through list
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean wasUpdated = (Boolean) result;
			// Skipped after cancellation, so a task cancelled in onStop does not redraw a list
			// that is being torn down.
			if (!isCancelled() && wasUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} // End of AudioCacheSyncTask::onPostExecute()

	} // End of class AudioCacheSyncTask

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // End of class AudioCacheServiceReceiver

	protected RecyclerView recyclerView;
	/**
	 * Also read by savePlaybackState to find the first fully visible row and by
	 * refreshPlaylistView to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	// Key used for saving the list position.
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Asks the playlist manager service to read Audio528203_playlist.json, passing how old a saved
	 * copy may be in milliseconds; results come back through the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver listens for. Callers pass
	 * 86400000, which is 24 hours, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		// Start the playlist load
		Intent serviceIntent = new Intent(
				"com.WelbeRa.AllSongs.Audio528203.PlaylistManager.action.LOAD", null, this,
				Audio528203_PlaylistManager.class);
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME",
				"Audio528203_playlist.json");
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(serviceIntent);
	}

	// Hands the new playlist to the service, keeping the current track in step
	// with the track actually playing.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. A service list that
		// isSamePlaylist rejects returns early before the service is touched, while a null service
		// list skips the index matching and the new list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			// The service is still bound to a playlist, it just
			// might not be the *same* playlist instance.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();

				// Check if the service playlist already matches the
				// incoming playlist exactly.
				if (!servicePlaylist.isSameObject(playlist)) {
					// Only sync up a playlist that is roughly equivalent
					// to the service playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Example: the service list's current index is 2 but the service is playing
					// the item found at index 5 of the new list, so the check fails, the item is
					// located by indexOf (or by its URI when the lookup gives -1), and the new
					// list's current index becomes 5.
					int location = servicePlaylist.getCurrentIndex();

					if (location == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(location),
									audioService.getCurrentItem())) {
						// Current selected track doesn't
						// match audio track. Audio track wins.
						AudioItem selection = audioService.getCurrentItem();

						if (selection != null) {
							location = newPlaylist.indexOf(selection);
							if (location == -1) {
								// Couldn't find by ID,
								// try the URI
								location = newPlaylist.indexOf(selection.uri);
							}
						} else {
							// Not playing, no auto select
							location = -1;
						}
					}

					// Only an index that isValidIndex accepts is applied; otherwise the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(location)) {
						newPlaylist.setCurrentIndex(location);
					}
				}

				// Copies the service's playback state so the new list reports the same state as
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);

			// Ensure we reset to the beginning of the list
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the manager's broadcasts: a loaded or expanded playlist replaces the activity's
	 * copy, takes the stored shuffle and repeat modes, is synced with the service and shown; a
	 * missing saved playlist starts an expansion; an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed from the old playlist before it is replaced below, so the service is
				// updated only if it already held this list or had none.
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Read before the swap and stamped onto the new list, so the stored preferences
				// win over any modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio528203_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {

					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service *always* has the most up-to-date playlist.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					// Ensure we are in sync with the shuffle/repeat settings
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Cache it to disk
					savePlaylist();

					if (isCurrentPlaylist) {
						// Update the service if the current played playlist has
						// been loaded.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Unlike the expansion path, a load also refreshes the controls and restarts
					// the pause blink when the service holds this list paused.
					updatePlayerUi();
					if (audioService != null
							&& isServicePlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Start blinking the current time
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				} // End of playlist != null
			} // End of PLAYLIST_LOADED
			else if ("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No playlist found, kick off the expansion and then save it
				expandPlaylist();
			} else
				if ("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is started here, since
				// expandPlaylist asked the manager to save after expanding, and the refresh
				// spinner is stopped whether or not a playlist arrived.
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio528203_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {

					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service *always* has the most up-to-date playlist.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					// Ensure we are in sync with the shuffle/repeat settings
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist) {
						// Update the service if the current played playlist has
						// been loaded.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				} // End of playlist != null

				stopRefreshAnimation();
			} // End of PLAYLIST_EXPANDED
			else if ("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} // End of PLAYLIST_SAVED
			else if ("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; PlaylistLoadStatus.valueOf throws
				// IllegalArgumentException for any other string, and a missing extra skips the
				// switch entirely.
				String statusCodeValue = intent
						.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS");
				PlaylistLoadStatus statusCode = null;

				if (statusCodeValue != null) {
					statusCode = PlaylistLoadStatus
							.valueOf(statusCodeValue);

					switch (statusCode) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						// Just ignore it
						break;
					case ERROR_EXPANDING:
						// Shut off the refresh animation
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			} // End of ERROR
		}
	} // End of PlaylistManagerReceiver

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connection the cache service is pointed at its data file, asked to load this activity's
	 * cache file, and a new sync task is started to reconcile its records; onStop cancels that
	 * task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrent("audio_cache.dat");

			audioCacheService
					.requestLoad("Audio528203_cache.dat");

			cacheSyncTask = new AudioCacheSyncTask();
			cacheSyncTask.activity = Audio528203.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Track whose info is being fetched: set before showDialog(PROGRESS_DIALOG), read by
	 * onPrepareDialog to start the fetch, kept across configuration changes through the bundle,
	 * and cleared once showTrackInfo runs or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Metadata task in flight; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	MetadataTask currentTask;

	/**
	 * URI of the last live stream whose fetch gave no ShoutcastInfo; a second request for that
	 * same URI skips the fetch and opens the dialog without stream data.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling it, and
	 * saved across configuration changes.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for each section of the track info dialog; a null or empty value hides that section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * With lastBadHtml holding a stream URI, asking again for that URI gives false, any other
	 * non-null string gives true, and null gives false.
	 */
	private boolean isNewHtml(String currentHtml) {
		// Return true if the input is not null AND it is not the same as
		// lastBadHtml
		return (currentHtml != null && !currentHtml
				.equals(lastBadHtml));
	}

	/**
	 * Receives fetched metadata, possibly from a task callback, and posts the work to handler so
	 * dialogs and views change on the handler's thread. It closes the progress dialog, builds the
	 * title and a Shoutcast status block for streams, blanks artist, album and year so those
	 * sections hide, and opens the track info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final ShoutcastInfo shoutcastInfo) {
		// Cleared first, so a late cancel of the progress dialog finds no task to cancel and does
		// nothing.
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(PROGRESS_DIALOG);

					String shoutcastText = "";
					// ShoutcastInfo.empty() marks missing data, so both null and that value show
					// only the title; the comparison is by reference.
					if (shoutcastInfo != null
							&& shoutcastInfo != ShoutcastInfo.empty()) {
						String nl = System
								.getProperty("line.separator");

						String metadataText = shoutcastInfo.getStreamTitle();
						// getStreamTitle() must not return null here. An empty value shows the title
						// alone.
						if (metadataText.length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl
									+ shoutcastInfo.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status picks the online label; the following lines are
						// formatted resource strings joined by the system line separator.
						shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastText += nl;

						shoutcastText += getString(
								R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						shoutcastText += nl;
						shoutcastText += getString(
								R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners);
						shoutcastText += nl;
						shoutcastText += getString(
								R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners);
						shoutcastText += nl;
						shoutcastText += getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(audioItem.uri);
				}
			});
		}
	} // End of showTrackInfo()

	private AudioCacheSyncTask cacheSyncTask;

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Sets activeColor from the given colour, or from the toolbar theme when given -1 (keeping the
	 * old value if the theme is missing), derives inactiveColor from the theme, and tints the
	 * controls: play, pause, previous, next, the title and both time labels in the active colour,
	 * shuffle and repeat in the inactive one.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) { // -1 means take the color from the toolbar theme
			int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, theme));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		// Calculate the correct inactive color for the media transport
		inactiveColor = activeColor;
		int style = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, style),
					activeColor);
		}

		ImageView imageView;

		imageView = (ImageView) this .findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this .findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this .findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) this .findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) this .findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this .findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this .findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this .findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this .findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL resets the shuffle icon and
	 * tints it inactive; any other mode resets the icon with its own inactive tint and skips the
	 * shared tint call.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator;
		int newColor = 0;
		boolean doFilter = true;

		shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				newColor = activeColor;
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				newColor = inactiveColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				doFilter = false;
				break;
			}
			if (doFilter) {
				shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, every other mode the plain repeat icon; ONE_TRACK and
	 * ALL_TRACKS end up tinted active by the shared call, OFF inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator;
		int newColor = 0;
		boolean doFilter = true;

		repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				newColor = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				newColor = activeColor;
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				newColor = inactiveColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				doFilter = false;
				break;
			}
			if (doFilter) {
				repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
			}
		}
	} // End of Audio528203::updateRepeatIndicator()

	/**
	 * Applies the mode to both the activity's list and the service's list, shuffling the activity
	 * list whenever SHUFFLE is chosen, then redraws the indicator, stores the enum name so
	 * getShuffleMode returns it next time, and shows the toast when text is given; commit writes
	 * the preference synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			// The service list is shuffled again only if it has no activity list to match, or if
			// hasSameOrder reports a different order.
			if (newMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist
							.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(shuffleModeKey, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	} // End of Audio528203::setShuffleMode()

	/**
	 * Pushes the mode to the service and then to the activity's list, redraws the indicator and
	 * stores the enum name; the stored name must remain a RepeatMode constant or valueOf throws on
	 * the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(repeatModeKey, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	} // End of Audio528203::setRepeatMode()

	/**
	 * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps the refresh
	 * entry.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Marks a spin that was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item is found. Saved across configuration changes.
	 */
	private boolean refreshSpinning;

	/**
	 * Checks the submenu entry matching the stored modes: shuffle off for SEQUENTIAL and on for
	 * anything else, repeat single or all for those modes and off for OFF or any other value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Handle initial state of shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemToCheck = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Handle initial state of repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemToCheck = R.id.repeat_mode_off;

				switch (mode) {
				case ONE_TRACK:
					itemToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemToCheck = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem item = subMenu.findItem(itemToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	} // End of onPrepareOptionsMenu()

	private boolean stoppedByRetain;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		stoppedByRetain = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves track info state, the spinner and expandability flags and the title text; each key
	 * must match the one read back in onCreate, LastBad7Html included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The offset is read from the live dialog view; when the dialog is not showing the key is
		// omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Managed dialog ids for showDialog and onCreateDialog; any other id goes to the superclass.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;
	protected static final int PROGRESS_DIALOG = 3;

	/**
	 * Each dialog is built here once, while its contents are filled in onPrepareDialog every time
	 * it is shown; removeDialog forces a rebuild on the next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress;

		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			DialogInterface.OnClickListener onDismissListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onDismissListener).setOnCancelListener(onCancelListener).create();
			break;

		case PROGRESS_DIALOG:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			// Cancelling the progress dialog aborts the fetch and removes the dialog so the next
			// request rebuilds it; if the fetch already finished, currentTask is null and nothing
			// else happens.
			DialogInterface.OnCancelListener onCancelTrackInfo = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Check if the task is still running
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			};
			progress.setOnCancelListener(onCancelTrackInfo);

			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For TRACK_INFO_DIALOG the sections are filled from the saved strings; for PROGRESS_DIALOG
	 * the fetch for pendingItem is started, with a stream, asset or HTTP task chosen by the item's
	 * type and source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text of each section are shown or hidden together; the same
				// pattern repeats for album, year, Shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the text is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == PROGRESS_DIALOG) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Streams fetch Shoutcast data, but a URI whose last fetch failed goes straight to
				// the dialog with empty stream info, showing just its title.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamMetadataTask.DownloadListener callback = new StreamMetadataTask.DownloadListener() {
							@Override
							public void onResult(ShoutcastInfo result) {
								// instanceof is false for null, so a failed fetch records the URI
								// in lastBadHtml and still opens the dialog.
								if (result instanceof ShoutcastInfo) {
									showTrackInfo(audioItem, result);
								} else {
									lastBadHtml = audioItem.uri;
									showTrackInfo(audioItem, ShoutcastInfo.empty());
								}
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(callback);
						currentTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}

				pendingItem = audioItem;
				TrackInfoListener callback = new AudioTrackInfoCallback(this, audioItem);
				// Asset tracks are opened from the app's assets under the playlist folder when one
				// is set: folder music and file a.mp3 give music/a.mp3, while a null or empty
				// folder uses the file name alone.
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					currentTask = task;
					try {
						String fileName = audioItem.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the task is dropped and a fallback
						// runnable is posted for the item instead.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new AudioTrackInfoFallback(this, audioItem));
						}
						return;
					}
				}
				// Any other item is read over HTTP from its URI.
				HttpMetadataTask task = new HttpMetadataTask(callback);
				currentTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}
			// With no pending item an error toast is posted instead of a fetch.
			if (handler != null) {
				handler.post(new AudioTrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers, each guarded so
	 * repeated starts do not register twice; onStop undoes all of this. The controls are refreshed
	 * at the end, so they show a reset state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter;

		// Re-read on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.WelbeRa.AllSongs.audio.action.START",
                null, this, AudioService.class);
			// Player type 0 is sent in every start and play intent from this activity.
			serviceIntent.putExtra(PLAYER_TYPE, 0);
			bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
		}
		// Answered by cacheConnection, which loads the cache file and starts the sync task.
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			// Register for events from the AudioService
			filter = new IntentFilter("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED");
			filter.addAction("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.WelbeRa.AllSongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
			}
		}

		if (ringtoneReceiver == null) {

			filter = new IntentFilter(
					"com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.WelbeRa.AllSongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
			}
		}

		if (playlistReceiver == null) {

			filter = new IntentFilter(
					"com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Completes a parked sound request once the storage permission is answered, using
	 * pendingTrackIndex because the result carries no track; a denial or an empty result does
	 * nothing, and every outcome clears the parked values.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case REQUEST_PERMISSION_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_PERMISSION_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_PERMISSION_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} // End of switch(requestCode)

		// Reset the pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	} // End of onRequestPermissionsResult

	/**
	 * Back from the system write-settings screen: if writing is now allowed and a request is
	 * parked, it continues to the storage permission step; otherwise the parked request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else { // Cancel the request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share entry is pinned to the toolbar with its icon or removed; the refresh entry is kept
	 * only when needRefreshAction is set, and a spin requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	} // End of onCreateOptionsMenu()

	/**
	 * Shuffle entries report not handled so the superclass sees them too; repeat entries need a
	 * playlist. Refresh stores the list position and re-expands the playlist. Share uses the
	 * service's now-playing text plus the link, or describes the list's current track when the
	 * service has none, and falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId;
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String shuffleMessage = null;
		String repeatMessage = null;

		itemId = item.getItemId();

		switch (itemId) {
		case R.id.shuffle_mode_on:
			handled = false; // Default to NOT handled.
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, shuffleMessage);
			break;
		case R.id.shuffle_mode_off:
			handled = false; // Default to NOT handled.
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, shuffleMessage);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, repeatMessage);
			} else {
				handled = false; // No playlist, can't repeat
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, repeatMessage);
			} else {
				handled = false; // No playlist, can't repeat
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, repeatMessage);
			} else {
				handled = false; // No playlist, can't repeat
			}
			break;
		case R.id.refresh:
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String nowPlayingText = "";
			AudioItem audioItem;
			String title;

			if (audioService != null
					&& audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				// The no_track label is not treated as a title, so sharing then carries only the
				// link, if any.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							title);
				}
				audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasLink()) {
						// Insert separator if previous stuff exists
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = describeTrack(playlist.getCurrentItem());
				}
			}

			if (nowPlayingText.length() == 0) {
				String appName = ThemeColors.getAppName(this, accentColor);
				nowPlayingText = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
		default:
			handled = false;
			break;
		} // End of switch

		// Unhandled items, the shuffle ones included, also go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Context menu items carry the list position as item id and the action as group id, as set in
	 * onCreateItemContextMenu; an item id of -1 is not one of these. Track info, sound setting and
	 * sharing are handled in the outer switch, track actions in the inner one, and any unknown
	 * group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		AudioItem audioItem;

		int itemIndex = item.getItemId();
		int groupId = item.getGroupId();

		if (itemIndex != -1) {
			if (groupId == TRACK_INFO) {
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						pendingItem = audioItem; // Used while waiting for show
						// Show the progress dialog to let the user know we're busy
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			}

			// Do option specific stuff
			switch (groupId) {
			case RINGTONE:
				if (ringtoneEnabled ) {
					// Write-settings access is checked first; if it is missing, the request is
					// parked and the system screen is offered, continuing in onActivityResult.
					if (canWriteSettings()) {
						saveSoundWithPermission(REQUEST_PERMISSION_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemIndex);
					}
				}
				break;
			case NOTIFICATION:
				if (notificationEnabled ) {
					if (canWriteSettings()) {
						saveSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemIndex);
					}
				}
				break;
			case ALARM:
				if (alarmEnabled ) {
					if (canWriteSettings()) {
						saveSoundWithPermission(REQUEST_PERMISSION_ALARM, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemIndex);
					}
				}
				break;
			case SHARE:
				if (shareEnabled ) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							String shareText = describeTrack(selectedItem);
							if (shareText.length() == 0) {
								String appName = ThemeColors.getAppName(this, accentColor);
								shareText = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else { // playlist == null
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				} // End of shareEnabled
				break;
			default: // Includes the track options
				boolean isItemClick = false;

				switch (groupId) {
				// Builds a PLAY intent carrying the index, playlist id, manager action prefix,
				// title and a pending intent that reloads the playlist, wraps it in an immutable
				// service PendingIntent, and hands it to the cache service as the download's
				// autoplay intent.
				case DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null
								&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes from IdGenerator keep these PendingIntents apart
							// from earlier ones, since the platform reuses an existing
							// PendingIntent whose request code and intent match.
							int requestId = IdGenerator.next();

							Playlist activePlaylist = playlist;

							String track = audioItem.title;
							Intent playIntent = new Intent("com.WelbeRa.AllSongs.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(TRACK_INDEX, itemIndex);
							playIntent.putExtra(PLAYER_TYPE, 0);
							if (activePlaylist != null) {
								playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_ID",
										activePlaylist.id);
							}
							playIntent.putExtra(
									"com.WelbeRa.AllSongs.extra.PLAYLIST_MANAGER_PREFIX",
									Audio528203_PlaylistManager.getActionPrefix());
							if (track != null && !track.isEmpty()) {
								playIntent.putExtra("com.WelbeRa.AllSongs.extra.TITLE", track);
							}
							Intent loadIntent = Audio528203_PlaylistManager.createLoadIntent(this,
									"Audio528203_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent
									.getService(this, IdGenerator.next(),
											loadIntent,
											PendingIntent.FLAG_IMMUTABLE);
							playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);
							PendingIntent autoplayIntent = PendingIntent
									.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);

							if (autoplayIntent != null) {
								// Without a bound cache service the same request is sent as a
								// DOWNLOAD intent with the autoplay extras.
								if (audioCacheService != null) {
									audioCacheService.download(
                                            audioItem.uri, false, true,
											autoplayIntent);
								} else { // No audioCacheService
									Intent downloadIntent = new Intent(
											"com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI",
                                            audioItem.uri);
									downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							} // End of audio service

							isItemClick = true;
						}
					}
					break;
				case DOWNLOAD:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null
								&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD intent with autoplay off is started.
							if (audioCacheService != null) {
								audioCacheService.downloadQueued(audioItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent(
									"com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				case CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case PLAYLIST_ITEM_PLAY:
				case PLAYLIST_ITEM_RESUME:
					playTrackAt(itemIndex);
					isItemClick = true;
					break;
				case PLAYLIST_ITEM_PAUSE:
					// Pause and stop act only on the row that is the current track of the list the
					// service holds; other rows fall through and the method still returns true.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						serviceIntent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
					break;
				case PLAYLIST_ITEM_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						serviceIntent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
					break;
				case PLAYLIST_ITEM_RESET:
					// For the current track the service seeks to 0 and the stored progress is
					// reset; for any other row only the stored progress is reset, which needs the
					// cache service. The list is redrawn whenever something was reset.
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist
										.getItemKey(itemIndex), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist
									.getItemKey(itemIndex), 0);
							progressReset = true;
						}

						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case DELETE:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
								return true;
							}
							// Send a delete request to the service
							Intent deleteIntent = new Intent(
									"com.WelbeRa.AllSongs.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);	// Not one of ours
				} // End of switch(groupId)

				if (isItemClick) {
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			} // End of switch(groupId)

			return true;
		}

		// Not one of my context menu items
		return super.onContextItemSelected(item);
	}

	/**
	 * When true, track 0 is played once both the service and the playlist are ready, then it is
	 * cleared.
	 */
	boolean autoPlayPending;

	/**
	 * Inflates the transport controls, wires their buttons, sets up the list, restores dialog and
	 * spinner state after a configuration change, and obtains the playlist: loaded through the
	 * manager when the track list is expandable, built from resource arrays otherwise, or left to
	 * a load or expansion already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio528203_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// No transport controls found (inflate failed)
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that content changes do not alter its own size, so it can skip a
		// relayout on each change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			// Restore activity state (configuration change)
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launching intent named no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading or expanding, a new request is made; otherwise
		// the one under way answers through PlaylistManagerReceiver and only the flags and spinner
		// are set here.
		if (!Audio528203_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio528203_track_types, R.array.Audio528203_track_files);

			if (playlistExpandable) {

				// Ensure we update the playlist
				needRefreshAction = true;

				// 86400000 ms is 24 hours, passed as the saved playlist's maximum age.
				long maxAge = 86400000L;

				if (this.showingTrackInfo || showingTrackInfo) {
					// Restoring with track info showing, accept any saved playlist
					maxAge = 0;
				}

				// Start the playlist load
				loadPlaylist(maxAge);
			} else {
				// Build the playlist from the resource arrays
				Playlist.Builder builder = new Playlist.Builder(this);

				builder.key = PLAYLIST_ID;

				Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audio528203_track_files,
						R.array.Audio528203_track_titles,
						R.array.Audio528203_track_descriptions,
						R.array.Audio528203_track_types);
				trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();

				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start these flags are computed here; after a configuration change they
			// were already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio528203_track_types, R.array.Audio528203_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio528203_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		LinearLayout advertisingLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, advertisingLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 takes the text colours from the toolbar theme; onToolbarSwatchReady calls
		// applyToolbarTheme again with its own colours.
		applyToolbarTheme(-1);
	} // End of onCreate()

	/**
	 * Creates the adapter on first call and otherwise gives it the current playlist, scrolls to
	 * the position stored by savePlaybackState, then with a bound service runs any pending
	 * autoplay. Autoplay starts only when the service is stopped or paused on a different list, so
	 * it does not override playback of this list.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// specify an adapter
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio528203);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) { // Notification auto play
				boolean playingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !playingPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) { // Auto play at least one track
				boolean playingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !playingPlaylist)) {
                        playTrackAt(0);
				}
			} else {
				// With nothing to autoplay, autoPlayPending is left as it is.
				return;
			}
			// Reset now that we've done it
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins and an absent key gives OFF; the fallback to the playlist, then
	 * the service, then OFF applies only when no preferences object comes back. A stored name that
	 * is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String stringValue;
			stringValue = settings.getString(repeatModeKey,
                    Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}

		if (repeatMode == null) {
			// Return the mode in use by the current playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else { // No playlist, check service
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	String repeatModeKey = "REPEAT_MODE";

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
	}

	/**
	 * Preference key under which setShuffleMode stores the ShuffleMode name.
	 */
	private String shuffleModeKey = "PLAYLIST_MODE";

	/**
	 * Same order as getRepeatMode: an absent key gives SEQUENTIAL, and a stored name that is not a
	 * ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String stringValue;
			stringValue = settings.getString(shuffleModeKey,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
		}

		// If not set, take whatever is in use by the playlist by default.
		if (shuffleMode == null) {
			// Return the mode in use by the current playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;	// Backstop
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the list position and player state on every pause, so the scroll position survives
	 * leaving and returning.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Ensure the playback state is saved in case user minimizes and comes back
	    savePlaybackState();

		stoppedByRetain = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED re-runs the expansion and SAVED
	 * reloads the file with a 24-hour limit; any other status leaves the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistLoadStatus status;
			status = Audio528203_PlaylistManager
					.getStatus(this);

			if (status == PlaylistLoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistLoadStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private boolean playlistExpandable;

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters the receivers, and drops cached views so they
	 * are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio528203_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Checking serviceBinding as well unbinds a bind still in progress, and clearing both lets
		// the next onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
 			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) { // Unregister for events from the service
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch and stops the blinker so neither calls back into the finished
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		this.audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
	 * stored as 0. The values go into the activity's own preferences, the same file
	 * refreshPlaylistView reads.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex;
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor settingsEditor = settings.edit();
				if (settingsEditor != null) {
					settingsEditor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						settingsEditor.putString("playerState",
								playlist.playbackState.name());
						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					settingsEditor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
	 * intent is started.
	 */
	protected void savePlaylist() {

		Intent serviceIntent = new Intent("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.action.SAVE",
                null, this, Audio528203_PlaylistManager.class);
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME",
				"Audio528203_playlist.json");

		Audio528203_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the save
		startService(serviceIntent);
	}

	/**
	 * Play gives the service this playlist and starts at its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it holds this list; otherwise they
	 * move the list's own current index and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		Intent serviceIntent = null;

		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {

					audioService.setPlaylist(playlist);

					// Ensure we reset to the beginning of the list
					audioService.resumePosition = 0;

					serviceIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					serviceIntent.putExtra(TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex()
							: 0);
					serviceIntent.putExtra(PLAYER_TYPE, 0);
                    startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// Pass the button click to the service if it's running.
				if (isServicePlayingThisPlaylist()) {
					serviceIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else { // Not playing
					// Change to the previous item
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Pass the button click to the service if it's running.
				if (isServicePlayingThisPlaylist()) {
					serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else { // Not playing
					// Change to the next item
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				String notifyText;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					notifyText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, notifyText);
				} else {
					notifyText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, notifyText);
				}
			} else if (viewId == R.id.indicator_repeat) {
				String notifyText;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					notifyText = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, notifyText);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					notifyText = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, notifyText);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					notifyText = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, notifyText);
					break;
				default:
					break;
				}
			}
		} // End of view != null
	} // End of Audio528203::onClick()

	/**
	 * Ignores every broadcast while the service is unbound or holds another list. State changes
	 * update buttons, seek bar, title and blink and then redraw the rows; position changes move
	 * the seek bar and time label; text changes set the title; errors replace the title with the
	 * message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean isCurrentPlaylist = isServicePlayingThisPlaylist();

			if (!isCurrentPlaylist) {
				return;
			}

			if ("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.WelbeRa.AllSongs.extra.STATE");
				AudioService.PlaybackState playbackState;

				intent.getIntExtra(PLAYER_TYPE, 0);

				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				playbackState = AudioService.PlaybackState.valueOf(stateString);

				switch (playbackState) {
				// Preparing shows the pause button and a zero position; Stopped resets the
				// position, shows play, and blanks the title unless it already shows no_track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showLoadingState();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					showLoadingState();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerUi();

					updatePlayPauseButtons(true);
					showLoadingState();
					break;
				// Paused only swaps the buttons and starts blinking, while Playing and Preparing
				// both go through showLoadingState, which stops the blink.
				case Paused:
					updatePlayPauseButtons(false);

					// Start blinking the current time
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int trackPosition;
					trackPosition = intent
							.getIntExtra("com.WelbeRa.AllSongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					String timeText = TimeFormat.format(trackPosition);
					setCurrentTimeText(timeText);
				}
			} else if ("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.WelbeRa.AllSongs.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						AudioService.PlaybackState playerState = audioService
								.getPlaybackState();
						// Text that arrives while stopped is blanked when a title other than
						// no_track is on show, matching the Stopped case above; an empty text
						// becomes no_track.
						if (playerState == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				} else { // No text, blank it
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.WelbeRa.AllSongs.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.WelbeRa.AllSongs.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	} // End of class AudioServiceReceiver

    /**
     * Polls the service position, sets the seek bar and current time, and reposts itself every
     * 1000 ms while the service reports playing; the chain ends when playback stops or the service
     * is gone, and updatePlayerUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int trackPosition = audioService.getPosition();

                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    String timeText = TimeFormat.format(trackPosition);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }; // End of progressUpdater

    /**
	 * Sets the now-playing text in the transport controls.
	 */
	private void setTrackTitle(String nowPlayingText) {
		// Stored even when the view is not found, so onSaveInstanceState still keeps the text.
		statusText = nowPlayingText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Resets the controls when the service is unbound or holds another list. Otherwise it enables
	 * seeking, sets the maximum from the duration, fills the title if none is shown, shows
	 * position and length (-1 shows 0:00), starts progressUpdater when playing, and attaches a
	 * seek listener.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(false);

				seekBar.setProgress(0); // Default
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				showLoadingState();

				// Refresh the GUI if no service active
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int trackPosition = audioService.getPosition();

					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						String timeText = TimeFormat.format(trackPosition);
                        setCurrentTimeText(timeText);
                    } else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int trackLength = audioService.getDuration();
					if (trackLength != -1) {
						setTotalTimeText(TimeFormat.format(trackLength));
					} else {
						setTotalTimeText("0:00");
					}

					boolean isPlaying = audioService.isPlaying();

                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service holds this list, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

	/**
	 * Pause shows and play hides only when playing was passed and the service holds this list;
	 * otherwise play shows and pause hides.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isServicePlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the pause blink and leaves the time visible; it does nothing until the time view has
	 * been looked up.
	 */
	private void showLoadingState() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop(); // Stop it if it's running
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Context menu group ids
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	/**
	 * Groups from 11 up are handled in the inner switch of onContextItemSelected; the lower ones
	 * are handled before it.
	 */
	static final int DOWNLOAD_AND_PLAY = 11;
	static final int DOWNLOAD = 12;
	static final int CANCEL_DOWNLOAD = 13;
	public static final int PLAYLIST_ITEM_PLAY = 14;
	public static final int PLAYLIST_ITEM_RESUME = 15;
	public static final int PLAYLIST_ITEM_PAUSE = 16;
	public static final int PLAYLIST_ITEM_STOP = 17;
	public static final int PLAYLIST_ITEM_RESET = 18;
	static final int DELETE = 19;

	/**
	 * Negative row numbers are ignored; any other row starts playback there.
	 */
	@Override
	public void onItemClick(int itemNumber) {
		if (itemNumber < 0) {
			return;
		} else {
            playTrackAt(itemNumber);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index, a non-live item, and for
	 * ringtones a device with a phone; each failure shows a toast instead. On success
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String customText = null;
		Intent intent;
		String typeName;
		Toast toast;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// This is a stream, can't set a sound from a stream
						typeName = getSoundTypeLabel(soundType);
						customText = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, customText, Toast.LENGTH_LONG).show();
						return;
					}

					// isPhoneCapable() is false only when a TelephonyManager exists and reports
					// PHONE_TYPE_NONE. In that case a ringtone is refused.
					if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}

					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				} // End of audioItem != null test
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} // End of playlist != null test
		} else { // No external storage
			typeName = getSoundTypeLabel(soundType);
			customText = getString(R.string.unable_to_set_no_external_storage, typeName);
			toast = Toast.makeText(this, customText, Toast.LENGTH_LONG);
			toast.show();
		} // End of external storage test
	} // End of Audio528203::setAsSound()


    /**
     * Makes the index current, then, when the adapter has an item there and a service reference
     * exists, gives the service this list and sends a PLAY intent with the index. If the
     * connection was lost it binds again with that intent so onServiceConnected refreshes the
     * controls; otherwise the controls refresh now.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null
                ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);

            // Ensure we reset to the beginning of the list
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(TRACK_INDEX, trackIndex);
            startService(serviceIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Raises the flag and clears it again at once when the menu item exists and the spin begins;
     * called from onCreate before the menu is built, the flag stays true and onCreateOptionsMenu
     * starts the spin later.
     */
    private void startRefreshAnimation() {
		refreshSpinning = true;
		if (refreshMenuItem != null) {
			// Start spinning the refresh icon
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	// Returns true if the service is bound to this activity's playlist.
	private boolean isServicePlayingThisPlaylist() {
		// False when either the service or the playlist is null; playback state is not consulted.
		return (audioService != null
				&& playlist != null && playlist
					.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Registers a playlist built with no tracks added, carrying this activity's key, id and stored
	 * modes, with the manager, then starts EXPAND with the resource ids of the track arrays and
	 * the save file name, asking for a save afterwards. PLAYLIST_EXPANDED or an expansion error
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.WelbeRa.AllSongs.Audio528203.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio528203_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = PLAYLIST_ID;
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio528203_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528203_track_files);
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528203_track_titles);
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528203_track_descriptions);
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528203_track_types);
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME",
                "Audio528203_playlist.json");
		serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

		// Start the playlist expansion
		startService(serviceIntent);

		startRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout advertisingLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, advertisingLayout);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} // End of getHandleCustomWindowColor()


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528203_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Every entry uses the row position as its item id; the header is the track title, track info
	 * is offered only for a real item, and the ringtone entry also needs a device with a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem;

				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);

					menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && isPhoneCapable()) {
					menu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled ) {
					menu.add(NOTIFICATION, position, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled ) {
					menu.add(ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled ) {
					menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			} // End of valid index
		} // End of playlist != null
	} // End of onCreateItemContextMenu()

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	} // End of isPhoneCapable()

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
                R.array.activity_000_classes);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Parks the request and offers the system screen that grants this package write-settings
	 * access; the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, and declining
	 * or cancelling the dialog drops the parked values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String requestString = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListenerYesNo = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.WelbeRa.AllSongs"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(requestString, onClickListenerYesNo, onCancelListener);
	} // End of requestWriteSettingsPermission()

	/**
	 * Reuses one Toast so quick repeated taps replace its text instead of queuing several toasts;
	 * null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	} // End of showToast()

}
