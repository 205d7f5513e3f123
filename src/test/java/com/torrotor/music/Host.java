/*
 * Stands in for the device's system side in Robolectric tests, so the app's services and media
 * code behave as they would on a device. launch registers the service binds before building the
 * screen, and settle then runs everything the app queued: started-service intents go to start,
 * which creates services through service and calls onStartCommand, background loopers and
 * AsyncTasks run, and the main looper idles. All state is static and belongs to one test's
 * application, and device rebuilds it whenever the application changes, so every entry point calls
 * device first. Media data sources are named by their content through describe, and durations and
 * tags are read from the WAV bytes.
 */
package com.torrotor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * The device's part under Robolectric, which runs no service by itself: hands every service
 * intent the app starts to the real service class, connects binds to real services, runs the
 * services' loopers and tells the media shadows what each data source holds, read from the
 * audio file itself.
 */
public final class Host {

    /**
     * The application the static state below was set up for; device compares it with the current
     * one to tell that a new test has begun.
     */
    private static Application app;
    /**
     * One controller per service class, so every start and bind for a class reaches the same
     * instance, as on a device.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Durations registered by duration, looked up by the exact data source string before any WAV
     * parsing is tried.
     */
    private static final Map<String, Integer> durations = new HashMap<>();
    /**
     * Counts up across all start commands so each gets a new id; it is not cleared with the other
     * state.
     */
    private static int startId;
    /**
     * AsyncTasks handed to threads and not yet finished; settle waits until this reaches zero.
     */
    private static final AtomicInteger tasks = new AtomicInteger();
    private static final ExecutorService threads = Executors.newCachedThreadPool();

    private Host() {}

    /** Starts the app from its launcher intent. */
    public static ActivityController<Audio545580> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The binds are registered before the activity is built, because a screen that binds while it
     * is created would otherwise find no service to connect to. The final settle runs whatever the
     * screen's setup started or sent.
     */
    public static ActivityController<Audio545580> launch(Intent intent) {
        device();
        bindable(AudioCacheService.class, null, "com.torrotor.music.AudioCache.action.START");
        bindable(AudioService.class, "com.torrotor.music.audio.action.START", "com.torrotor.music.audio.action.PLAY");
        intent.setClass(app, Audio545580.class).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Audio545580> controller = Robolectric.buildActivity(Audio545580.class, intent).setup();
        settle();
        return controller;
    }

    /** The running instance of a service class, created on first use as the device would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        device();
        ServiceController<?> controller = services.get(cls);
        if (controller == null) {
            // The service is created but not started: onStartCommand comes only later, through
            // start, so a service fetched here first sees onCreate alone.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** The duration the media player finds at a remote URL. */
    public static void duration(String url, int ms) {
        // device runs before the put, so a reset for a new test cannot wipe this entry afterwards.
        device();
        durations.put(url, ms);
    }

    /** Lets time pass on the main thread, then runs whatever that started. */
    public static void advance(long ms) {
        // idleFor moves the main looper's clock forward and runs the messages due within ms;
        // settle then follows up on the services and tasks those messages started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /**
     * Runs started services, background loopers, AsyncTasks and the main looper until nothing
     * is left to do.
     */
    public static void settle() {
        device();
        // A pass counts as quiet when it found no started service, no pending AsyncTask and
        // nothing waiting on the main looper. Only three quiet passes in a row end the loop, so
        // work started late in one pass is picked up by the next. Idling the background loopers
        // does not count as work by itself.
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = false;
            // The update clause marks the pass busy after each intent it handles, so an empty
            // queue leaves busy unchanged.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper()) continue;
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException quit) {
                    // a looper that has quit has nothing left to run
                }
            }
            // The tasks run on real threads and are not run here, so this only waits for them;
            // whatever they post is handled by the main looper idle below or by the next pass.
            while (tasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // This is checked before idling, because after idle the looper reports idle and the
            // check would always pass.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) busy = true;
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents without a component are dropped, since only an explicit intent can be matched to
        // a class here.
        if (component == null) return;
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            service(cls);
            // Each start gets flags 0 and the next start id. The service is created first if
            // needed, so onCreate always comes before onStartCommand.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + component, e);
        }
    }

    /** Connects binds with these actions to the running service; the last one is the default. */
    private static void bindable(Class<? extends Service> cls, String... actions) {
        ComponentName name = new ComponentName(app, cls);
        // onBind is called once here with a plain intent, and that one binder is handed back for
        // every matching bind afterwards.
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        for (String action : actions) {
            // Each action registers its own bind intent for the class; a null action, as for
            // AudioCacheService, registers the bare explicit intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), name, binder);
        }
        // The fallback for binds that match no registered intent is set again on every call, so
        // after launch it points at the class bound last.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }

    /** Sets the device up once for each test's application. */
    private static void device() {
        // Robolectric gives each test a new application, so a changed instance means all static
        // state must be rebuilt; repeated calls within one test do nothing.
        if (app == RuntimeEnvironment.getApplication()) return;
        app = RuntimeEnvironment.getApplication();
        services.clear();
        durations.clear();
        // The device's storage is mounted, and AsyncTasks run on threads the host counts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each task is counted before it reaches a thread and uncounted in finally, so a task that
        // throws still lets settle finish.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        // A file descriptor's data source is named by its content, so the same audio is known
        // whichever descriptor opens it.
        DataSource.setFileDescriptorTransform(Host::describe);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The lookup order is a URL registered with duration, then a content name, then a file
            // path. For example, a name media:1a2b3c4d:3000 yields 3000, the text after the last
            // colon.
            String name = name(source);
            Integer ms = durations.get(name);
            if (ms == null && name.startsWith("media:")) ms = Integer.valueOf(name.substring(name.lastIndexOf(':') + 1));
            if (ms == null && new File(name).isFile()) ms = wavDuration(name);
            // A negative value means the bytes held no WAV duration, and null leaves the player
            // with no media info for that source.
            return ms == null || ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
        try {
            // Robolectric lists every asset by its full path.
            for (String file : app.getAssets().list("")) {
                // Each WAV asset is parsed now, so its metadata is in place before the app queries
                // the retriever.
                if (file.endsWith(".wav")) tags(file);
            }
            // A new device has no receivers left from an earlier test's application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static singleton makes the next getInstance build a fresh one for the
            // new application.
            instance.set(null, null);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the tags of an asset's LIST/INFO chunk with the metadata retriever. */
    private static void tags(String asset) throws IOException {
        // The descriptor covers the asset inside the package, so reads start at its offset and use
        // its length.
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        // The source is built before close because the transform reads the header through the
        // still-open descriptor.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ByteBuffer wav = read(fd.getFileDescriptor(), fd.getStartOffset(), (int) fd.getLength());
        fd.close();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // These are paired by index with keys: the name, artist, product and creation-date ids map
        // to title, artist, album and year.
        String[] ids = {"INAM", "IART", "IPRD", "ICRD"};
        // The loop walks the top-level RIFF chunks after the 12-byte RIFF/WAVE header. Each chunk
        // has a 4-byte id and a little-endian 4-byte size, and odd sizes are padded to even. For
        // example, a chunk of size 5 at offset 12 puts the next chunk at 12 + 8 + 5 + 1 = 26.
        for (int pos = 12; pos + 8 <= wav.limit(); ) {
            String id = chunkId(wav, pos);
            int size = wav.getInt(pos + 4);
            // Only a LIST chunk of form INFO carries tags. Its subchunks start after the chunk
            // header and the form id, and they end at pos + 8 + size.
            if (id.equals("LIST") && chunkId(wav, pos + 8).equals("INFO")) {
                for (int sub = pos + 12; sub + 8 <= pos + 8 + size; ) {
                    int len = wav.getInt(sub + 4);
                    for (int k = 0; k < ids.length; k++) {
                        if (ids[k].equals(chunkId(wav, sub))) {
                            byte[] text = new byte[len];
                            wav.position(sub + 8);
                            wav.get(text);
                            // INFO strings are NUL-terminated and may be padded, so the NULs are
                            // removed before the value is stored.
                            ShadowMediaMetadataRetriever.addMetadata(source, keys[k], new String(text, "UTF-8").replace("\0", ""));
                        }
                    }
                    sub += 8 + len + (len & 1);
                }
            }
            pos += 8 + size + (size & 1);
        }
        // Duration and bitrate are added for every WAV asset, whether it has tags or not.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(wavDuration(wav)));
        // The byte rate is read at offset 28, where it sits when the fmt chunk comes right after
        // the header, and bytes per second are turned into bits. For example, 88200 bytes/s gives
        // 705600.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                String.valueOf(wav.getInt(28) * 8));
    }

    /** The string a data source was made from; DataSource keeps it to itself. */
    private static String name(DataSource source) {
        try {
            // The private field is read by reflection; for a file descriptor source it holds the
            // content name made by describe.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the first 4096 bytes are hashed, so every descriptor onto the same audio yields the
     * same name. The duration travels inside the name so the media info provider can read it back.
     */
    private static String describe(FileDescriptor fd, long offset) {
        ByteBuffer head = read(fd, offset, 4096);
        CRC32 crc = new CRC32();
        crc.update(head.array(), 0, head.limit());
        return "media:" + Long.toHexString(crc.getValue()) + ":" + wavDuration(head);
    }

    private static ByteBuffer read(FileDescriptor fd, long offset, int length) {
        // Positional reads leave the descriptor's own position alone, and the channel is not
        // closed because that would close the descriptor the app still uses.
        FileChannel channel = new FileInputStream(fd).getChannel();
        // The buffer is little-endian because RIFF stores its integers that way.
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Reading continues until the buffer is full or the channel returns 0 or -1 at the
            // end. flip then sets the limit to the count read, so a 1000-byte file asked for 4096
            // gives a limit of 1000.
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) { }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Returns -1 when the file cannot be read, which the media info provider treats as no
     * duration.
     */
    private static int wavDuration(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return wavDuration(read(in.getFD(), 0, 4096));
        } catch (IOException e) {
            return -1;
        }
    }

    /** The duration in ms from a PCM WAV header, or -1 when the bytes are no WAV file. */
    private static int wavDuration(ByteBuffer wav) {
        // A buffer under 12 bytes, or one without the RIFF and WAVE ids, is rejected before any
        // chunk is read.
        if (wav.limit() < 12 || !chunkId(wav, 0).equals("RIFF") || !chunkId(wav, 8).equals("WAVE")) return -1;
        int byteRate = 0;
        for (int pos = 12; pos + 8 <= wav.limit(); ) {
            String id = chunkId(wav, pos);
            int size = wav.getInt(pos + 4);
            // The byte rate sits 16 bytes into the fmt chunk, after its header, format, channel
            // count and sample rate. A data chunk seen before fmt is skipped because byteRate is
            // still 0.
            if (id.equals("fmt ")) byteRate = wav.getInt(pos + 16);
            // For example, 264600 data bytes at 88200 bytes/s give 264600 * 1000 / 88200 = 3000
            // ms. The long multiply keeps size * 1000 from overflowing an int.
            if (id.equals("data") && byteRate > 0) return (int) (size * 1000L / byteRate);
            pos += 8 + size + (size & 1);
        }
        // This is reached when no data chunk header lies within the buffer, for example when the
        // header runs past the 4096 bytes read.
        return -1;
    }

    private static String chunkId(ByteBuffer buffer, int pos) {
        // An out-of-range id comes back empty, so callers' comparisons fail instead of throwing.
        if (pos + 4 > buffer.limit()) return "";
        byte[] id = new byte[4];
        for (int i = 0; i < 4; i++) id[i] = buffer.get(pos + i);
        return new String(id, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
