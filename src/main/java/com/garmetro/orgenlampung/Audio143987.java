package com.garmetro.orgenlampung;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
 * One instance serves as the click listener for the transport buttons and as the row-tap and
 * row-context-menu listener for PlaylistAdapter, which refreshList creates with this passed for
 * all three roles.
 */
public class Audio143987 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Preference keys in getPrefs() for the repeat and shuffle modes; the stored value is the enum
	 * constant's name, written by setRepeatMode and setShuffleMode and parsed back with valueOf.
	 */
	private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
	private final static String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

	private static boolean initialState = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * True when the track resource arrays can be expanded by the playlist manager. It decides
	 * whether onCreate loads the playlist through the manager service or builds it inline, whether
	 * onStop saves it and whether onRestart reloads it; it survives recreation under
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start row 0 once both a playlist and the service are available. onCreate sets it
	 * false; the service connection and refreshList clear it after acting on it.
	 */
	private boolean playFirstOnLoad;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner as soon as the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and restored from
	 * the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is up; cleared by its OK button or by cancelling,
	 * and saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils, and share messages use the app
	 * name it gives as their fallback text.
	 */
	int appNameResId = -1;

	private int toolbarColor;
	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied
	 * by prepareDialog(2); onTrackInfoLoaded resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the track-info dialog, filled by fillTrackInfo and read by
	 * prepareDialog(2); a null or empty field hides its whole section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending. prepareDialog(3)
	 * starts the lookup from it, and it is saved so a recreated activity can run it again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI that isNewHtml compares against: a live-stream lookup for an equal URI skips the remote
	 * task and shows the dialog with an empty result. It is kept across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row index held while the user answers a
	 * permission prompt or returns from the write-settings screen; -1 in either means nothing is
	 * pending.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in each onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; restored in
	 * onCreate and compared with the no_track string to tell whether a real title is showing.
	 */
	private String statusText;
	/**
	 * Reused by showToast so a new message replaces the text of the toast already shown rather
	 * than queuing another one.
	 */
	private Toast toast = null;
	/**
	 * Tint colours for the controls and mode indicators; applyThemeColors replaces both from the
	 * theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart binds at most once per
	 * start, even before onServiceConnected arrives.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Visibility the blink timer applies on its next tick; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on that thread's looper;
	 * onTrackInfoLoaded and the lookup failure paths post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
	 * the service connection and refreshList first sees both a playlist and a service consumes it
	 * and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance = false;
	/**
	 * Receives the AudioService binder requested in onStart or playTrackAt and reconciles the
	 * service's playlist with this activity's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocalBinder typedBinder = (LocalBinder) binder;
			// The checks below allow for serviceRef.get() returning null.
			audioService = (AudioService) typedBinder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
			// first reflect whatever list the service held at bind time.
			refreshPlaybackUi();

			// A service paused on this playlist makes the elapsed time blink, as the Paused
			// broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTitleBlink();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty list equal to this one by
				// isSamePlaylist, the activity adopts the service's instance so both share one
				// current index and player state, and the adapter is pointed at it; a different
				// non-empty service list is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setUseCache(isCacheEnabled());

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no list, or an empty one, is handed this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setUseCache(isCacheEnabled());
				}

				// An explicit auto-play index wins over playFirstOnLoad, and both are cleared
				// after one start so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else {
					if (playFirstOnLoad) {
						playTrackAt(0);
						playFirstOnLoad = false;
					}
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	/**
	 * On connection it points the cache service at "audio_cache.dat" and then calls mergeAndDelete
	 * with this activity's own cache file name; while audioCacheService is set, the context-menu
	 * cache actions call it directly instead of sending intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocalBinder typedBinder = (LocalBinder) binder;
			audioCacheService = (AudioCacheService) typedBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio143987_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	// Runnables
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms while the service reports isPlaying, moving the seek bar and
	 * elapsed time; the chain ends on the first run after playback stops, and refreshPlaybackUi
	 * starts it again. A position of -1 shows 0:00.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getCurrentPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(formatTime(msec));
					} else {
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				}
			}
		}
	};

	// Fixed switches; most callers ignore the result.
	private static boolean isCacheEnabled() {
		// So every setUseCache(isCacheEnabled()) call passes false, the same value playTrackAt and
		// the context-menu actions pass directly.
		return false;
	}

	/**
	 * Shared formatter for the elapsed time shown by the seek runnable, the seek bar listener and
	 * position broadcasts.
	 */
	private static String formatTime(int msec) {
		return TimeFormatter.format(msec);
	}

	// Widget event handlers
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play waits for the service and for the playlist to load.
				if (audioService != null && playlist != null) {
					// The service is given this playlist before every play, and TRACK_INDEX
					// carries the playlist's current index, which prev and next move while the
					// service holds another list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the list is redrawn to show the new
				// current row, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it holds this list, otherwise
				// the local cursor moves with a MANUAL reason.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each confirmed
				// by a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)  {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style name.
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;

		int position = item.getItemId();
		if (position != -1) {
			consumed = true;

			int groupId = item.getGroupId();
			switch (groupId) {
				// Each sound type first needs WRITE_SETTINGS; without it the user is sent to the
				// system screen and onActivityResult resumes the request with the same type and
				// row.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// Shares a plain-text message built from the row's item, or a generic line
						// with the app name if that text is empty; a missing playlist or item only
						// shows a toast.
						Intent shareChooser = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String msg = buildNowPlayingText(audioItem);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
								shareChooser = intent;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareChooser != null) {
							startActivity(shareChooser);
						}
					}
					break;
				case 6:
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								trackInfoItem = audioItem;
								showDialog(3);
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Downloadable, non-live items only. The play intent meant to run after
						// the download carries the row index, playlist id, manager action prefix,
						// the title when non-empty, and a PendingIntent that loads the saved
						// playlist file. Fresh UniqueIds request codes keep each PendingIntent
						// distinct, since PendingIntents whose intents differ only in extras would
						// otherwise be matched and reused.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							int completionCode = UniqueIds.nextId();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;

							Intent playOnLoad = new Intent("com.garmetro.orgenlampung.audio.action.PLAY", null, this, AudioService.class);
							playOnLoad.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", position);
							playOnLoad.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playOnLoad.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playOnLoad.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_MANAGER_PREFIX", Audio143987_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								playOnLoad.putExtra("com.garmetro.orgenlampung.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Audio143987_PlaylistManager.createLoadIntent(this, "Audio143987_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(
									this,
									UniqueIds.nextId(),
									loadIntent,
									0
							);

							playOnLoad.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							PendingIntent pendingIntent = PendingIntent.getService(
									this,
									completionCode,
									playOnLoad,
									0
							);

							// With the cache service bound, the download is queued directly with
							// the completion intent; otherwise a DOWNLOAD intent with AUTOPLAY
							// true starts the cache service.
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", true);
									intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Plain download of a downloadable, non-live item with AUTOPLAY false; no
						// completion intent is attached.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(position);
					break;
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when the service holds this playlist and the row
						// is its current track; for other rows nothing happens.
						boolean isCurrentItem = isCurrentList && playlist.isCurrentIndex(position);
						if (isCurrentItem) {
							audioService.startPosition = 0;
							audioService.setUseCache(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = isCurrentList && playlist.isCurrentIndex(position);
						if (isCurrentItem) {
							audioService.startPosition = 0;
							audioService.setUseCache(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						// For the current track the service seeks to 0 and, when the cache is
						// bound, the cached size for the row's URI is reset to 0; for any other
						// row only the size reset happens, and only with the cache bound. The list
						// is redrawn after either branch runs.
						if (isCurrentList && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setUseCache(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						// Deletes the row's cached file, directly through the bound cache service
						// or with a DELETE intent.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					consumed = false;
					break;
			}
		}

		if (!consumed) {
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio143987_activity_title);

		// The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the
		// inflated layout's own root id rather than overriding it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Cached button references are looked up only while still null; all six controls route
		// their clicks to onClick.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes do not alter its own size, so updates need no
		// relayout of the list view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Restores the track-info dialog state, status text and refresh flags; a non-null saved
		// item counts as restored track info even when the dialog was not showing.
		boolean trackInfoRestored = false;
		if (savedInstanceState != null) {
			trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRestored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoRestored = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstOnLoad = false;

		// When the playlist manager is idle, an expandable list is requested from its saved file
		// and arrives later through PlaylistManagerReceiver, while a fixed list is built here from
		// the resource arrays and shown at once. When the manager is busy, its pending broadcast
		// supplies the list instead.
		if (!Audio143987_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio143987_track_types,
					R.array.Audio143987_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist is accepted if it is up to a day old.
				// When track info is showing or being restored, the maximum age is 0, which forces
				// a reload rather than a stale read.
				loadPlaylist(!showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio143987/playlist_2";
				// Builds the list from parallel resource arrays of files, titles, descriptions and
				// types, with the persisted shuffle and repeat modes and this class as owner.
				Playlist.PlaylistExpander filled = expander.addTracks(
						this,
						R.array.Audio143987_track_files,
						R.array.Audio143987_track_titles,
						R.array.Audio143987_track_descriptions,
						R.array.Audio143987_track_types
				);
				filled.type = Playlist.PlaylistType.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = this.getClass().getName();

				playlist = filled.build();

				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio143987_track_types,
						R.array.Audio143987_track_files
				);
			}

			// Shows the refresh spinner, or defers it until the options menu exists.
			if (Audio143987_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);

		// Rotation is read once here; a missing display leaves -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		android.support.v7.app.AlertDialog.Builder builder = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so prepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running task and forgets the item;
				// removeDialog makes the next showDialog(3) create a fresh dialog and start a new
				// lookup. With no task set, cancelling does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshList can restore it.
				saveListPosition();
				expandPlaylist();
				consumed = true;
				break;
			case R.id.share:
				{
					String msg = "";
					// A prepared service supplies the text: its now-playing header unless empty or
					// the no_track string, plus the current item's URI for remote items. Otherwise
					// the text comes from the playlist's current item; with nothing at all, the
					// app name is used.
					if (audioService != null && audioService.isPrepared()) {
						String header = audioService.getNowPlayingText();
						if (header != null && header.length() > 0 && !header.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, header);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (msg.length() > 0) {
								msg += " ";
							}
							msg += currentItem.uri;
						}
					} else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							msg = buildNowPlayingText(playlist.getCurrentItem());
						}
					}

					if (msg.length() == 0) {
						msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					startActivity(intent);
				}
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saving the scroll position here lets restoreListPosition find it on the next
		// refreshList.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		prepareDialog(id);
	}

	/**
	 * For id 2 fills the info view: the title falls back to a placeholder, and each of artist,
	 * album, year, stream status and description shows its heading, divider and text only when
	 * non-empty, with all three hidden otherwise. For id 3 starts the lookup for trackInfoItem.
	 */
	private void prepareDialog(int id) {
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					View arHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View arLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (arHeaderView != null) {
							arHeaderView.setVisibility(View.VISIBLE);
						}

						if (arLineView != null) {
							arLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (arHeaderView != null) {
							arHeaderView.setVisibility(View.GONE);
						}

						if (arLineView != null) {
							arLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View abHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View abLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (abHeaderView != null) {
							abHeaderView.setVisibility(View.VISIBLE);
						}

						if (abLineView != null) {
							abLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (abHeaderView != null) {
							abHeaderView.setVisibility(View.GONE);
						}

						if (abLineView != null) {
							abLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yHeaderView != null) {
							yHeaderView.setVisibility(View.VISIBLE);
						}

						if (yLineView != null) {
							yLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yHeaderView != null) {
							yHeaderView.setVisibility(View.GONE);
						}

						if (yLineView != null) {
							yLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shHeaderView != null) {
							shHeaderView.setVisibility(View.VISIBLE);
						}

						if (shLineView != null) {
							shLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shHeaderView != null) {
							shHeaderView.setVisibility(View.GONE);
						}

						if (shLineView != null) {
							shLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descHeaderView != null) {
							descHeaderView.setVisibility(View.VISIBLE);
						}

						if (descLineView != null) {
							descLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out; applied before that, the offset could be clamped to the old
							// content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeaderView != null) {
							descHeaderView.setVisibility(View.GONE);
						}

						if (descLineView != null) {
							descLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			// Live streams query the stream URI with a remote task unless it equals lastBadHtml;
			// other tracks use an asset or local-file task whose handler passes the result to
			// onTrackInfoLoaded. A null item only closes the progress dialog.
			case 3:
				final AudioItem pTrackInfoItem = trackInfoItem;
				if (pTrackInfoItem != null) {
					if (pTrackInfoItem.trackType.isLiveStream()) {
						String urlString = pTrackInfoItem.uri;
						if (isNewHtml(urlString)) {
							trackInfoItem = pTrackInfoItem;

							TrackInfoTask.TrackInfoHandler trackInfoHandler = new TrackInfoTask.TrackInfoHandler() {
								@Override
								public void onResult(LoadResult result) {
									// The listener shows a status; a page without one ends the
									// lookup with the "unable to get track info" toast.
									if (!result.wasSuccessful()) {
										clearLoadingState();
										handler.post(new TrackInfoUnavailableRunnable(Audio143987.this));
									}
								}
							};
							RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(trackInfoHandler, new MetadataLoadListener(this, pTrackInfoItem));

							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(urlString);
						} else {
							// A URI equal to lastBadHtml, or a null one, skips the network and
							// shows the item's own fields.
							onTrackInfoLoaded(pTrackInfoItem, LoadResult.empty());
						}
					} else {
						trackInfoItem = pTrackInfoItem;
						TrackInfoTask.TrackInfoHandler trackInfoHandler = new TrackInfoTask.TrackInfoHandler() {
							@Override
							public void onResult(LoadResult result) {
								onTrackInfoLoaded(pTrackInfoItem, result);
							}
						};
						if (pTrackInfoItem.isAsset()) {
							AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoHandler);
							trackInfoTask = assetInfoTask;
							try {
								// Asset tracks sit under the playlist folder when one is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
								// empty folder opens the uri alone.
								String assetFilename = (playlist.folder != null && !"".equals(playlist.folder)) ? playlist.folder + "/" + pTrackInfoItem.uri : pTrackInfoItem.uri;
								assetInfoTask.execute(getAssets().openFd(assetFilename));
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;

								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											onTrackInfoLoaded(pTrackInfoItem, LoadResult.empty());
										}
									});
								}
							}
						} else {
							LocalTrackInfoTask fileInfoTask = new LocalTrackInfoTask(trackInfoHandler);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(pTrackInfoItem.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed from a posted
					// runnable, after this prepare call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	// Fills the track-info view from the track fields, as preparing dialog 2 does.
	void updateDialogContents() {
		prepareDialog(2);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int subId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(subId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						subId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						subId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						subId = R.id.repeat_mode_single;
						break;
				}

				item = subMenu.findItem(subId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean callSuper = true;

		switch (requestCode) {
			case 1:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					}
				}
				callSuper = false;
				break;
			case 2:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				callSuper = false;
				break;
			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
					}
				}
				callSuper = false;
				break;
		}

		if (callSuper) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio143987_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				// The same one-day limit applies here, matching onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.garmetro.orgenlampung.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Local broadcasts from the audio service: state, now-playing text, position, track
			// change and error, all handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.garmetro.orgenlampung.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garmetro.orgenlampung.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garmetro.orgenlampung.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garmetro.orgenlampung.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Controls are drawn before the service connects; onServiceConnected redraws them once it
		// does.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio143987_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only the audio service is unbound here, also while its bind is still pending, so the
		// next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio143987_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI for
	 * remote items, and uses the URI alone when the title is empty; the result is always wrapped
	 * in the listening_to string. Example: title "Song", album "", artist "Band", year "1999"
	 * gives "Song (Band, 1999)" inside that string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String albumTitle = audioItem.album;
				String albumArtist = audioItem.artist;
				String year = audioItem.year;

				boolean gotAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean gotArtist = (albumArtist != null && albumArtist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				nowPlayingText = title;
				if (gotAlbum || gotArtist || gotYear) {
					nowPlayingText += " (";
					if (gotAlbum) {
						nowPlayingText += albumTitle;
						if (gotArtist) {
							nowPlayingText += ", " + albumArtist;
						}
						if (gotYear) {
							nowPlayingText += ", " + year;
						}
					} else if (gotArtist) {
						nowPlayingText += albumArtist;
						if (gotYear) {
							nowPlayingText += ", " + year;
						}
					} else if (gotYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (audioItem.isRemote()) {
					nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + audioItem.uri;
				}
			} else {
				String source = audioItem.uri;
				if (source != null && source.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	// type is the permission request code: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setRingtoneWithPermission(int type, int position) {
		pendingSoundType = type;
		pendingTrackIndex = position;

		boolean granted = true;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			granted = false;
		}

		if (!granted) {
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			);
			if (!shouldShowRequestPermissionRationale) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type
				);
			} else {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingSoundType rather than type, so the request
										// code matches the request still held in the fields.
										ActivityCompat.requestPermissions(
												Audio143987.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingSoundType
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
		} else {
			// Maps the sound type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
			// alarm.
			switch (type) {
				case 1:
					setRingtone(position, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, android.media.RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, accepting it only if no older than
	 * maxAgeMilliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter starts a full expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.example.orgenlampung.Audio143987.PlaylistManager.action.LOAD", null, this, Audio143987_PlaylistManager.class);
		loadIntent.putExtra("com.example.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143987_playlist.json");
		loadIntent.putExtra("com.example.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * With a usable stream result, the title becomes the item title, a blank line and the stream's
	 * title, and the status section lists online state, listeners, peak, maximum and bitrate on
	 * five lines; otherwise only the item title is used and the status is empty. Artist, album and
	 * year are always emptied, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem, LoadResult result) {
		if (result != null && result != LoadResult.empty()) {
			String eolString = System.getProperty("line.separator");
			trackTitle = result.getTitle().length() > 0 ? audioItem.title + eolString + eolString + result.getTitle() : audioItem.title;

			// A status of 0 is shown as offline, any other value as online.
			trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eolString +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eolString +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + eolString +
					getString(R.string.metadata_max_listeners, result.maxListeners) + eolString +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";

		trackDescription = audioItem.description;
	}

	// Forgets the pending lookup, as onTrackInfoLoaded does.
	void clearLoadingState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The lookup state is cleared at once so a new lookup can start; the dialog swap is posted to
	 * the handler so it happens on the activity's thread whichever thread reports the result.
	 */
	void onTrackInfoLoaded(final AudioItem pTrackInfoItem, final LoadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					fillTrackInfo(pTrackInfoItem, result);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist. Switching to SHUFFLE reshuffles
	 * the local list, and the service list only if its order then differs from the local one, so a
	 * shared instance is not shuffled twice. The mode is then saved to preferences and the
	 * indicator updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String alertText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					if (serviceList.hasSameOrder(playlist)) {
						shuffle = false;
					}
				}
				if (shuffle) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String str = mode.name();
				editor.putString(KEY_SHUFFLE_MODE, str);
				editor.commit();
			}
		}

		if (alertText != null && alertText.length() > 0) {
			showToast(alertText);
		}
	}

	/**
	 * The mode goes to the service through setRepeatMode and to the local playlist as a field,
	 * then is saved and shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String alertText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String str = mode.name();
				editor.putString(KEY_REPEAT_MODE, str);
				editor.commit();
			}
		}

		if (alertText != null && alertText.length() > 0) {
			showToast(alertText);
		}
	}

	/**
	 * OFF uses the plain repeat icon tinted secondary, ONE_TRACK the repeat-one icon tinted
	 * primary, ALL_TRACKS the plain icon tinted primary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int filterColor;

			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it secondary; SHUFFLE keeps the current icon and tints
	 * it primary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int filterColor;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = secondaryColor;
					break;
				case SHUFFLE:
					filterColor = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences store that holds the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.orgenlampung.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A null URI counts as not new, so it goes straight to the empty-result dialog.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				newHtml = true;
			}
		}

		return newHtml;
	}

	/**
	 * True when the service holds a playlist equal to this one by isSamePlaylist, whatever its
	 * playback state; false while either is null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(serviceList);
		}

		return isPlaying;
	}

	/**
	 * Checks for the file at the path the cache service reports; false without a bound cache
	 * service or a file name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Prepares a freshly loaded list to replace the service's. If the service list neither matches
	 * the current local list nor is the same playlist as the new one, the service is left alone.
	 * Otherwise the new list's current index is set from the service's current item and the player
	 * state is copied before the service takes the new list; a service with no list takes it
	 * directly.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.resetComparison();
				// Playlist.resetComparison() runs before matches so that the comparison
				// starts from a fresh state; when the service list already matches this activity's
				// list, the index search is skipped and only the state is copied over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}

					int currentIndex = serviceList.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise that item is looked up in the new list, by item and
					// then by URI, giving -1 when not found.
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newList.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newList.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index not valid in the new list leaves the new list's own current index
					// unchanged.
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}

				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String alertText) {
		if (alertText != null && alertText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(alertText);
				toast.show();
			}
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener
	) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		dialog.show();
	}

	/**
	 * The pause button is shown only when playback has started and the service holds this
	 * playlist; in every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playbackStarted) {
		boolean doPlay = true;

		if (playbackStarted && isCurrentPlaylistPlaying()) {
			doPlay = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (doPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (doPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int ringtoneResId = -1;
		switch (type) {
			case android.media.RingtoneManager.TYPE_RINGTONE:
				ringtoneResId = R.string.ringtone;
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				ringtoneResId = R.string.notification_sound;
				break;
			case android.media.RingtoneManager.TYPE_ALARM:
				ringtoneResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(ringtoneResId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone radio when the type is the ringtone. Each failure shows its own toast; success hands
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (!audioItem.trackType.isLiveStream()) {
						String folder = playlist.folder;
						if (hasPhoneService() || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

							ringtoneIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_FOLDER", folder);
							ringtoneIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
	 * the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * With -1 the colour comes from the toolbar theme, and without a toolbar theme primaryColor
	 * keeps its previous value. secondaryColor starts equal to primaryColor and is derived from
	 * the toolbar theme when there is one. Transport buttons, title and times get the primary
	 * colour; the mode indicators get the secondary colour until updateModeIndicators retints
	 * them.
	 */
	private void applyThemeColors(int textColor) {
		int toolbarThemeResId = 0;

		if (textColor == -1) {
			toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * With the refresh item present, a ProgressBar replaces its icon; without it the request is
	 * stored for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * A phone type of PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as
	 * having one.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	/**
	 * Before Android 6.0 this permission has no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this
	 * package with request code 50, handled in onActivityResult; Cancel, dismissal or any other
	 * button drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingSoundType = type;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The playlist is staged through the manager's static setLoadedPlaylist before the SAVE intent
	 * is sent, so the manager has it when the save runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.orgenlampung.Audio143987.PlaylistManager.action.SAVE", null, this, Audio143987_PlaylistManager.class);
		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143987_playlist.json");
		Audio143987_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing while the time view has not been looked up, since stopping the timer goes
	 * together with making that view visible.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Zeros the seek bar and elapsed time, looking the bar up again if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Redraws the controls from the service. Without a service holding this playlist everything is
	 * zeroed and disabled and the title reads no_track. Otherwise the bar is enabled and, once the
	 * service is prepared, sized to the duration and set to the position; the title is taken from
	 * the service only when no real one shows, and the seek runnable starts if playing. The seek
	 * listener is reattached on each call.
	 */
	void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int msec = audioService.getCurrentPosition();

					String currentTime = "0:00";
					if (msec != -1) {
						seekBar.setProgress(msec);
						currentTime = TimeFormatter.format(msec);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					String totalTime = "0:00";
					msec = audioService.getDuration();
					if (msec != -1) {
						totalTime = TimeFormatter.format(msec);
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; the time label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								setCurrentTime(formatTime(progress));
							}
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
	 * Stages a track-less playlist carrying the name, modes and owner, then asks the manager
	 * service to fill it from the resource arrays and save it to the JSON file; the
	 * PLAYLIST_EXPANDED broadcast delivers the result and hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.orgenlampung.Audio143987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143987_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio143987/playlist_2";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio143987_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143987_track_files);
		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143987_track_titles);
		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143987_track_descriptions);
		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143987_track_types);
		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143987_playlist.json");
		intent.putExtra("com.example.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
	 * scroll position and handles a pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio143987
				));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if (playlist != null && audioService != null) {
				boolean playlistsMatch = false;
				// The auto-play track starts only if the service is stopped, or is paused on a
				// different playlist. The request is cleared either way.
				if (autoPlayTrack >= 0) {
					playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					// Example: with the service paused on another playlist, autoPlayTrack 3 starts
					// row 3; paused on this same playlist it does not, and the request is still
					// cleared.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (playFirstOnLoad) {
						playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
							playTrackAt(0);
						}
					} else {
						// With nothing to auto-play, this returns early and playFirstOnLoad is
						// left untouched.
						return;
					}
				}

				playFirstOnLoad = false;
			}
		}
	}

	/**
	 * loadShuffleMode returns null only when getPrefs() is null, because it reads with SEQUENTIAL
	 * as the default; the playlist, service and SEQUENTIAL fallbacks apply only then.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is saved, or 0 when there is none; the playlist's
			// player state and current index are stored alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks the row current, pushes the playlist to the service and starts that row; the item is
	 * taken from the adapter, so a null adapter item or service means nothing is sent. titleView
	 * is reset so it is looked up again. If the service is not yet bound, the play intent is also
	 * used to bind; otherwise the controls are redrawn at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setUseCache(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", position);

			startService(intent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only storage does not.
	 */
	private static boolean isExternalStorageMounted() {
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		}
		return isMounted;
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk
	 * and, when a service exists, with playback. It reads the outer activity's fields through
	 * activity, returns whether any record changed, and stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio143987 activity;

		@Override
		protected final Object doInBackground(Object[] ignored) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
				if (audioCacheService != null) {
					boolean hasStorage = ConnectionState.isStorageAvailable();
					boolean hasNetwork = ConnectionState.isNetworkAvailable();

					// Without a service only file presence is checked: a record marked cached
					// whose file is gone is marked incomplete; a DOWNLOADED record becomes
					// complete if its file exists and NONE if not.
					if (activity.audioService == null) {
						int count = playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = playlist.getItem(i);
							if (item != null) {
								String itemKey = item.uri;

								if (audioCacheService.hasItem(itemKey)) {
									CacheItem cacheItem = audioCacheService.getCacheItem(itemKey);
									if (cacheItem.cached) {
										boolean canLink = hasStorage && activity.isCachedFilePresent(cacheItem.fileName);
										if (!canLink) {
											audioCacheService.setItemComplete(itemKey, false);
											changed = true;
										}
									} else {
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											boolean canLink = hasStorage && activity.isCachedFilePresent(cacheItem.fileName);
											if (canLink) {
												audioCacheService.setItemComplete(itemKey, true);
											} else {
												audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
											}
											changed = true;
										}
									}
								}
							}
						}
					} else {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// When the service holds another list, the current item is
						// AudioItem.empty(), and the playback-state updates below also require
						// isCurrentPlaylist.
						AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = playlist.getItem(i);
							if (item != null) {
								String itemKey = item.uri;
								boolean isCurrentItem = item.matches(currentItem);

								if (audioCacheService.hasItem(itemKey)) {
									CacheItem cacheItem = audioCacheService.getCacheItem(itemKey);
									if (cacheItem.cached) {
										boolean canLink = hasStorage && activity.isCachedFilePresent(cacheItem.fileName);
										if (!canLink) {
											audioCacheService.setItemComplete(itemKey, false);
											changed = true;
										}
									} else {
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											boolean canLink = hasStorage && activity.isCachedFilePresent(cacheItem.fileName);
											if (canLink) {
												audioCacheService.setItemComplete(itemKey, true);
											} else {
												audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
											}
											changed = true;
										}
									}

									CacheItem.CacheState cacheState = cacheItem.state;
									// With a network, QUEUED downloadable non-live items start
									// downloading; otherwise a PLAYING or STREAMING record that is
									// not the service's current item becomes STOPPED.
									if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !(item.trackType.isLiveStream())) {
											audioCacheService.download(item.uri);
										}
									} else {
										if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
											if (!(isCurrentPlaylist && isCurrentItem)) {
												audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
												changed = true;
											}
										}
									}
								}

								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped service
								// leaves it unchanged.
								if (isCurrentPlaylist && isCurrentItem) {
									CacheItem.CacheState newState = null;
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											newState = CacheItem.CacheState.STREAMING;
											audioCacheService.setItemStatus(itemKey, newState);
										} else {
											newState = CacheItem.CacheState.PLAYING;
											audioCacheService.setItemStatus(itemKey, newState);
										}
										changed = true;
									} else {
										if (activity.audioService.isPaused()) {
											newState = CacheItem.CacheState.PAUSED;
											audioCacheService.setItemStatus(itemKey, newState);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns an autoboxed boolean, so the cast to Boolean holds.
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garmetro.orgenlampung.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds some other playlist, so the controls only
	 * follow playback of this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String state = null;

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.garmetro.orgenlampung.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.garmetro.orgenlampung.extra.STATE");

				// The STATE extra is parsed with valueOf, which throws for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, switches to the pause button and zeros the
					// progress.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					// Stopped zeros the progress and blanks a real title; the no_track text is
					// left as it is.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws the list so row states track the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.garmetro.orgenlampung.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; while the service is stopped and a real title
				// shows, the new text is replaced with a blank.
				String text = intent.getStringExtra("com.garmetro.orgenlampung.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null) {
						boolean isStopped = audioService.getState() == AudioService.PlaybackState.Stopped;
						if (isStopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			} else if ("com.garmetro.orgenlampung.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garmetro.orgenlampung.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garmetro.orgenlampung.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes the playlist manager's results. Loaded and expanded lists replace the activity's
	 * playlist, receive the persisted modes and are synchronized into the service; a failed load
	 * starts an expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the previous playlist before it is replaced: true when the
				// service exists and holds either no list or the same playlist, in which case the
				// service is given the new list outright after synchronization.
				boolean forceQueueReplacement = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					forceQueueReplacement = false;
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio143987_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// A loaded list is also written back to the file.
					savePlaylist();

					if (forceQueueReplacement) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A service paused on this playlist resumes the blink, as on service
					// connection.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
			} else if ("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean forceQueueReplacement = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					forceQueueReplacement = false;
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio143987_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (forceQueueReplacement) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when no expanded list was available.
				hideRefreshProgress();
			} else if ("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.orgenlampung.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING is acted on; valueOf throws for a status name it does
					// not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
