/*
 * Plays one playlist through a single MediaPlayer, with every change of its state made on the main
 * thread. onStartCommand and the bound screen's methods change playback directly. playlistLoaded
 * and playlistExpanded are called from another thread, so they post to the main handler.
 * startTrack resets the player, picks the asset, the cached file or the URL as the source, and
 * prepares asynchronously; PlayerListener then starts the track, moves on when it ends and stops
 * on errors. The awaited fields, autoPlay and the Preparing state with no currentItem together
 * mark a request that waits for its playlist to load.
 */
package com.torrotor.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is bound through ServiceBinder and driven
 * by the audio actions (START, PLAY, PAUSE, STOP, PREV, NEXT); every change of playback state goes
 * out as a local broadcast, and the playlist's state field follows it so the rows can mark the
 * current track.
 */
public class AudioService extends Service {

    /**
     * Receivers get these as value.name() in STATE_CHANGED, so renaming a constant changes what
     * goes out on the wire.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * onStartCommand compares incoming actions with these strings, and the get...Action methods
     * hand them out; any other action, START included, falls through and does nothing.
     */
    private static final String ACTION_PLAY = "com.torrotor.music.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.torrotor.music.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.torrotor.music.audio.action.STOP";
    private static final String ACTION_PREV = "com.torrotor.music.audio.action.PREV";
    private static final String ACTION_NEXT = "com.torrotor.music.audio.action.NEXT";

    /**
     * The running instance. The playlist manager calls playlistLoaded and playlistExpanded
     * statically from its worker thread, so the work is posted to this instance's main handler.
     */
    private static volatile AudioService instance;

    /**
     * The track a PLAY request falls back to when it names none or an invalid one.
     */
    public int startTrackIndex = 0;

    /**
     * Set only while a PLAY request waits for its playlist to be loaded. Turning it off drops that
     * request, which is what a caller handing over its own playlist does.
     */
    private boolean autoPlay = false;
    /**
     * The fields of one waiting request: awaitPlaylist sets them all and dropAwaitedPlaylist
     * clears them all together, with awaitedTrack -1 meaning none.
     */
    private String awaitedPlaylistId;
    private int awaitedTrack = -1;
    private String awaitedTitle;
    private PendingIntent awaitedLoadIntent;

    private Playlist playlist;
    /**
     * Changed only through setState, which also copies it into the held playlist and broadcasts
     * it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until the player is reset; position, duration, pause and seek need a
     * prepared player.
     */
    private boolean prepared = false;
    /**
     * The track the player holds: both are set together in startTrack and cleared together (null,
     * -1) on stop, fail or a new wait.
     */
    private AudioItem currentItem;
    private int currentTrack = -1;
    /**
     * True when the current track plays from its URL rather than an asset or a cached file.
     */
    private boolean streaming = false;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private final PlayerListener playerListener = new PlayerListener();

    static void playlistLoaded(final Playlist loaded) {
        // The volatile field is read once into a local, so an onDestroy that clears it between the
        // null check and the post cannot break this call.
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist nobody waits for is ignored there, so stray loads are harmless.
                service.takeAwaitedPlaylist(loaded);
            }
        });
    }

    /**
     * The manager passes the playlist as it was before expansion, while the expanded one replaces
     * it in the manager and is saved to the playlist file. A request waiting for that playlist
     * loads it once more, so the load queued behind the save reads the expanded list.
     */
    static void playlistExpanded(final Playlist previous) {
        final AudioService service = instance;
        if (service == null || previous == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Resent only while the wait for this very playlist is still on and its load
                // intent has not been resent yet.
                if (service.autoPlay && service.awaitedLoadIntent != null
                        && ObjectUtils.equal(service.awaitedPlaylistId, previous.id)) {
                    PendingIntent loadIntent = service.awaitedLoadIntent;
                    // Sent once only: a load that fails again would expand and come back here.
                    service.awaitedLoadIntent = null;
                    service.sendLoadIntent(loadIntent);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static callbacks post here, so they touch fields on the same thread as
        // onStartCommand and the player listeners.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has registered itself meanwhile.
        if (instance == this) instance = null;
        if (player != null) {
            player.release();
            player = null;
        }
        // With the player gone, position, duration and seek must not reach it.
        prepared = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action with no branch leaves playback as it is.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while preparing, stopped or already paused is ignored and broadcasts
            // nothing.
            if (prepared && player.isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previousTrack moves the playlist's currentIndex itself; startTrack then plays the
            // index it chose.
            if (playlist != null && playlist.previousTrack()) {
                startTrack(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL always wraps, so NEXT on the last track goes to the first whatever repeatMode
            // says.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.MANUAL)) {
                startTrack(playlist.currentIndex());
            }
        }
        // START only binds; there is nothing to do for it here.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // A request naming a playlist this service does not hold (the autoplay after a download)
        // has that playlist loaded first and plays once playlistLoaded hands it over.
        String playlistId = intent.getStringExtra("com.torrotor.music.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra("com.torrotor.music.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped and the held playlist keeps playing.
            if (loadIntent != null) {
                awaitPlaylist(playlistId, intent.getIntExtra("com.torrotor.music.extra.TRACK_INDEX", 0),
                        intent.getStringExtra("com.torrotor.music.extra.TITLE"), loadIntent);
            }
            return;
        }
        if (playlist == null) return;
        // Example: with 5 tracks, TRACK_INDEX 7 falls back to startTrackIndex; if that is out of
        // range too, itemAt gives null and nothing happens.
        int index = intent.getIntExtra("com.torrotor.music.extra.TRACK_INDEX", startTrackIndex);
        if (!playlist.isValidIndex(index)) index = startTrackIndex;
        AudioItem item = playlist.itemAt(index);
        if (item == null) return;
        // The track the player already holds resumes when paused and goes on while playing or
        // preparing; anything else starts from the beginning.
        if (index == currentTrack && item.equals(currentItem)) {
            // Resuming keeps the position; startTrack would begin the track again.
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.itemAt(index);
        if (item == null) return;
        // An explicit start ends any wait, so a late playlistLoaded cannot replace the track just
        // chosen.
        dropAwaitedPlaylist();
        playlist.setCurrentIndex(index);
        // setDataSource needs an idle player; resetPlayer also clears prepared, so position and
        // seek calls wait for the new track.
        resetPlayer();
        currentItem = item;
        currentTrack = index;
        try {
            streaming = false;
            if (item.isAsset()) {
                String fileName = item.url;
                String folder = playlist.folder;
                // Example: folder "Audio1" and url "a.mp3" open the asset "Audio1/a.mp3"; a null
                // or empty folder opens the url as it stands.
                if (folder != null && folder.length() > 0) fileName = folder + "/" + fileName;
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, so it is released even when setDataSource throws.
                    fd.close();
                }
            } else {
                // A track saved in the shared cache plays from its file while that file is there.
                AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SHARED_CACHE_FILE);
                // An empty path means not cached; a cached entry whose file is gone also streams
                // from the URL.
                String path = (cache != null && cache.isCached(item.url)) ? cache.getFilePath(item.url) : "";
                streaming = path.length() == 0 || !new File(path).exists();
                player.setDataSource(streaming ? item.url : path);
            }
            // Receivers get STATE_CHANGED (Preparing), then TRACK_CHANGED, then the title;
            // onPrepared later turns the state to Playing.
            setState(PlaybackState.Preparing);
            Intent trackIntent = new Intent("com.torrotor.music.broadcast.TRACK_CHANGED");
            trackIntent.putExtra("com.torrotor.music.extra.TRACK_INDEX", index);
            broadcast(trackIntent);
            broadcastNowPlaying(getCurrentTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a player in the wrong state ends here; a null message falls back
            // to the exception's toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        // STOP also ends a waiting request, so a later load does not start playback.
        dropAwaitedPlaylist();
        resetPlayer();
        currentItem = null;
        currentTrack = -1;
        setState(PlaybackState.Stopped);
        // An empty text clears the now-playing line.
        broadcastNowPlaying("");
    }

    /**
     * Stops on a player failure. ERROR goes out after STATE_CHANGED, so the screen ends up showing
     * the message rather than the cleared title.
     */
    private void fail(String reason) {
        // Read before the wait and the track are cleared, so the message names the failing track
        // or the awaited title rather than the no_track text.
        String title = getCurrentTitle();
        dropAwaitedPlaylist();
        resetPlayer();
        currentItem = null;
        currentTrack = -1;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.torrotor.music.broadcast.ERROR");
        intent.putExtra("com.torrotor.music.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title, reason));
        broadcast(intent);
    }

    private void awaitPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        // The playlist held so far is given up: it no longer plays, and the screen showing it
        // resets its controls.
        resetPlayer();
        currentItem = null;
        currentTrack = -1;
        if (playlist != null) playlist.state = PlaybackState.Stopped;
        playlist = null;
        awaitedPlaylistId = playlistId;
        awaitedTitle = title;
        awaitedLoadIntent = loadIntent;
        awaitedTrack = index;
        autoPlay = true;
        // Preparing with no currentItem is how setAutoPlay recognises this wait.
        setState(PlaybackState.Preparing);
        broadcastNowPlaying(title);
        // Sent after every field is set; if it fails, fail clears them again and stops.
        sendLoadIntent(loadIntent);
    }

    private void sendLoadIntent(PendingIntent loadIntent) {
        try {
            // A cancelled intent goes to fail, which still names the awaited title in its message.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(e.toString());
        }
    }

    private void takeAwaitedPlaylist(Playlist loaded) {
        // Loads of other playlists, or loads that arrive after the wait ended, are ignored.
        if (!autoPlay || !ObjectUtils.equal(awaitedPlaylistId, loaded.id)) return;
        // Read before dropAwaitedPlaylist resets it to -1.
        int index = awaitedTrack;
        dropAwaitedPlaylist();
        // The loaded playlist takes over the current Preparing state.
        setPlaylist(loaded);
        if (loaded.isValidIndex(index)) {
            startTrack(index);
        } else {
            // An awaited index the loaded playlist lacks ends in Stopped with the title cleared.
            stop();
        }
    }

    private void dropAwaitedPlaylist() {
        autoPlay = false;
        awaitedPlaylistId = null;
        awaitedTrack = -1;
        awaitedTitle = null;
        awaitedLoadIntent = null;
    }

    private void resetPlayer() {
        // Created once, with its listeners attached once; later calls reset the same player, which
        // keeps its listeners.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(playerListener);
            player.setOnCompletionListener(playerListener);
            player.setOnErrorListener(playerListener);
            player.setOnSeekCompleteListener(playerListener);
        } else {
            player.reset();
        }
        prepared = false;
    }

    private void setState(PlaybackState value) {
        state = value;
        // Rows read the playlist's copy to mark the current track.
        if (playlist != null) playlist.state = value;
        Intent intent = new Intent("com.torrotor.music.broadcast.STATE_CHANGED");
        intent.putExtra("com.torrotor.music.extra.STATE", value.name());
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent("com.torrotor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.torrotor.music.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches with IntentFilter rules, so a receiver's filter must list
        // CATEGORY_DEFAULT or it gets none of these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the Playing broadcast, so receivers asking for position or duration get
            // real values.
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist's repeat and shuffle modes pick what follows: the same track again, the
            // next one (wrapping when all tracks repeat), or nothing after the last.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC)) {
                // With ONE_TRACK, advance returns true without moving, so the same track starts
                // again from the beginning.
                startTrack(playlist.currentIndex());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Handled here, so the player does not call onCompletion as well.
            fail("error " + what + " (" + extra + ")");
            // true tells the player the error is handled.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // A seek that completes after the player was reset is not reported.
            if (!prepared) return;
            Intent intent = new Intent("com.torrotor.music.broadcast.POSITION_CHANGED");
            intent.putExtra("com.torrotor.music.extra.SEEK_POSITION", mp.getCurrentPosition());
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes over the current playback state, so its rows mark the track that
     * plays.
     */
    public void setPlaylist(Playlist value) {
        playlist = value;
        // A null playlist is accepted and simply held.
        if (value != null) value.state = state;
    }

    public void setAutoPlay(boolean value) {
        // Turning it off while a request waits for its playlist ends that wait.
        if (!value && autoPlay) {
            dropAwaitedPlaylist();
            // Only the waiting case (Preparing with no track) goes back to Stopped; a track that
            // is preparing keeps its state.
            if (state == PlaybackState.Preparing && currentItem == null) {
                setState(PlaybackState.Stopped);
                broadcastNowPlaying("");
            }
        }
        // Setting it to true starts nothing by itself; takeAwaitedPlaylist also compares
        // awaitedPlaylistId.
        autoPlay = value;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URL when it has none. While a request waits for its
     * playlist, the title that request carried; with no track, the no_track text.
     */
    public String getCurrentTitle() {
        if (currentItem != null) {
            // An empty title falls back to the URL; a null URL falls through to the no_track text.
            if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
            if (currentItem.url != null) return currentItem.url;
        } else if (autoPlay && awaitedTitle != null && awaitedTitle.length() > 0) {
            return awaitedTitle;
        }
        return getString(R.string.no_track);
    }

    /**
     * Milliseconds into the current track, or -1 before it is prepared.
     */
    public int getPosition() {
        // -1 also while stopped, since stopping resets the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in milliseconds, or -1 when unknown (nothing prepared, or a
     * stream without a length).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True until the player has a prepared track: while one prepares, and while none is loaded.
     * A playing or paused track is prepared.
     */
    public boolean isPreparing() {
        // Also true while stopped, so callers must check state to tell stopped from loading.
        return !prepared;
    }

    /**
     * True while the current track comes from the network rather than the app's assets or the cache.
     */
    public boolean isStreamingNow() {
        return currentItem != null && streaming;
    }

    public void seekTo(int msec) {
        // The new position is broadcast once the player has reached it (onSeekComplete).
        if (prepared) player.seekTo(msec);
    }

    public Playlist.RepeatMode getRepeatModeValue() {
        // Without a playlist the defaults are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistModeValue() {
        return playlist != null ? playlist.playMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }
}
