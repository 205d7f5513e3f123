/*
 * Shows one fixed playlist of audio tracks with transport controls, a seek bar and per-track
 * context actions, while playback runs in AudioService and downloads run in AudioCacheService.
 * onCreate builds the playlist from resource arrays, or asks Audio545580_PlaylistManager to load
 * or expand it. onStart binds both services and registers local broadcast receivers; onStop saves
 * the list, unbinds and unregisters them. The playlist field, audioService and cacheService are
 * shared by the connections, receivers, click handlers and the background CacheSyncTask. Most UI
 * updates first check isPlayingCurrentPlaylist, so a service busy with another playlist leaves
 * this screen idle.
 */
package com.torrotor.music;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's click and context menu listeners, and this instance is passed to the
 * PlaylistAdapter constructor in those roles, so row taps arrive at onItemClick and row menus at
 * the two-argument onCreateContextMenu with the row position.
 */
public class Audio545580 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cased by getAnalyticsEventName into "audio_event"; ACTIVITY_TYPE carries the same text
     * for getActivityTypeForAnalytics.
     */
    private static final String AUDIO_TYPE = "Audio";
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Name of the shared preferences file that stores the REPEAT_MODE and PLAYLIST_MODE names. The
     * list scroll index, player state and current track go to getPreferences instead, which is
     * private to this activity.
     */
    private static final String PREFS_NAME = "com.torrotor.music.AudioActivity";
    /**
     * Prefixed with "Audio545580/" to form the key set on each PlaylistExpander built here, in
     * onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "playlist_987325_850642_545580";
    /**
     * 86,400,000 ms is 24 hours: the maximum age passed to the playlist manager when loading the
     * saved playlist file, from onCreate and onRestart.
     */
    private static final long PLAYLIST_EXPIRE_MILLISECS = 86400000;

    /**
     * Ids for the managed dialogs: showDialog creates each once through onCreateDialog and refills
     * it on every show through onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

//*** Audio ***
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Set when the player connection delivers its binder and cleared only in onDestroy; unbinding
     * in onStop leaves it in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart and again on connection, cleared on disconnect
     * and in onStop, so a failed bind is tried again on the next start.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop, where the reference is
     * dropped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. It is saved in instance state, and a
     * restored non-null value makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info download failed. onPrepareDialog compares against it
     * through isUrlChanged, so asking again for the same stream shows empty info at once instead
     * of downloading again. It is volatile so that a write made on another thread is seen.
     */
    volatile String lastUrl;
    /**
     * True when Playlist.isExpandable says the list comes through the playlist manager rather than
     * straight from resources. It gates loading, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu is not built yet or the item was
     * removed; showRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu replays it, and
     * it survives recreation as StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. It is set when the dialog is shown,
     * cleared by its OK button or by cancel, and saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It is replaced by the service's own instance when the service
     * already holds a matching list, and by the manager's list on load or expand broadcasts.
     */
    private Playlist playlist;
    private AudioCacheListener cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when absent; used for the
     * activity title in the share fallback text.
     */
    int activityIndex = -1;
    /**
     * Pending ringtone request, -1 meaning none: the context-menu group (1 ringtone, 2
     * notification sound, 3 alarm) and the playlist position of the chosen track.
     */
    private int pendingMenuGroup = -1;
    private int pendingPosition = -1;
    private StreamingMode streamingMode = StreamingMode.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors from onCreate; they tint the transport
     * controls and the mode indicators.
     */
    private int accentColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBound is true while connected, and serviceBinding from a bindService call until
     * onStop, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag is checked both when building the context menu and when handling the chosen item,
     * so an entry acts only while its flag is set.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share entry of the options menu is shown as an action icon; otherwise it is
     * removed from the menu.
     */
    private boolean alwaysShareIcon = true;
    /**
     * Visibility the blink task applies next to the elapsed-time text; flipped on every run.
     */
    private boolean nextCurrentTitleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from track info
     * callbacks touch the dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It is played once the service
     * and the playlist are both available, then reset.
     */
    private int pendingAutoPlayTrack = -1;

    //*** MediaPlayer ***
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, shows its current state, then syncs playlists: a
        // matching non-empty service playlist is adopted as this activity's own so both share one
        // object, an empty one receives this list, and a different non-empty list is left alone.
        // Auto-play runs only after that sync.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can give null, which is why each later use tests audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service already paused on this playlist makes the elapsed time blink at once, as
            // the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index 0 and auto-play off are set on each sync, so the service
                        // does not begin a track by itself.
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Points the list at the shared instance so rows reflect the service's
                        // current index and state.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch index is preferred over playing from track 0; both are cleared so a
                // later reconnect does not play again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons read the stored preferences, which do not depend on the connection.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Binds to the cache service, points it at the shared cache file, merges this screen's own
     * cache file into it and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheHelper = cacheService;

            // Switch the cache service to the shared cache file
            AudioCacheService service = cacheService;
            // Switch rules when the shared name differs from the current one: with no map loaded,
            // setCurrentFile(name, false); with a map but no current name, setCurrentFile(name,
            // true); with both, the current file is first saved under its own name, then the
            // switch uses false.
            String cacheFileName = AudioCacheService.SHARED_CACHE_FILE;
            if (cacheFileName.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheFileName.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.setCurrentFile(cacheFileName, true);
                        } else {
                            service.saveFile(service.currentFileName);
                            service.setCurrentFile(cacheFileName, false);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String mergeFileName = "Audio545580_cache.dat";
            // Merging runs only when the per-activity file exists and is not already the current
            // file; AudioCacheLoader receives the file name and MERGE_AND_DELETE set to true.
            if (mergeFileName.length() > 0 && !AudioCacheService.isFileNotFound(service, mergeFileName)
                    && !mergeFileName.equals(service.currentFileName)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.torrotor.music.extra.FILENAME", mergeFileName);
                intent.putExtra("com.torrotor.music.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Reconcile the playlist's cache entries with the files and the player
            cacheTask = new CacheSyncTask();
            // The task reads every field through this reference, so it must be set before execute.
            cacheTask.activity = Audio545580.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    //*** TitleBlinker ***
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        // Each run flips the elapsed-time text between visible and invisible; startTitleBlink
        // schedules the task, and stopTitleBlink removes it and shows the text again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(nextCurrentTitleVisible ? View.VISIBLE : View.INVISIBLE);
                nextCurrentTitleVisible = !nextCurrentTitleVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second while the service plays. It reposts itself
     * only while isPlaying is true, so a pause ends the loop and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String pos_str;
                    // A position of -1 means none is known and is shown as 0:00.
                    if (pos == -1) {
                        seekBar.setProgress(pos);
                        pos_str = "0:00";
                    } else {
                        seekBar.setProgress(pos);
                        pos_str = TimeFormatter.format(pos);
                    }
                    setCurrentTime(pos_str);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //*** Utility ***
    private static String getAnalyticsEventName() {
        // Gives "audio_event" for the "Audio" type.
        return AUDIO_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are non-empty
     * inside parentheses, then the URL when the item allows sharing it; an item without a title
     * gives just its URL. For title Song, artist Band and year 1999 the inner text is "Song (Band,
     * 1999)", which is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) text += year;
                    text += ")";
                } else text = title;
                if (item.shouldShareUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text is remembered even when the
        // layout lacks the view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String str) {
        // Views are looked up lazily and cached; onStop clears the title and seek bar caches so
        // those are fetched again after a restart.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(str);
    }

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(str);
    }

    private void resetSeekBar() {
        // Zeroes the bar and the elapsed text, fetching the bar first if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected, a playlist exists and Playlist.matches says the
        // service's playlist is this one; most UI updates and the player receiver depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName) {
        // False with no cache service or an empty name. Otherwise checks for the file of that name
        // in the cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(AudioCacheMap.getDirectory(), fileName).exists();
    }

    private boolean isUrlChanged(String url) {
        // True for a non-null URL different from lastUrl; a null URL counts as unchanged.
        return url != null && !url.equals(lastUrl);
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg == null || msg.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        // SEQUENTIAL draws the shuffle icon in activeColor; SHUFFLE keeps the current drawable and
        // tints it with accentColor, so the accent marks an active mode. Any other value redraws
        // the icon in activeColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in activeColor; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the plain icon, both ending in accentColor once the final color filter is
        // applied.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences through getShuffleMode and getRepeatMode.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void refreshPlaybackUi() {
        // When the service is not playing this playlist, the bar is disabled and reset, both times
        // show 0:00, the title becomes no_track and blinking stops. Otherwise the bar takes the
        // track duration as its maximum and the current position, the times are filled in, and the
        // progress loop starts if the service plays.
        boolean controlsVisible = audioService != null && isPlayingCurrentPlaylist();

        // Looked up on every call because onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (!controlsVisible) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Redraws the rows so none of them is shown as the service's current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no real title is shown yet, so text set
                    // by a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    String pos_str;
                    if (pos == -1) {
                        seekBar.setProgress(0);
                        pos_str = "0:00";
                    } else {
                        seekBar.setProgress(pos);
                        pos_str = TimeFormatter.format(pos);
                    }
                    setCurrentTime(pos_str);

                    // A duration of -1 is shown as 0:00.
                    int total_time = audioService.getDuration();
                    String time_str = "0:00";
                    if (total_time != -1) {
                        time_str = TimeFormatter.format(total_time);
                    }
                    setTotalTime(time_str);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. A drag by the user seeks the service only while it
                // plays this playlist, but the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

    private void updatePlayPauseButtons(boolean playingCurrent) {
        // Pause shows only when playing and the service is on this playlist; when both views
        // exist, exactly one of play and pause is visible.
        playingCurrent = playingCurrent && (isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    private void startTitleBlink() {
        // The running flag keeps repeated Paused events from scheduling the blink task more than
        // once.
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink() {
        // Removes pending runs, clears the flag and makes the elapsed text visible again.
        if (titleBlinker == null || currentTimeView == null) return;
        TitleBlinker blinker = titleBlinker;
        blinker.handler.removeCallbacks(blinker.task);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    //*** Audio Song Info ***
    private void setTrackInfo(AudioItem item, Track trackInfo) {
        // With real info, a non-empty description goes under the title after a blank line, and the
        // status block lists online state, current and unique listeners, peak, maximum and
        // bitrate. Without info, only the title is kept and the status block is empty. Artist,
        // album and year are always cleared, so onPrepareDialog hides those sections.
        String shoutcast;
        // Track.empty() is compared by identity, as the shared marker for no info.
        if (trackInfo != null && trackInfo != Track.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getDescription().length() > 0
                    ? item.title + newline + newline + trackInfo.getDescription() : item.title;
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final Track trackInfo) {
        // Clears the task and pending item first, then posts the dialog work to the handler, so
        // the dialog calls run on its thread whichever thread the callback came from.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed first so only the info dialog remains; the scroll
                // is reset because the text is new.
                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                setTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
                isUrlChanged(item.url);
            }
        });
    }

    // Entry points of TrackInfoLoadListener, TrackInfoTagsCallback and TrackInfoItemRunnable, which
    // reach the private track info members through these static methods.
    static void showLoadedTrackInfo(Audio545580 activity, AudioItem item, Track trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Drops the running task and the pending item without showing anything.
     */
    static void clearTrackInfoTask(Audio545580 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio545580 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio545580 activity) {
        activity.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Callback for stream info downloads. On error it records the URL in lastUrl, so the next
     * request for that stream skips the download, then shows the dialog with empty info.
     */
    class TrackInfoDownloadCallback implements TrackInfoTask.Callback {
        private AudioItem item;
        private Audio545580 activity;

        TrackInfoDownloadCallback(Audio545580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onComplete(Track trackInfo) {
            activity.showTrackInfo(this.item, trackInfo);
        }

        public void onError() {
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.lastUrl = this.item.url;
            if (activity.handler == null) {
                return;
            }
            activity.handler.post(new TrackInfoErrorRunnable(activity, this.item));
        }
    }

    /**
     * Callback for asset and other non-stream info. Unlike the stream callback it leaves lastUrl
     * alone, so a failed lookup is attempted again next time.
     */
    class TrackInfoAssetCallback implements TrackInfoTask.Callback {
        private AudioItem item;
        private Audio545580 activity;

        TrackInfoAssetCallback(Audio545580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onComplete(Track trackInfo) {
            activity.showTrackInfo(item, trackInfo);
        }

        public void onError() {
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            if (activity.handler == null) return;
            activity.handler.post(new TrackInfoAssetErrorRunnable(activity, item));
        }
    }

    /**
     * Closes the progress dialog when onPrepareDialog finds no pending item to fetch.
     */
    class TrackInfoMissingRunnable implements Runnable {
        private Audio545580 activity;

        TrackInfoMissingRunnable(Audio545580 activity) {
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
        }
    }

    /**
     * Shows the info dialog with Track.empty(), which leaves only the title and the item's
     * description.
     */
    class TrackInfoErrorRunnable implements Runnable {
        private AudioItem item;
        private Audio545580 activity;

        TrackInfoErrorRunnable(Audio545580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            activity.showTrackInfo(this.item, Track.empty());
        }
    }

    class TrackInfoAssetErrorRunnable implements Runnable {
        private AudioItem item;
        private Audio545580 activity;

        TrackInfoAssetErrorRunnable(Audio545580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            activity.showTrackInfo(this.item, Track.empty());
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; the
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancel).create().show();
    }

    private void setRingtone(int position, int ringtoneType) {
        // ringtoneType is a RingtoneManager type. Checks run in order: storage mounted, playlist
        // present, valid item, not a stream, and a phone radio for ringtones. Each failure shows a
        // long toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.itemAt(position);
            }
            if (item != null) {
                if (item.source.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the type; its result
                // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torrotor.music.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.torrotor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torrotor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellularPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
        // The result hides the ringtone menu entry and blocks ringtones on devices without a phone
        // radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return true;
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    //*** Audio Playlist ***
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the four resource arrays and save it
        // afterwards. The descriptor with key, load mode, stored modes and class name is staged
        // through the static setCurrentPlaylist before the service starts; the answer comes back
        // as PLAYLIST_EXPANDED, which hides the progress shown here.
        Intent intent = new Intent("com.torrotor.music.Audio545580.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545580_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio545580/" + PLAYLIST_ID;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio545580_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545580_track_files);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545580_track_titles);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545580_track_descriptions);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545580_track_types);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", "Audio545580_playlist.json");
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void playTrack(int position) {
        // Sets the index on this playlist but reads the item from the adapter's playlist; with no
        // item or no service nothing is sent. Otherwise the service gets this playlist and a play
        // intent with the index, and the title view is forgotten so it is looked up again. If the
        // service is not bound, the same play intent binds it and the connection refreshes the UI;
        // otherwise the UI refreshes now.
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) item = adapter.playlist.itemAt(position);
        if (item == null) return;
        if (audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.torrotor.music.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and otherwise hands it the current playlist, then
        // scrolls to the index saved by savePlaybackState, 0 by default.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play starts only when the service is preparing, or is paused on another playlist; a
        // service already paused on this list is left alone. The launch index is preferred over
        // track 0, and it is cleared even when nothing was played.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistAlreadySelected = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistAlreadySelected)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistAlreadySelected = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistAlreadySelected)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the method returns before autoPlayPending is reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track when possible
    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            Playlist current = playlist;
            // same stays true when this activity's playlist is the service's instance, or when all
            // ten compared fields are equal.
            boolean same = true;
            if (current != servicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(servicePlaylist.key, current.key)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.title, current.title)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode)
                            || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.order, current.order)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            // When they differ and the service list does not match the new one, the method returns
            // without calling setPlaylist, so the service keeps its list. Otherwise the service's
            // index is reused if its item has the URL of the playing item; else the playing item
            // is searched in the new list by equals, then by URL ignoring case. A playing item at
            // index 4 of the new list gives index 4.
            if (!same) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.currentIndex();
                if (index == -1 || !AudioItem.equalsUrl(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String url = currentItem.url;
                            if (newPlaylist.items != null && url != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // setCurrentIndex is called only with an index the new list accepts as valid, so a
                // search that found nothing leaves the new list's own index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state before it replaces the
            // service's playlist.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startTrackIndex = 0;
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored mode name, OFF when none is stored; valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) savedMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (savedMode == null) {
            if (playlist != null) savedMode = playlist.repeatMode;
            else if (audioService != null) savedMode = audioService.getRepeatModeValue();
            else savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // Same scheme as getRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
        Playlist.PlaylistMode savedMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) savedMode = Playlist.PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (savedMode == null) {
            if (playlist != null) savedMode = playlist.playMode;
            else if (audioService != null) savedMode = audioService.getPlaylistModeValue();
            else savedMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return savedMode;
    }

    private void loadPlaylist(long expireMillisecs) {
        // Asks the manager to load the saved JSON list if it is no older than the given age. It
        // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
        // expand the list from resources.
        Intent intent = new Intent("com.torrotor.music.Audio545580.PlaylistManager.action.LOAD", null, this,
                Audio545580_PlaylistManager.class);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", "Audio545580_playlist.json");
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillisecs);
        startService(intent);
    }

    private void savePlaybackState() {
        // NO_POSITION means no row is fully visible, which is stored as 0. commit() writes
        // synchronously, so the values exist before the activity stops.
        if (layoutManager == null) return;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // listIndex is read back by refreshPlaylistAdapter to restore the scroll position.
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // Stages this playlist through the static setter, then starts the manager's SAVE action
        // for the JSON file; completion is reported as PLAYLIST_SAVED.
        Intent intent = new Intent("com.torrotor.music.Audio545580.PlaylistManager.action.SAVE", null, this,
                Audio545580_PlaylistManager.class);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", "Audio545580_playlist.json");
        Audio545580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void requestWriteSettingsPermission(final int menuGroup, final int position) {
        // Stores the request, then asks whether to open the system write-settings screen for this
        // package. OK starts it with request code 50, which onActivityResult handles; Cancel, any
        // other button and dismissal clear the pending request.
        pendingMenuGroup = menuGroup;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingMenuGroup = -1;
                        pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torrotor.music"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingMenuGroup = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMenuGroup = -1;
                pendingPosition = -1;
            }
        });
    }

    private void startRingtoneRequest(final int menuGroup, final int position) {
        // menuGroup is 1, 2 or 3. Both are stored first so the permission dialog, the settings
        // screen and onRequestPermissionsResult can resume the same request later.
        pendingMenuGroup = menuGroup;
        pendingPosition = position;
        // Without storage permission, it is requested with menuGroup as the request code, so
        // onRequestPermissionsResult can map codes 1 to 3 back to ringtone types. A rationale
        // dialog comes first when the system advises one, and the pending values stay set on this
        // path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMenuGroup = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545580.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMenuGroup);
                                return;
                            default:
                                pendingMenuGroup = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMenuGroup = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio545580.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
            return;
        }
        // With the permission held, groups 1, 2 and 3 set a ringtone, notification sound or alarm;
        // other groups do nothing. The pending request is then cleared.
        switch (menuGroup) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingMenuGroup = -1;
        pendingPosition = -1;
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Applies the mode to this list and, when connected, to the service's list, then redraws
        // the rows, updates the icon, stores the mode with a synchronous commit and shows the
        // message if there is one.
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse this activity's shuffle order so both playlists stay in step
                boolean orderCopied = false;
                // The order is copied only when the service list is empty or has as many items as
                // this order, so indices line up. An order of 10 with 10 service items is copied;
                // with 12 items the service list reshuffles on its own.
                if (playlist != null && playlist.order != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.order.size() == servicePlaylist.items.size())) {
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode first, then this list; the stored preference is what
        // getRepeatMode and the icons read back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showRefreshProgress() {
        // With the menu built, the spinner shows now and the deferred flag is cleared; without it
        // the flag is set so onCreateOptionsMenu shows the spinner later.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshProgressShown = startWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
        refreshProgressShown = false;
    }

    private void applyToolbarColors(int color) {
        // Called with -1 from onCreate, which takes the accent from the toolbar theme when one
        // resolves, and with the title text color from onToolbarSwatchReady. activeColor is a tint
        // of the accent from the same theme, or the accent itself when no theme resolves.
        // Transport buttons, title and times take the accent; the shuffle and repeat indicators
        // take activeColor.
        if (color == -1) {
            int theme_id = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                color = ThemeHelper.accentFrom(ThemeHelper.loadThemeColors(this, theme_id));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        activeColor = accentColor;
        int theme_id = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            activeColor = ThemeHelper.tintFrom(ThemeHelper.loadThemeColors(this, theme_id), accentColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

//*** onItemClick
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //*** onCreateContextMenu
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the row position as the item id, which
        // onContextItemSelected decodes. Nothing is added for a missing playlist or an invalid
        // position.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info needs an item; without one the header falls back to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone radio; setRingtone checks this again.
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11-19 under the conditions onContextItemSelected checks. 15 plays as 14 does, so
        // only 14 is offered.
        if (item != null && item.isCacheable() && !item.source.isStream()) {
            // Download-and-play and download are offered only for cacheable items that are not
            // streams, matching the checks of groups 11 and 12.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (item != null && cacheService != null && cacheService.cacheMap != null
                && item.url != null && item.url.length() > 0) {
            // Cancel is offered only while the cache map reports the URL as queued or downloading.
            CacheItem.Status status = cacheService.cacheMap.getStatus(item.url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // current is true when the service plays this playlist and the row is its current track;
        // pause and stop need it.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart needs the service and either the current row or a cache service that can reset
        // stored progress, as group 18 does.
        if (audioService != null && (current || cacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (item != null) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    //*** AndromoActivity ***
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. If writing is now allowed the stored
        // request resumes through startRingtoneRequest, which may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingMenuGroup != -1 && pendingPosition != -1) {
                    startRingtoneRequest(pendingMenuGroup, pendingPosition);
                }
            } else {
                pendingMenuGroup = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //*** onClick ***
    @Override
    public void onClick(View view) {
        // Play pushes this playlist to the service and plays its current index, or 0 without a
        // playlist. Prev and next go to the service while it plays this list; otherwise they only
        // move this list's index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (view == null) return;
        int id = view.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torrotor.music.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.torrotor.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previousTrack();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode savedMode = getShuffleMode();
            if (savedMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode savedMode = getRepeatMode();
            switch (savedMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    //*** onContextItemSelected ***
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // onCreateContextMenu. Every listed group returns true, even when its conditions fail and
        // it breaks out; only unknown groups and position -1 go to super.
        Intent intent = null;
        int position = item.getItemId();
        int groupId;

        if (position != -1) {
            AudioItem audioItem;
            groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 first check the write-settings permission; without it the
                    // request is stored and the settings dialog is shown.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // The fallback share text names the activity instead of the track.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioItem.source.isStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            // Builds a play intent for AudioService with index, player type,
                            // playlist id, manager prefix, title and a pending intent that reloads
                            // the saved list, then wraps it in a pending intent. Fresh request
                            // codes from RequestCodes.next keep these pending intents from
                            // matching earlier ones, since their intents differ only in extras.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.torrotor.music.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.torrotor.music.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.torrotor.music.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.torrotor.music.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.torrotor.music.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545580_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.torrotor.music.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio545580_PlaylistManager.createLoadIntent(this,
                                    "Audio545580_playlist.json");
                            playIntent.putExtra("com.torrotor.music.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // The bound service gets the URL with the play pending intent
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.torrotor.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torrotor.music.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.torrotor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torrotor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        // Download only: the same cacheable and not-stream checks, without
                        // auto-play.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.downloadDefault(audioItem.url);
                                return true;
                            }
                            intent = new Intent("com.torrotor.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torrotor.music.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.torrotor.music.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String url = audioItem.url;
                            // Cancel goes to FileDownloader only while the item is still queued or
                            // downloading, with the URL, the current time and the current cache
                            // file name.
                            if (service.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.Status status = service.cacheMap.getStatus(url);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.torrotor.music.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.torrotor.music.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.torrotor.music.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.torrotor.music.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFileName);
                                    service.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 14:
                // Group 15 is handled exactly like 14.
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the service's current row of this playlist; start
                    // index and auto-play are reset first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // Restart of the current row seeks the service to 0; any row gets its stored
                    // progress set to 0 when a cache service is bound. Rows are redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.urlAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.urlAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, directly through the bound service or else with a
                    // DELETE intent.
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.url);
                                return true;
                            }
                            intent = new Intent("com.torrotor.music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torrotor.music.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

//*** onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and the list, restores saved dialog and title
        // state, reads the auto-play extra, then requests the saved playlist, builds it from
        // resources or waits for a manager already loading, and finally applies the colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545580_activity_title);

        //*** Music Controls Layout ***
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated layout keeps its own id; if inflation yields
        // nothing the stub is hidden.
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Initialize buttons and listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btnPrevious = (ImageButton) findViewById(R.id.prev);
        if (btnPrevious != null) btnPrevious.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) btnNext.setOnClickListener(this);
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) btnShuffle.setOnClickListener(this);
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) btnRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find index of this activity class by reading from resource array.
        if (activityIndex == -1) {
            // Entries are class names without the package: for package com.torrotor.music, entry
            // Audio545580 matches com.torrotor.music.Audio545580.
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, count = activities.length; i < count; i++) {
                if (className.equals(packagePrefix + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean trackInfoPending;
        // Keys match onSaveInstanceState. A restored pending item marks track info as pending,
        // which also sets the load age to 0 below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle refills the title view from the restored text.
            if (statusText != null) setTrackTitle(statusText);
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Consumed when the service connects or when the adapter is refreshed.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable list is loaded from its file with the 24-hour age,
        // or with 0 while track info is open or pending; a fixed list is built here from the four
        // resource arrays. If the manager is busy, its result arrives as a broadcast; on a fresh
        // start the expandable flags are computed, and a running expansion shows the spinner.
        if (!Audio545580_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_EXPIRE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio545580/" + PLAYLIST_ID;
                builder.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                builder.setItems(
                        resources.getStringArray(R.array.Audio545580_track_files),
                        resources.getStringArray(R.array.Audio545580_track_titles),
                        resources.getStringArray(R.array.Audio545580_track_descriptions),
                        resources.getStringArray(R.array.Audio545580_track_types));
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // Only this branch sets the playlist during onCreate; expandable lists arrive
                // later through the manager's broadcasts.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio545580_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

//*** onCreateDialog ***
    @Override
    protected Dialog onCreateDialog(int id) {
        // Track info dialog: OK and cancel both clear showingTrackInfo, so it is not reopened
        // after recreation. Progress dialog: cancel stops a running task, forgets the item and
        // removes the dialog, so the next show is created fresh.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    //*** onCreateOptionsMenu ***
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the action bar with its icon, or removed. Refresh stays only when
        // needRefreshAction is set, and a deferred spinner is shown now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (alwaysShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //*** onDelayedAdLoad ***
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and forgets the service, so code running afterwards finds no
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

//*** onOptionsItemSelected ***
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, the shuffle items included, are passed to super, whose result is
        // returned.
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can restore it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Prefers the service's current title, then this playlist's current item, then the
                // activity title; the shareable URL is appended when the item allows it.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on every pause.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

//*** onPrepareDialog ***
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Info dialog: each of the five sections is hidden when its text is empty. Progress
        // dialog: starts the fetch for pendingTrackItem, or posts a runnable that closes the
        // dialog when there is none.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the new text is laid
                                    // out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Streams: a new URL starts UrlTrackInfoTask, while the URL that failed last
                    // shows empty info at once. Assets open a file descriptor under the playlist
                    // folder; other items go to ShoutcastTrackInfoTask with their URL.
                    if (trackItem.source.isStream()) {
                        if (isUrlChanged(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(Audio545580.this, trackItem);
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, Track.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoAssetCallback callback = new TrackInfoAssetCallback(Audio545580.this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = trackItem.url;
                                // A missing playlist is thrown as a missing file to reuse the
                                // error path. Folder audio and URL a.mp3 give audio/a.mp3; an
                                // empty folder leaves the URL as it is.
                                if (playlist == null) throw new FileNotFoundException(fileName);
                                String rootPath = playlist.folder;
                                if (rootPath != null && !"".equals(rootPath)) {
                                    fileName = rootPath + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // On failure the task state is cleared and the dialog opens with
                                // empty info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoAssetErrorRunnable(Audio545580.this, trackItem));
                                }
                            }
                        } else {
                            ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoMissingRunnable(Audio545580.this));
                }
                break;
            default:
                break;
        }
    }

    //*** onPrepareOptionsMenu ***
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu is shown; repeat
        // falls back to the Off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int checkedItem;
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                } else {
                    checkedItem = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(checkedItem);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(checkedItem);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the menu groups used as request codes by startRingtoneRequest. A grant
        // sets that type for the stored position, a refusal does nothing, and the pending request
        // is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMenuGroup = -1;
        pendingPosition = -1;
    }

    //*** onRestart
    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, refreshes ads, then reads the manager status: EXPANDED expands
        // again, SAVED reloads with the 24-hour age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio545580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) loadPlaylist(PLAYLIST_EXPIRE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being handed over for a configuration change; onPause
        // resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

//*** onSaveInstanceState ***
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Scroll is read from the live dialog only while info is showing; otherwise no value is
        // written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

//*** onStart
    @Override
    protected void onStart() {
        // Reads the streaming mode, binds the player unless bound or binding, binds the cache
        // unless bound, registers three local receivers, then refreshes the controls.
        super.onStart();

        streamingMode = PodcastPreferences.getStreamingMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torrotor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torrotor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent("com.torrotor.music.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrotor.music.broadcast.STATE_CHANGED");
            filter.addAction("com.torrotor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torrotor.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.torrotor.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.torrotor.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrotor.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torrotor.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torrotor.music.Audio545580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

//*** onStop
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio545580_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still in flight, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart; the spinner is
        // removed and the deferred flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the control bar background as it is; the title text color becomes
        // the accent through applyToolbarColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //*** BroadcastReceiver ***
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrotor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torrotor.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's list with the
     * stored modes, merge it into the service, refresh the list and icons, and push it to the
     * service when it was in step with the old list; LOADED also saves and refreshes the controls,
     * EXPANDED hides the spinner. NOT_LOADED expands from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = true;
                // Decided against the old list before it is replaced: true when the service is
                // bound and holds either no list or one matching this activity's list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedPlayMode = getShuffleMode();
                Playlist loadedPlaylist = Audio545580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playMode = savedPlayMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedPlayMode = getShuffleMode();
                Playlist loadedPlaylist = Audio545580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playMode = savedPlayMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torrotor.music.Audio545580.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is mapped with valueOf; only ERROR_EXPANDING hides the spinner.
                String statusString = intent.getStringExtra("com.torrotor.music.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) status = PlaylistStatus.valueOf(statusString);
                if (status == PlaylistStatus.ERROR_SAVING) {
                } else if (status == PlaylistStatus.ERROR_LOADING) {
                } else if (status == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshProgress();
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
     * Updates the controls from player broadcasts, ignoring every one of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.torrotor.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.torrotor.music.extra.STATE");
                intent.getIntExtra("com.torrotor.music.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows the new title with pause visible and zeroed time; Stopped resets
                // the bar and blanks a real title; Playing refreshes everything, which restarts
                // the progress loop; Paused shows play and blinks the time. Rows are redrawn after
                // every state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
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
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.torrotor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torrotor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torrotor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torrotor.music.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped with a real title shown, new text
                // blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.torrotor.music.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.torrotor.music.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    //*** Audio Cache ***
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles, in the background, the cache entries of this playlist with the files on
         * storage and with the player state. The activity field must be set before execute, and
         * the result tells onPostExecute whether to redraw the rows.
         */
        Audio545580 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean canWriteExternal = false;
                String state = Environment.getExternalStorageState();
                // Read-only mounts count too for this check of cached files.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    canWriteExternal = true;
                }
                boolean wifiAllowed = Connectivity.isWifiAllowed();

                // With a service, the current item comes from it only when it plays this list;
                // otherwise AudioItem.empty() stands in.
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem item;
                    if (currentPlaylist) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem == null) continue;

                        String uri = playlistItem.url;
                        // URLs are normalized and then compared ignoring case.
                        boolean isCurrentItem = item != null && playlistItem.url != null && item.url != null
                                && AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(item.url));
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned entry whose file is gone is unmarked. An unpinned
                            // downloaded entry is marked saved when its file exists, else reset to
                            // NONE; both count as a change.
                            if (cacheItem.pinned) {
                                if (!(canWriteExternal && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.markItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (canWriteExternal && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.markItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries are downloaded when Wi-Fi use is allowed; entries
                            // left PLAYING or STREAMING that are not the current track become
                            // STOPPED.
                            if (wifiAllowed && status == CacheItem.Status.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.source.isStream()) {
                                    activity.cacheService.downloadDefault(playlistItem.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!currentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // when paused, and is skipped otherwise.
                        if (currentPlaylist && isCurrentItem) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreamingNow()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) continue;

                        String uri = item.url;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (canWriteExternal && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.markItemSaved(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (canWriteExternal && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.markItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if (isCancelled() || !changed) return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
