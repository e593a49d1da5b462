/*
 * Shows one podcast episode from a playlist and lets the user play it through a bound AudioService
 * and download, cancel or delete its offline copy through a bound AudioCacheService. onStart
 * fetches the playlist, shows the saved or requested track, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds and unregisters everything. The
 * connection callbacks reconcile this screen's playlist with the one the audio service holds, and
 * then call back into the display helpers. currentTrackIndex, the track on screen, is compared
 * throughout with the service's trackIndex and the playlist's current index, and broadcasts act
 * only when their URL, item or index matches the shown track.
 */
package cloud.torviria.mahmudalibanna;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26042_Episode extends AndromoActivity {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private AudioService audioService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set before bindService is called, so onStop unbinds even when the connection callback has
	 * not arrived yet, and onStart does not bind a second time.
	 */
	private boolean audioBindRequested;
	/**
	 * Set only by the connection callback once a non-null service reference was obtained; cleared
	 * on disconnect and in onStop.
	 */
	private boolean audioServiceConnected;
	/**
	 * Same pairing as the audio flags: the request flag guards the unbind in onStop, the connected
	 * flag is set in the cache connection callback.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceConnected;
	private AudioCacheService audioCacheService;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private int toolbarColor;
	
	/**
	 * Null until onStart asks the playlist manager; the audio connection may replace it with the
	 * service's own instance when both describe the same playlist, so index and player state are
	 * then shared.
	 */
	private Playlist playlist;
	
	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why every user of
	 * these four fields checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ProgressBar downloadProgressBar;
	
	/**
	 * Seek bar positions are in milliseconds; showTrack converts the item's duration from seconds.
	 * The view references below are looked up lazily and onStop clears seekBar and statusText.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	/**
	 * updateControls keeps exactly one of these two visible: pause while playing, play otherwise.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private View buttonsView;
	
	/**
	 * Position of this activity's parent class name inside the activity_000_classes array; stays
	 * -1 when onCreate finds no match.
	 */
	int parentIndex = -1;
	/**
	 * Index of the track on screen, which can differ from the track the service plays; -1 means
	 * none. It is saved under "Track" and read back in onCreate.
	 */
	private int currentTrackIndex = -1;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static gate for the download, cancel and delete options items and for the download context
	 * entries; when false, onPrepareOptionsMenu hides all three items.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Default mode used by the play button and the context Play entry; onStart reloads it from the
	 * preferences, while the context Stream entry always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Used for the delayed status restore after the cached file of the shown track is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Flips on each timer tick, so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	// Toggles the visibility of the current time so it blinks
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		public final void run() {
			// currentTimeText is assigned lazily by setCurrentTimeText, so ticks before the first
			// time update change nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Color used for the icons and texts when applyThemeColor is asked to derive one and the
	 * toolbar theme attribute resolves to 0.
	 */
	private int themeColor = -536870913;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Click handler installed on the play button and, while not playing, on the buttons container.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Uses the playMode field, so the preference loaded in onStart decides between
			// streaming and download-first.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Only has an effect through pausePlayback when the service is on this playlist and on the
	 * shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Receives the audio service after bindService; reconciles playlists, refreshes the seek bar
	 * and menu, and may adopt the service's playlist when this screen has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
    		// The binder hands out the service through serviceRef; a null result leaves the
    		// connection unused and audioServiceConnected false.
    		audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
    		if (audioService == null)
    			return;
    		audioServiceConnected = true;
    		// Runs before the playlist reconciliation, so it compares against the playlist this
    		// screen had at bind time.
    		refreshProgress();
    		
    		// Three cases: the service holds the same playlist, so this screen adopts the
    		// service's instance; it holds another playlist that is preparing, playing or paused,
    		// so it is left alone; or it is idle or empty, so this screen's playlist is handed
    		// over with player type 2.
    		if (playlist != null) {
    			Playlist backgroundPlaylist = audioService.getPlaylist();
    			if (backgroundPlaylist != null && backgroundPlaylist.getCount() != 0) {
    				if (playlist.isSamePlaylist(backgroundPlaylist)) {
    					playlist = backgroundPlaylist;
    				} else if (backgroundPlaylist.playerState == AudioService.PlayerState.Preparing ||
    						backgroundPlaylist.playerState == AudioService.PlayerState.Playing ||
    						backgroundPlaylist.playerState == AudioService.PlayerState.Paused) {
    					// keep the playlist the service is busy with
    				} else {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
    				}
    			} else {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    			}
    			
    			supportInvalidateOptionsMenu(); // because the "Go to current track" item needs to be reevaluated.
    			
    			// Paused on the very track shown here: make the time blink.
    			if (audioService != null &&
        				playlist.getCurrentIndex() == currentTrackIndex &&
    					audioService.playerState == AudioService.PlayerState.Paused) { 
    		    	// The item check covers the case where the service kept a different busy
    		    	// playlist: the index can match while the service's current item is another
    		    	// one, and then no blinking starts.
    		    	AudioItem currentItem = playlist.getCurrentItem();
    				if (currentItem != null) {
    					if (currentItem.isSameItem(audioService.getCurrentItem())) {
	    					startBlinking();
	    				}
    				}
    	    	}
    		} else {
    			// the service may still be playing a playlist that belongs to this activity
    			Playlist backgroundPlaylist = audioService.getPlaylist();
    			// Adopts the service's playlist only for player type 2 and when the stored
    			// activity class name equals this class, or this class name contains the stored
    			// tag; then the service's current track is shown.
    			if (backgroundPlaylist != null && backgroundPlaylist.getCount() > 0 && audioService.getPlayerType() == 2) {
    				String className = Podcast26042_Episode.this.getClass().getName();
    				if (className.equals(backgroundPlaylist.activityClassName) || className.contains(backgroundPlaylist.activityTag)) {
    					playlist = backgroundPlaylist;
    					showTrack(playlist.getCurrentIndex());
    				}
    			}
    		}
    	}

    	// audioBindRequested stays true, so onStop still calls unbindService for this connection.
    	public final void onServiceDisconnected(ComponentName name) {
    		audioServiceConnected = false;
    		audioService = null;
    	}
	};
	
	/**
	 * Receives the cache service, selects its cache files and, when a playlist is present, shows
	 * the cache state and menu items for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    	public final void onServiceConnected(ComponentName name, IBinder service) {
    		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
    		// Marked connected even when the reference is null; the null checks on
    		// audioCacheService elsewhere cover that case.
    		cacheServiceConnected = true;
    		if (audioCacheService != null) {
        		// The same two calls repeat in onStart when the service is still bound; a LOADED
        		// broadcast naming either file makes this screen refresh again.
        		audioCacheService.setCurrentFile("audio_cache.dat");
    			audioCacheService.loadAndMerge("Podcast26042_cache.dat");
    			// showCachedState dereferences playlist directly, hence the guard.
    			if (playlist != null) {
    			    showCachedState();
    			    refreshMenuItems();
    			}
    		}
    	}

    	public final void onServiceDisconnected(ComponentName name) {
    		cacheServiceConnected = false;
    		audioCacheService = null;
    	}
    };
	
	/**
	 * Shows the shown track's cache state and saved position. The saved position is applied only
	 * when the service is not on this exact track. Otherwise refreshProgress shows the live position.
	 */
	private void showCachedState() {
	    AudioItem currentItem = playlist.getItem(currentTrackIndex);
	    if (currentItem != null) {
	    	updateCacheState(currentItem.url);
	    	if (audioService == null ||
	    		!playlist.isSamePlaylist(audioService.getPlaylist()) ||
	    		audioService.trackIndex != currentTrackIndex) { 
	    		// Example: the service is on track 3 of the same playlist and track 3 is shown, so
	    		// the saved position is skipped and the live one from refreshProgress stays; with
	    		// track 5 shown the saved position is applied.
	    		restoreSeekProgress(currentItem.url);
	    	}
	    }
	}
	
	/**
	 * Looks the view up once and caches it; callers use the seekBar field directly after a
	 * non-null return.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * The cache's state wins unless the cache service is missing or reports NONE. Example: while
	 * playing, a DOWNLOADED file shows DOWNLOADED, while a file unknown to the cache shows the
	 * PLAYING default.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fileUrl);
		}
		if (state == CacheItem.CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}
	
	/**
	 * -1 asks for a color derived from the toolbar theme; when that attribute resolves to 0,
	 * themeColor keeps its previous value. Either way the color is then applied to the play and
	 * pause icons and to the time, status, track and date texts.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// fall back to a color derived from the toolbar theme
			int primaryColorTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (primaryColorTheme != 0) {
				// The contrasting color of the toolbar color keeps the controls readable on the
				// toolbar-colored backgrounds set in onToolbarSwatchReady.
				themeColor = ThemeUtils.getContrastingColor(ThemeUtils.getToolbarColor(this, primaryColorTheme));
			}
		} else {
			themeColor = color;
		}
		
		// apply the themeColor to all the views that use it
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			// SRC_IN paints the icon's opaque pixels with the color and keeps its transparent
			// ones.
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
	}

	/**
	 * A color of -1 leaves both backgrounds untouched; the accent is always passed on, where -1
	 * again triggers the theme fallback.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int colorAccent) {
		if (color != -1) {
			toolbarColor = color;
		
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(colorAccent);
	}
	
	/**
	 * Starts the service on every call so it keeps running after this screen unbinds, then binds
	 * only when no connection is up yet.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		
		if (!audioServiceConnected) {
			// Bind to audio service
			audioBindRequested = true;
			// The PLAY intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if
			// it is not running.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// already connected, only the control states need a refresh
			refreshProgress();
		}
	}
	
	/**
	 * Context menu branches can ask for the same entry twice, such as pause or stop; the lookup
	 * keeps one entry per id.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}
	
	/**
	 * STOPPED and READY clear the status text; each other state shows its own label from getLabel.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {		
				statusText.setText(""); 			
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Looks the view up lazily and does nothing when the layout has no status text.
	 */
	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Chooses one of four paths for the shown track: local or bundled files play at once; a
	 * streamable, uncached item plays from the cache if present, streams in STREAM mode, or
	 * otherwise is downloaded with playback started afterwards. An item that is neither local,
	 * bundled nor streamable and uncached gets no action, and without a cache service a toast
	 * reports that the cache is unavailable.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null) {
        	// A -1 or out-of-range shown index does nothing.
        	if (playlist.isValidIndex(currentTrackIndex)) {
        		if (audioService != null) {
        			// Hands this playlist to the service before sending PLAY, so the TRACK_INDEX
        			// extra addresses this list; when the service is not connected yet, the intent
        			// alone carries the request.
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        			audioService.setUserInitiated(true);
        		}
        			
    		    AudioItem currentItem = playlist.getItem(currentTrackIndex);
    			if (currentItem != null) {
    				if (currentItem.isLocal() || currentItem.isBundled()) {
    					Intent intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.PLAY", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class);
						intent.putExtra("cloud.torviria.mahmudalibanna.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("cloud.torviria.mahmudalibanna.extra.PLAYER_TYPE", 2);
						// The seek bar is in milliseconds: a bar at 90000 sends SEEK_TO 90000,
						// which is 1:30, and stores the same value as the file's saved progress.
						int seekToPosition = getSeekPosition();
						intent.putExtra("cloud.torviria.mahmudalibanna.extra.SEEK_TO", seekToPosition);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentItem.url, seekToPosition);
						}
						// Shown before the service confirms; the STATE_CHANGED broadcast later
						// replaces it.
						setStatusState(CacheItem.CacheState.PLAYING);
						startAndBindAudio(intent);
						return;
    			    }
    				
    			    if (!currentItem.isCached() && currentItem.isStreamable()) {
    			    	if (audioCacheService != null) {				    	
    			    		if (audioCacheService.isInCache(currentItem.url)) {
    			    			Intent intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.PLAY", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class);
    							intent.putExtra("cloud.torviria.mahmudalibanna.extra.TRACK_INDEX", currentTrackIndex);
    							intent.putExtra("cloud.torviria.mahmudalibanna.extra.PLAYER_TYPE", 2);
    							int seekToPosition = getSeekPosition();
    							intent.putExtra("cloud.torviria.mahmudalibanna.extra.SEEK_TO", seekToPosition);
    							audioCacheService.setProgress(currentItem.url, seekToPosition);
    							// The file is in the cache, so the label is PLAYING unless the
    							// service is already on this file and streaming it.
    							setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    							startAndBindAudio(intent);
    							return;
    			    		} else {
    				    	
    					    	if (playMode == PlayMode.STREAM) {
    							    Intent intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.PLAY", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class);
    								intent.putExtra("cloud.torviria.mahmudalibanna.extra.TRACK_INDEX", currentTrackIndex);
    								intent.putExtra("cloud.torviria.mahmudalibanna.extra.PLAYER_TYPE", 2);
    								int seekToPosition = getSeekPosition();
    								intent.putExtra("cloud.torviria.mahmudalibanna.extra.SEEK_TO", seekToPosition);
    								audioCacheService.setProgress(currentItem.url, seekToPosition);
    								// The inverse choice: STREAMING unless the service already
    								// plays this file locally.
    								setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
    								startAndBindAudio(intent);
    								return;
    					    	} else { 
    					    		// download first, playback starts when the download is done
    					    		if (canStartDownload(currentItem.url)) {
    					    			// canStartDownload is false while queued, downloading,
    					    			// downloaded or playing, so repeated taps do not start a
    					    			// second download.
    					    			String fileUrl = currentItem.url;
    		        		   		 	if (fileUrl != null && fileUrl.length() > 0) {
    		        		   		 		if (NetworkUtils.isExternalStorageAvailable()) {
    		        		   		 			audioCacheService.setProgress(currentItem.url, getSeekPosition());
    		        		   		 			// The PendingIntent built by
    		        		   		 			// Podcast26042.createPlayIntent for this track and a
    		        		   		 			// fresh IdGenerator id is handed to startDownload; a
    		        		   		 			// false return shows the error toast.
    		        		   		 			if (!audioCacheService.startDownload(fileUrl, false, true, Podcast26042.createPlayIntent(Podcast26042_Episode.this, playlist, currentTrackIndex, currentItem.title, IdGenerator.nextId()))) {
    		        		   		 				Toast.makeText(Podcast26042_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    		        		   		 			}
    		        		   		 		} else
    		        		   		 			Toast.makeText(Podcast26042_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    		        		   		 	}
    					    		}
    					    	}
    			    		}
    			    	} else {
    			    		Toast.makeText(Podcast26042_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    			    	}
        			}
    			}
        	}
        }
	}
	
	/**
	 * Also swaps the container's click listener, so a tap anywhere on the buttons area pauses
	 * while playing and plays otherwise.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Without a cache service nothing can be downloaded; otherwise any state except queued,
	 * downloading, downloaded and playing allows a start.
	 */
	private boolean canStartDownload(String fileUrl) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
		return (state != CacheItem.CacheState.QUEUED &&
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED &&
			state != CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * An index with no item leaves currentTrackIndex and every view as they were. Otherwise it
	 * fills the texts, then cache state, saved position, duration and menus, and ends with the
	 * live state from the audio service.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
	    	AudioItem audioItem = playlist.getItem(trackIndex);
	    	if (audioItem != null) {
	    		currentTrackIndex = trackIndex;
	    		
	    		String title = audioItem.title;
				String description = audioItem.description;
				String dateString = "";
				// The date is shown relative to now at minute resolution with abbreviated units;
				// when DateParser cannot parse it, the raw string is shown instead.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date dateCurr = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (dateCurr != null) {
						dateString = DateUtils.getRelativeTimeSpanString(dateCurr.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else
						dateString = audioItem.date;
				}
				// Stays empty in this method, so the artist heading, line and text are always
				// hidden.
				String artistString = "";
				
				TextView text = (TextView)findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}
				text = (TextView)findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) {
					// One-based for display: index 2 in a playlist of 10 passes 3 and 10 to the
					// x_of_y string.
					String trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.getCount());
					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
				    	text.setVisibility(View.GONE);
					}
				}
				text = (TextView)findViewById(R.id.date_text);
	    		if (dateString != null && dateString.length() > 0) {
	    			if (text != null) {
	        	    	text.setText(dateString);
	        	    	text.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (text != null) {
	    				text.setVisibility(View.GONE);
	    			}
	    		}
	    		text = (TextView)findViewById(R.id.description_text);
	         	if (text != null) {
	         		// A null description shows the no_description placeholder; an empty one is
	         		// shown as is.
	         		text.setText(description == null ? getString(R.string.no_description) : description);
	         	}
	        	TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	        	View artistLine = findViewById(R.id.artist_line);
	        	text = (TextView)findViewById(R.id.artist_text);
	        	if (artistString.length() > 0) {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.VISIBLE);
	        		}
	        		if (text != null) {
	        			text.setText(artistString);
	        			text.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.GONE);
	        		}
	        		if (text != null) {
	        			text.setVisibility(View.GONE);
	        		}
	        	}
	         	
	         	// ...and update control states
	         	updateCacheState(audioItem.url);
	         	// A running download keeps its bar, which the PROGRESS broadcasts keep updating.
	         	if (getCacheStatus(audioItem.url) != CacheItem.CacheState.DOWNLOADING) {
	         		hideDownloadProgress();
	         	}
    			restoreSeekProgress(audioItem.url);
    			if (audioItem.duration > 0) {
    				setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
    				if (getSeekBar() != null) {
    				    // Duration is in seconds while the bar uses milliseconds: 1800 seconds
    				    // gives a maximum of 1,800,000.
    				    seekBar.setMax(audioItem.duration * 1000);
    				}
    			}
    			updateGoToTrackItem(); 
    			refreshMenuItems();
    			// Runs last, so the live player state overrides the cached state and saved
    			// position shown above.
    			syncWithAudioService();
    			
    			getActivityTitleForAnalytics();
	    	}
		}
	}
	
	/**
	 * True whenever the service holds this playlist, whatever the player state or track.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isDownloading(String fileUrl) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
		return state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's current index with the shown one; the service is not consulted.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
	}
	
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * True when the service holds this playlist and is positioned on the shown track, even when
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrackIndex);
	}
	
	/**
	 * Null and empty URLs never match, so the empty fallback of getCurrentFileUrl matches nothing.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
	}
	
	private CacheItem.CacheState getCacheStatus(String fileUrl) {
		return audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;   
	}
	
	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent; when the service is on
	 * another track or playlist nothing happens.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("cloud.torviria.mahmudalibanna.audio.action.PAUSE", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class));
		}
	}
	
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at the shown index.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
	    	AudioItem audioItem = playlist.getItem(currentTrackIndex);
	    	if (audioItem != null) {
	    		return audioItem.url;
	    	}
		}
		return "";
	}
	
	/**
	 * Without a cache service the status text is left as it is.
	 */
	private void updateCacheState(String fileUrl) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getStatus(fileUrl));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A saved position of 0 or more moves the bar. Without a cache (-1) the bar and the time text
	 * stay as they are.
	 */
	private void restoreSeekProgress(String fileUrl) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(fileUrl);
			if (position >= 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}
	
	/**
	 * Shows the item when the service holds this playlist and its current index differs from the
	 * shown one. Example: playing track 4 while track 2 is shown makes it visible. The menu is
	 * invalidated only when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		boolean visible;
		if (gotoCurrentTrackItem != null) {
			visible = gotoCurrentTrackItem.isVisible();
			boolean nextVisible = (audioService != null && currentTrackIndex != -1) &&
					(isPlaylistPlaying() && !isCurrentTrack());
			if (visible != nextVisible) {
				gotoCurrentTrackItem.setVisible(nextVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu once, and only if
	 * one of them changed. The invalidation makes the framework rebuild the menu, and
	 * onPrepareOptionsMenu then sets these same items itself.
	 */
	private void refreshMenuItems() {
		boolean dirty = false;
		boolean visible, nextVisible;
		boolean canDownload;
        
        if (audioCacheService == null || playlist == null) { // nothing can be downloaded, hide the items that are showing
        	if (downloadItem != null) {
            	// Only visible items are touched here; setVisible(!visible) hides them.
            	if ((visible = downloadItem.isVisible()) == true) {
            		downloadItem.setVisible(!visible);
            		dirty = true;
            	}
        	}
        	if (cancelDownloadItem != null) {
            	if ((visible = cancelDownloadItem.isVisible()) == true) {
            		cancelDownloadItem.setVisible(!visible);
            		dirty = true;
            	}
        	}
        	if (deleteItem != null) {
            	if ((visible = deleteItem.isVisible()) == true) {
            		deleteItem.setVisible(!visible);
            		dirty = true;
            	}
        	}
        } else {	
        	String fileUrl = getCurrentFileUrl();
        	AudioItem currentItem = playlist.getItem(currentTrackIndex);
        	// canDownload needs a streamable item that is not in the cache yet. The download and
        	// cancel items require it; delete needs a streamable item that is in the cache.
        	canDownload = (currentItem != null && currentItem.isStreamable() && !audioCacheService.isInCache(fileUrl));
        	// The download item also needs canStartDownload, so it hides while the file is queued
        	// or downloading.
        	if (downloadItem != null) {
            	if ((visible = downloadItem.isVisible()) !=
            		(nextVisible = (canDownload && canStartDownload(fileUrl)))) {
            		downloadItem.setVisible(nextVisible);
            		dirty = true;
            	}
        	}
        	// Here cancel shows only in the DOWNLOADING state, while onPrepareOptionsMenu also
        	// shows it for QUEUED.
        	if (cancelDownloadItem != null) {
        		if ((visible = cancelDownloadItem.isVisible()) !=
        			(nextVisible = (canDownload && isDownloading(fileUrl)))) {
        			cancelDownloadItem.setVisible(nextVisible);
        			dirty = true;
        		}
        	}
        	if (deleteItem != null) {
        		if ((visible = deleteItem.isVisible()) !=
        			(nextVisible = (currentItem != null && currentItem.isStreamable() && audioCacheService.isInCache(getCurrentFileUrl())))) {
        			deleteItem.setVisible(nextVisible);
        			dirty = true;
        		}
        	}
        }
                
        if (dirty) {
        	supportInvalidateOptionsMenu();
        }
	}
	
	/**
	 * Reads the player state directly from the service and applies the same display rules as the
	 * STATE_CHANGED broadcast: controls, seek bar, blinking and status text.
	 */
	private void syncWithAudioService() {
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updateControls(playing);
			
			AudioService.PlayerState state = audioService.getPlayerState();
			if (state == AudioService.PlayerState.Playing) {
				refreshProgress();
				stopBlinking();
				setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlayerState.Paused) {
				startBlinking(); // do not reset seekbar
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				// A stopped player shows a steady time.
				stopBlinking();
				setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlayerState.Preparing) {
				stopBlinking();
				if (playlist != null) {
			    	AudioItem item = playlist.getItem(currentTrackIndex);
					// Buffering is shown only for streamable items that are not in the cache, or
					// when no cache service is bound.
					if (item != null && item.isStreamable() && (audioCacheService == null || !audioCacheService.isInCache(item.url))) 
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Looks the bar up if onStop cleared it, then shows position zero and "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");	
	}
	
	/**
	 * Looks the seek bar up again on every call. With a prepared service on this playlist and
	 * track it shows the live position and duration; otherwise it shows the cache's saved
	 * position. It then installs the seek listener and sets the buttons.
	 */
	private void refreshProgress() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean samePlaylistAndTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&  
				(audioService.trackIndex == currentTrackIndex));
	        // Both conditions are needed: a prepared player on another track would otherwise put
	        // its position on this track's bar.
	        if (audioService.isPrepared() && samePlaylistAndTrack) {
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getCurrentPosition();
				// A position of zero or below shows "0:00".
				if (position > 0) {
					seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
		        }
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00"); 
			
				if (audioService.isPlaying()) {
					// Starts the one-second ticks; progressRunnable reposts itself while playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.url);
					if (position > 0) {
						seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache service or item only the bar is reset; the time text stays
					// as it was.
					seekBar.setProgress(0);
				}
			}
					
			// Replaced on every refresh. Only user drags act: the service seeks only when it is on
			// the shown track, while the position is always saved to the cache, so a later play
			// starts from it through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            	if (fromUser && audioService != null) {
	            		if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&  
	            			(audioService.trackIndex == currentTrackIndex)) {
	            			audioService.seekTo(progress);
	            		}
	            		setCurrentTimeText(TimeFormatter.formatMillis(progress));
	            		if (audioCacheService != null) {
	    		        	audioCacheService.setProgress(getCurrentFileUrl(), progress);
	    		        }
	            	}
	            }
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	        });
		       
			updateControls(audioService.isPlaying() && samePlaylistAndTrack);
		}
	}
	
	/**
	 * Registered in onStart for state, now-playing text, position, track and error broadcasts of
	 * the audio service; the now-playing text action matches no branch and is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if ("cloud.torviria.mahmudalibanna.broadcast.STATE_CHANGED".equals(action)) {
				String stateKey = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.STATE");
				// A missing player type reads as 0 and falls into the reset branch.
				int playerType = intent.getIntExtra("cloud.torviria.mahmudalibanna.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("cloud.torviria.mahmudalibanna.extra.CURRENT_ITEM");
				// Acts only on player type 2, when the playlist's current index is the shown one
				// and the broadcast item is the playlist's current item; any other state change
				// resets this screen to idle.
				if (playerType == 2 && playlist != null && audioItem != null
	    			&& (playlist.getCurrentIndex() == currentTrackIndex &&
	    			audioItem.isSameItem(playlist.getCurrentItem()))) {
	    			// The state name from the extra is converted with PlayerState.valueOf.
	    			updateControls(AudioService.PlayerState.valueOf(stateKey) == AudioService.PlayerState.Playing);
	    			AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateKey);
	   			 	if (state == AudioService.PlayerState.Playing) {
		   			 	refreshProgress();
		   			 	stopBlinking();
		   			 	setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
	   			 	} else if (state == AudioService.PlayerState.Paused) {
		   			 	startBlinking(); // do not reset seekbar
		   			 	setStatusState(CacheItem.CacheState.PAUSED);
	   			 	} else if (state == AudioService.PlayerState.Stopped) {
		   			 	resetSeekBar();
		   			 	stopBlinking();
		   			 	setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
	   			 	} else if (state == AudioService.PlayerState.Preparing) {
						stopBlinking();
						if (playlist != null) {
					    	AudioItem item = playlist.getItem(currentTrackIndex);
							if (item != null && item.isStreamable() && (audioCacheService == null || !audioCacheService.isInCache(item.url))) 
								setStatusText(getString(R.string.buffering));
						}
					}
	   			 	
	   			 	// Playing can mean a new track elsewhere in the playlist, so the go-to item is
	   			 	// reevaluated.
	   			 	if (AudioService.PlayerState.valueOf(stateKey) == AudioService.PlayerState.Playing) {
	   			 	 	updateGoToTrackItem();
	   			 	}
	    		} else { // the state change belongs to another playlist or item
					// Shows the idle look: zero position, play button, steady time.
					resetSeekBar();
					updateControls(false);
			    	stopBlinking();
				}
	    	} else if ("cloud.torviria.mahmudalibanna.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUrl = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILE");
				// Only the shown file moves the bar; the position is also stored as that file's
				// saved progress.
				if (isCurrentFile(fileUrl)) {
					int seekToPosition = intent.getIntExtra("cloud.torviria.mahmudalibanna.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
	        			seekBar.setProgress(seekToPosition);
	        			setCurrentTimeText(TimeFormatter.formatMillis(seekToPosition));
		        	}
					if (audioCacheService != null) {
			        	audioCacheService.setProgress(fileUrl, seekToPosition);
			        }
				}				
	        } else if ("cloud.torviria.mahmudalibanna.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Shadows the field; the comparison uses the outer field, and showTrack leaves the
	        	// screen unchanged for an index with no item, including the -1 default.
	        	int currentTrackIndex = intent.getIntExtra("cloud.torviria.mahmudalibanna.extra.TRACK_INDEX", -1);
	        	if (currentTrackIndex != Podcast26042_Episode.this.currentTrackIndex) {
	        		showTrack(currentTrackIndex);
	        	}
	        } else if ("cloud.torviria.mahmudalibanna.broadcast.ERROR".equals(action)) {
	        	// The error label appears only while the audio service is bound.
	        	if (audioService != null) {
	        		setStatusState(CacheItem.CacheState.ERROR);
	        	}
	        }
	    }
	}
	
	/**
	 * Registered in onStart for the cache service's broadcasts. LOADED is filtered by cache file
	 * name; every other action acts only when its URL equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Either of the two files selected in the connection callback and in onStart counts.
			if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
				if (fileName != null && 
					(fileName.equals("audio_cache.dat") ||
					 fileName.equals("Podcast26042_cache.dat"))) {
					if (playlist != null) showCachedState();
					refreshMenuItems();
				}
			} else if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						refreshMenuItems();
					}
				} 
			} else if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "cloud.torviria.mahmudalibanna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						refreshMenuItems();						
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// Without a service the position is -1 and only the status is stored;
							// with one, the service's current position is saved together with
							// DOWNLOADED.
							int position = audioService != null ? audioService.getCurrentPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressAndStatus(url, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}  
			} else if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						// The deleted text stays for 4.5 seconds; then the status returns to
						// playing, paused or the cache's own state, and the menu items are
						// refreshed.
						setStatusText(context.getString(R.string.status_deleted));
						
						if (handler != null) {
			   				handler.postDelayed(new Runnable() {
			    				@Override
			    				public final void run() {
			    					if (audioService != null) {
			    						if (audioService.isPlaying()) {
			    							setStatusState(CacheItem.CacheState.PLAYING);
				    					} else if (audioService.isPaused()) {
				    						setStatusState(CacheItem.CacheState.PAUSED);
				    					} else if (audioCacheService != null) {
			    							setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
			    						}
			    					} else {
			    						if (audioCacheService != null) { 
			    							setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
			    						}
		    						}
			    					
			    					refreshMenuItems();
			    				}
			    			}, 4500L);
			       		}
						
						Toast.makeText(Podcast26042_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
			 			setStatusState(CacheItem.CacheState.CANCELLED);
			 			refreshMenuItems();
					}
				}
			} else if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
	   				 	refreshMenuItems();
					} 
				}
			} else if ("cloud.torviria.mahmudalibanna.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFileUrl())) {
						String statusStr = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.STATUS");
						if (statusStr != null) {
							// The status string from the extra is converted with
							// CacheState.valueOf.
							CacheItem.CacheState cacheItemState = CacheItem.CacheState.valueOf(statusStr);
							setStatusState(cacheItemState);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Updates the bar once per second while the service plays; a paused service gets one update
	 * and no repost. onStop clears seekBar, so the next tick returns and the chain ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean samePlaylistAndTrackAsUi = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&  
					(audioService.trackIndex == currentTrackIndex));
				// Another track keeps the chain running while playing but leaves the bar
				// untouched.
				if (samePlaylistAndTrackAsUi) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
	            		setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
	            		setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) { // keep updating only while playing
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Registered in onStart for the downloader's downloaded, progress, cancelled and error
	 * broadcasts; the downloaded action matches no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
	    		if (url != null && url.length() > 0) {
	    			if (url.equals(getCurrentFileUrl())) {
			    		long progressBytes = intent.getLongExtra("cloud.torviria.mahmudalibanna.extra.PROGRESS_BYTES", 0);
			 			long totalBytes = intent.getLongExtra("cloud.torviria.mahmudalibanna.extra.TOTAL_BYTES", 0);
			 			// A total of zero means the size is unknown, so the text shows only the
			 			// bytes received.
			 			if (totalBytes > 0) {
			 				setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
			 				// The bar works in kilobytes from TimeFormatter.toKilobytes; for
			 				// example, 5 MB of 10 MB fills half of it, and it hides once progress
			 				// reaches the total.
			 				int progressKB = TimeFormatter.toKilobytes(progressBytes);
			     			int totalKB = TimeFormatter.toKilobytes(totalBytes);
			     			if (downloadProgressBar == null)
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgressBar != null) {
				    			downloadProgressBar.setMax(totalKB);			    			
				    			downloadProgressBar.setProgress(progressKB);
				    			downloadProgressBar.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
							}
			     		} else {
			     			setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
			     		}
			    		refreshMenuItems();
	    			}
	    		}
   		 	} else if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.CANCELLED".equals(action)) {
   		 		String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
	    		if (url != null && url.length() > 0) {
	    			if (url.equals(getCurrentFileUrl())) {
			 			setStatusState(CacheItem.CacheState.CANCELLED);
			 			hideDownloadProgress();
			 			refreshMenuItems();
	    			}
	    		}
	    	} else if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.ERROR".equals(action)) {
   		 		String url = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
	    		if (url != null && url.length() > 0) {
	    			if (url.equals(getCurrentFileUrl())) {
			 			String errorMessage = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE");
			 			if (errorMessage != null && errorMessage.length() > 0) {
			 				setStatusText(context.getString(R.string.error_message, errorMessage));
			 			} else {
			 				setStatusState(CacheItem.CacheState.ERROR);
			 			}
			 			hideDownloadProgress();
			 			refreshMenuItems();
	    			}
	    		}
	    	}
	    }
	}
	
    /**
     * Inflates the controls stub, wires the play, pause and container views, finds the parent
     * index and restores the shown index. Track display waits for onStart, which fetches the
     * playlist and binds the services.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
				        
        setToolbarTitle(R.string.Podcast26042_activity_title);
        
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	// NO_ID leaves the inflated layout's own root id in place instead of the stub's.
        	controlsStub.setLayoutResource(R.layout.episode_controls);
        	controlsStub.setInflatedId(ViewStub.NO_ID);
        	View view = controlsStub.inflate();
        	if (view == null)
        		controlsStub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);	
	    if (playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
	    	// Long presses on play, pause and the buttons container open the context menu built in
	    	// onCreateContextMenu.
	    	registerForContextMenu(playButton);
	    }
		
	    if (pauseButton == null)
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null) {
	    	pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
    	}
    				
    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null)
    		registerForContextMenu(buttonsView);
    	
		if (parentIndex == -1) {
			// find the position of the parent activity in the class name arrays
			int ids[] = new int[] {
				R.array.activity_000_classes
			};
			
			String name = "cloud.torviria.mahmudalibanna.Podcast26042";
			int index = -1;
			// Each entry is prefixed with the package name before comparing, so an entry
			// "Podcast26042" matches the full class name; the first array with a match wins.
			for (int id : ids) {					
				String strings[] = getResources().getStringArray(id);
				String prefix = getPackageName() + ".";
				index = -1;
				for (int position = 0; position < strings.length; position++) {
					if (name.equals(prefix + strings[position])) {
						index = position;
						break;
					}
				}
				if (index != -1) {
					break;
				}
			} 
			parentIndex = index;
		}
		
		if (savedInstanceState != null) {
            // The playlist is not loaded at this point, so the restored index is displayed by
            // onStart.
            currentTrackIndex = savedInstanceState.getInt("Track");
            
            // show track information if available
            if (playlist != null && currentTrackIndex != -1) {
            	showTrack(currentTrackIndex);
            }
        }
        
        // Check if the intent has been given to start at a specific track within a playlist
        if (playlist != null && currentTrackIndex == -1) {
        	Intent intent = getIntent();
            if (intent != null) {
            	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast26042_PlaylistManager.getCurrentPlaylist();
            	showTrack(trackIndex);
            }
        }
        
	    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdLoader.load(this, adLayout);
		
        // The volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // setup custom colors if available
        applyThemeColor(-1);
    }
    
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdLoader.load(this, adLayout);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The index written under "Track" is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrackIndex);
    }
    
    /**
     * Replaces the playlist only when the manager has one, and shows a track only when the intent
     * names one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            
            Playlist playlist = Podcast26042_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) { 
            	this.playlist = playlist;
            }
            
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
            	showTrack(trackIndex);
            }
        }
    }
    
    /**
     * Fetches the playlist once and keeps it across stop and start, shows the saved or requested
     * track, then binds both services and registers the receivers that onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if (playlist == null) { 
        	playlist = Podcast26042_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
             if (currentTrackIndex != -1) {
            	showTrack(currentTrackIndex);
	        } else {
	        	Intent intent = getIntent();
	            if (intent != null) {
	            	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (trackIndex != -1) {
	                	showTrack(trackIndex);
	                }
	            }
        	}
        }
        
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
 		// Only binds; the audio service is started later by startAndBindAudio when playback
 		// begins, while BIND_AUTO_CREATE creates it for the binding.
 		if (!audioServiceConnected && !audioBindRequested) {
 			audioBindRequested = true;
		    Intent intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.START", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.mahmudalibanna.extra.PLAYER_TYPE", 2);
			// Bind to audio service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
 		}
 		
        // same pattern as done with the audioService
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.START", null, Podcast26042_Episode.this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound; BIND_ADJUST_WITH_ACTIVITY ties the
			// bound service's importance to this activity's visibility.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else {
			// When the cache connection is still up, reselect the cache files instead of binding
			// again.
			if (cacheServiceConnected && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast26042_cache.dat");
			}
		}
		
		// Ensure we have a broadcast receiver
		if (audioServiceReceiver == null) {
			// Receivers are null after onStop, so each start builds and registers fresh ones.
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.mahmudalibanna.broadcast.STATE_CHANGED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		// Ensure we have a broadcast receiver
		if (fileDownloaderReceiver == null) {
			// Download progress and outcome for the shown file come through this filter.
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		
		// Cache status, load, download and delete events come through this filter.
		if (audioCacheServiceReceiver == null) {
	        IntentFilter intentFilter =	new IntentFilter("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.LOADED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DELETED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}	
        
		// Before the audio connection arrives this does nothing; the connection callback calls it
		// again.
		refreshProgress();
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        
        // Runs while audioCacheService is still set, since the unbind below clears it.
        AudioCacheService.requestSave(this, audioCacheService);
        
        // Each unbind is paired with a bind request flag, so only bindings that were actually
        // requested are undone; all flags are reset for the next onStart.
        if (audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
    		audioBindRequested = false;
    		audioService = null;
        }
        
    	if (cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
    		cacheBindRequested = false;
    		audioCacheService = null;
        }
    	
    	if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Clearing these forces fresh lookups after a restart and ends the progress tick chain.
		statusText = null;
		seekBar = null;
    }
    
    @Override
    public void onDestroy() {
    	// Stops the blinking runnable so it does not fire after the activity is destroyed.
    	blinkTimer.stop();
    	super.onDestroy();
    }

    /**
     * Keeps references to the four dynamic items, and shows or removes the share item according to
     * shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
    	if (shareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
    			// Make sure the share entry is visible
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		item.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Sets the go-to item from the playlist's current index, and the download, cancel and delete
     * items only when downloads are enabled and both the cache service and the playlist exist;
     * otherwise all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disable Goto Current Track if not applicable
        if (gotoCurrentTrackItem != null) {
        	if (playlist != null && audioService != null) {
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			// -1 means the playlist has no current track, which hides the item.
    			int currentlyPlayingTrackIndex = playlist.getCurrentIndex();
    			gotoCurrentTrackItem.setVisible(samePlaylist &&
    				currentlyPlayingTrackIndex != -1 &&
    				currentlyPlayingTrackIndex != currentTrackIndex);
        	} else gotoCurrentTrackItem.setVisible(false);
        }
        
        // Disable Download item if not applicable for the current streamable item
        if (downloadEnabled && audioCacheService != null) {
        	// Same rules as refreshMenuItems, except that cancel also shows while the file is
        	// queued.
        	if (playlist != null) {
        		String url = getCurrentFileUrl();
			    AudioItem currentItem = playlist.getItem(currentTrackIndex);
			    boolean canDownload = (currentItem != null && currentItem.isStreamable() && !audioCacheService.isInCache(url));
			    
			    if (downloadItem != null) {
			    	downloadItem.setVisible(canDownload && canStartDownload(url));
			    }
			    if (cancelDownloadItem != null) {
			    	cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
			    }
			    if (deleteItem != null) {
			    	deleteItem.setVisible(currentItem != null && currentItem.isStreamable() && audioCacheService.isInCache(getCurrentFileUrl()));
			    }
        	} else {
				if (downloadItem != null) {
		        	downloadItem.setVisible(false);
		        }
		        if (cancelDownloadItem != null) {
		        	cancelDownloadItem.setVisible(false);
		        }
		        if (deleteItem != null) {
		        	deleteItem.setVisible(false);
		        }
			}
        } else {
			if (downloadItem != null) {
	        	downloadItem.setVisible(false);
	        }
	        if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(false);
	        }
	        if (deleteItem != null) {
	        	deleteItem.setVisible(false);
	        }
		}
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Share builds its text and leaves the switch to start the chooser intent; every other handled
     * item returns at once.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
    	
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			String message;
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1)
					showTrack(index);
				else {
					message = getString(R.string.no_current_track);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		
		case R.id.share: {
			// Without a playlist the activity title is shared. Example with a playlist: title "Ep
			// 5", artist "A", no album and a parsable date give "Ep 5 (A, date) url", which is
			// then wrapped in the listening_to string.
			String text = getTitle().toString();
        	
        	if (playlist != null) {
        		text = "";
        		AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					text = currentItem.title;
		            String artist = currentItem.artist;
		            String album = currentItem.album;
		            String date = currentItem.date;
		            
		            boolean hasArtist = (artist != null && artist.length() > 0);
		       		boolean hasAlbum = (album != null && album.length() > 0);
		       		boolean hasDate = (date != null && date.length() > 0);
					// An unparsable date adds nothing, so "Ep 5 ()" can appear when the date is
					// the only extra field.
					if (hasArtist || hasAlbum || hasDate) {
						text += " (";
						if (hasArtist) {
							text += artist;
							if (hasAlbum) {
								text += ", " + album;
							}
							if (hasDate) {
	        					Date dateCurr = DateParser.parse(date);
	        					if (dateCurr != null) {
	        						text += ", " + DateUtils.formatDateTime(this, dateCurr.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
						} else if (hasAlbum) {
							text += album;							
							if (hasDate) {
	        					Date dateCurr = DateParser.parse(date);
	        					if (dateCurr != null) {
	        						text += ", " + DateUtils.formatDateTime(this, dateCurr.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
						} else if (hasDate) {
	    					Date dateCurr = DateParser.parse(date);
							if (dateCurr != null) {
								text += DateUtils.formatDateTime(this, dateCurr.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						text += ")";
					}
					text += " ";
					text += currentItem.url;
				}
        	}
        	
			intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		}
			break;

		case R.id.delete:
			// Asks the bound service directly; otherwise a DELETE intent starts the service with
			// the URL.
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUrl());
			} else {
				intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.DELETE", null, Podcast26042_Episode.this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
			
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUrl(), false);
			} else {
				intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.DOWNLOAD", null, Podcast26042_Episode.this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
			
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
			
		case R.id.stop:
			// Only when the service holds this playlist; the STOP intent goes to whatever track
			// the service is on.
			if (isPlaylistPlaying()) {
	            intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.STOP", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class);
	            startService(intent);
	        }
			return true;
		
		case R.id.rewind:	
			if (isPlaylistPlaying()) {
				// Rewinds the service's track, clears the saved progress of the playlist's current
				// item, and resets the bar only when the service is on the shown track.
				audioService.seekTo(0);
	        	
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
					   audioCacheService.setProgress(currentItem.url, 0);
					}
				}
				
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
				}
	        }
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		return true;
	}
    
    /**
     * Builds entries only when the cache service and playlist exist. Non-streamable or cached
     * items get play, pause and stop; streamable uncached ones get download, cancel, stream, pause
     * and stop. Rewind and delete are added for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    	super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		
    	if (contextMenu == null) return;
    	
    	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
	     	AudioItem currentItem = playlist.getItem(currentTrackIndex);
	     	// A missing item is treated like a cached one and gets only the playback entries.
	     	if (currentItem == null || !currentItem.isStreamable() || audioCacheService.isInCache(getCurrentFileUrl())) {
	     		// non-streamable or already cached items only get the playback entries
	        	if (audioService != null) {
	        		if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
	        			addMenuItem(contextMenu, CONTEXT_PLAY_ID, R.string.audio_context_menu_play);
                   	}
	            	if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	            		addMenuItem(contextMenu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
                   	}
                   	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                       	addMenuItem(contextMenu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
                   	}
	        	} else {
	        		if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
	        			addMenuItem(contextMenu, CONTEXT_PLAY_ID, R.string.audio_context_menu_play);
	            	}
	        	}
	       	} else {
	       		if (Podcast26042_Episode.downloadEnabled && canStartDownload(getCurrentFileUrl())) {
	       			addMenuItem(contextMenu, CONTEXT_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
	           		addMenuItem(contextMenu, CONTEXT_DOWNLOAD_ID, R.string.audio_context_menu_download);
	       		}
	    		if (isQueuedOrDownloading(getCurrentFileUrl())) {
	           		addMenuItem(contextMenu, CONTEXT_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
	           	}
	    		String fileUrl = getCurrentFileUrl();
	    		boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
					// Stream is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					canStream = (state != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED);
					if (canStream) {
						addMenuItem(contextMenu, CONTEXT_STREAM_ID, R.string.audio_context_menu_stream);
					}
				}
	    		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	        		addMenuItem(contextMenu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
	        	}
	    		if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItem(contextMenu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
	            }
        	}
	     	// Reads the seekBar field directly; the entry appears only when the bar is past zero.
	     	if (this.seekBar != null && this.seekBar.getProgress() > 0) {
	     		addMenuItem(contextMenu, CONTEXT_REWIND_ID, R.string.audio_context_menu_rewind);
	     	}
	     	if (audioCacheService.isInCache(getCurrentFileUrl())) {
	     		addMenuItem(contextMenu, CONTEXT_DELETE_ID, R.string.audio_context_menu_delete);
	     	} 
		}
    }
    
	/**
	 * Play, stream and download-and-play leave the switch and reach the analytics call; every
	 * other handled entry returns at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem currentItem;
		Intent intent;
        
		switch (item.getItemId()) {
	        case CONTEXT_PLAY_ID:
	        	startPlayback(playMode);
	        	break;
	        	
	        case CONTEXT_STREAM_ID:
	        	startPlayback(PlayMode.STREAM);
	        	break;
	        	
	        case CONTEXT_DOWNLOAD_AND_PLAY_ID:
	        	if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null) {
						// Each download-and-play request gets a new id for its play PendingIntent.
						int id = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast26042.createPlayIntent(this, playlist, currentTrackIndex, audioItem.title, id);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
						} else {
							intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.DOWNLOAD", null, Podcast26042_Episode.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", true); 
							intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						// The break happens only when an item exists; with no playlist or item the
						// case returns without the analytics call.
						break;
					}
	        	}
	        	return true;
	        	
	        case CONTEXT_PAUSE_ID:
	        	if (isPlayingCurrentTrack()) {
	        		pausePlayback();
	        	}
	        	return true;
	            
	        case CONTEXT_STOP_ID:
	        	if (isPlaylistPlaying()) {
	            	intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.STOP", null, Podcast26042_Episode.this.getApplicationContext(), AudioService.class);
	    			startService(intent);
	            }
	        	return true;
	        	
	        case CONTEXT_REWIND_ID:
	        	if (isPlaylistPlaying()) {
	    			audioService.seekTo(0);
	            	
	    			if (audioCacheService != null && playlist != null) {
	    				currentItem = playlist.getCurrentItem(); 
	    				if (currentItem != null) {
	    				   audioCacheService.setProgress(currentItem.url, 0);
	    				}
	    			}
	    			
	    			if (getSeekBar() != null && isPlayingCurrentTrack()) {
	    				seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
	    			}
	            }
	        	return true;
	        
	        case CONTEXT_DOWNLOAD_ID: //Download
	        	if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.DOWNLOAD", null, Podcast26042_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", false);
					startService(intent);
				}
	        	return true;
	        	
	        case CONTEXT_CANCEL_DOWNLOAD_ID: //Cancel Download
	        	if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
	        	return true;
	        
	        case CONTEXT_DELETE_ID: //Delete file
	        	if (audioCacheService != null) { 
			    	audioCacheService.deleteFile(getCurrentFileUrl());
				} else {
			        intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.DELETE", null, Podcast26042_Episode.this.getApplicationContext(), AudioCacheService.class);
			    	intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", getCurrentFileUrl());
			    	startService(intent);
				}
	        	return true;
	        
	        default:
	            return super.onContextItemSelected(item);
        }
        
        getActivityTitleForAnalytics();
		
        return true;
    }
    
    /**
     * Tells the base activity not to apply its custom window color handling to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false; 
    }
    
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * The same array onCreate searches for the parent index.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26042_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * The activity is finished before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	// Stops the blinking and shows the current time
	private void stopBlinking() {
		// The view is forced visible, so stopping mid-blink never leaves the time hidden.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
	    	currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	// Starts blinking the current time while playback is paused
	private void startBlinking() {
		// Restarting an already running timer is left to RepeatingTimer.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
    
    // Context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
    /**
     * Ids 11 to 19 are added through addMenuItem and dispatched in onContextItemSelected; they are
     * kept distinct so each entry maps to one case.
     */
    private static final int CONTEXT_DOWNLOAD_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_STREAM_ID = 14;
    private static final int CONTEXT_PLAY_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_REWIND_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;
}
