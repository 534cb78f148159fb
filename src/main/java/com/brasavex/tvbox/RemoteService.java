/*
 * Keeps the phone's media session and notification in step with the TV player over HTTP, and turns
 * their buttons into commands for the TV. start() saves server, token and an enabled flag to
 * preferences; onStartCommand reloads them, enters the foreground and starts a self-repeating poll
 * on a worker thread. Each poll GETs /api/player, updates the fields, then posts publish() to the
 * main thread to refresh the metadata, playback state, volume and notification. Session callbacks,
 * notification actions and the VolumeProvider queue POSTs to /api/control through send() or
 * sendVolume(), and each POST schedules a follow-up fetch. A 401 from any request clears the
 * enabled flag and stops the service.
 */
package com.brasavex.tvbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.VolumeProviderCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Foreground service that turns the phone into a media-key remote for the
 * TVBox on the TV. It publishes a MediaSession (drives the shade player
 * + lockscreen + Bluetooth buttons); commands go straight to the TV's REST API,
 * state is polled from it.
 */
public class RemoteService extends Service {

    /**
     * Preference keys used: "server", "token", "enabled" (set by start, cleared by stop,
     * ACTION_STOP and a 401) and "volumeKeys" (read once in onCreate, default true).
     */
    static final String PREFS = "tvbox_remote";
    static final String ACTION_START = "com.brasavex.tvbox.START";
    static final String ACTION_STOP = "com.brasavex.tvbox.STOP";
    /**
     * Carries a JSON control command in the "cmd" extra; cmdIntent builds these for the
     * notification actions, and onStartCommand forwards them to send().
     */
    private static final String ACTION_CMD = "com.brasavex.tvbox.CMD";

    private static final String CHANNEL = "tvbox_remote";
    private static final int NOTIFICATION_ID = 7301;
    private static final String TAG = "TvboxRemote";

    /**
     * Session and notification updates are posted here, while network work goes to worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread thread;
    /**
     * Every HTTP call in this class runs on this single thread, so requests go out one at a time
     * in the order they were posted.
     */
    private Handler worker;

    private MediaSessionCompat session;
    private VolumeProviderCompat volumeProvider;

    /**
     * Reloaded from preferences on each onStartCommand; server is prefixed verbatim to paths such
     * as "/api/player".
     */
    private String server = "";
    private String token = "";
    private boolean running = false;
    private String status = "idle";
    private String source = "none";
    private String title = "";
    private String subtitle = "";
    private String posterUrl = null;
    private Bitmap poster = null;
    /**
     * Seconds, as the TV reports them; publish converts them to milliseconds for the session.
     */
    private double position = 0, duration = 0;
    /**
     * Read and written under synchronized(this) together with lastVolumeCmd, because the volume
     * callbacks and fetchState both update it.
     */
    private int volume = 50; // 0..100
    private boolean muted = false;
    private boolean tvOnline = false; // tvConnected — drives reachability honesty
    /** Non-empty while the TV is inside a skippable segment (e.g. "Реклама в
     *  ролике · 0:42") — surfaces a one-tap skip action on the shade. */
    private volatile String skipLabel = "";
    // Don't let a poll clobber the volume we just set before the TV applies it.
    private long lastVolumeCmd = 0;

    // Latest wanted volume (0..100). Latest-wins: rapid VolumeProvider calls
    // collapse into one HTTP request, so the queue can't grow.
    private volatile int pendingVolume = -1;

    /** The running service instance, if any. */
    private static volatile RemoteService current;

    /** (Un)claims the phone volume keys for the TV on the running service. */
    static void applyVolumeKeys(boolean on) {
        // Reads the volatile field once into a local, so a concurrent onDestroy clearing it cannot
        // null the reference between the check and the post.
        RemoteService service = current;
        if (service == null) return;
        service.main.post(() -> service.setVolumeRouting(on));
    }

    /**
     * Remote playback makes the hardware volume keys drive volumeProvider instead of the phone's
     * own music stream; local playback hands them back to STREAM_MUSIC.
     */
    private void setVolumeRouting(boolean on) {
        if (session == null) return;
        if (on) {
            session.setPlaybackToRemote(volumeProvider);
        } else {
            session.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Repeats itself on the worker thread and stops rescheduling once running is false; onDestroy
     * also removes any pending run.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            fetchState();
            boolean live = "playing".equals(status) || "loading".equals(status);
            // Track the TV tightly while it's over an ad break so the skip
            // button appears the moment the segment starts (and right as it
            // ends) instead of up to 8s late.
            boolean inSkip = !skipLabel.isEmpty();
            // Delay after each fetch: 1.5 s while a skip label is set, 2.5 s while playing or
            // loading, otherwise 8 s.
            worker.postDelayed(this, inSkip ? 1500 : (live ? 2500 : 8000));
        }
    };
    // Single coalesced follow-up fetch (avoids pending-callback build-up).
    private final Runnable fetchLater = this::fetchState;

    /**
     * Saves the settings before starting, because onStartCommand reads them back and stops itself
     * if any is missing. On Android O and later the service must then call startForeground, which
     * onStartCommand does.
     */
    static void start(Context context, String server, String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("server", server).putString("token", token)
                .putBoolean("enabled", true).apply();
        Intent intent = new Intent(context, RemoteService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Clearing "enabled" first means a sticky restart, or a start already in progress, stops
     * itself in onStartCommand.
     */
    static void stop(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", false).apply();
        context.stopService(new Intent(context, RemoteService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The worker thread and handler exist before anything in this method can post to them.
        thread = new HandlerThread("tvbox-remote");
        thread.start();
        worker = new Handler(thread.getLooper());
        createChannel();

        session = new MediaSessionCompat(this, "TVBox");
        // Both play and pause send PLAY_PAUSE, so the TV decides which way to toggle.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { send("{\"type\":\"PLAY_PAUSE\"}"); }
            @Override public void onPause() { send("{\"type\":\"PLAY_PAUSE\"}"); }
            @Override public void onSkipToNext() { send("{\"type\":\"NEXT\"}"); }
            @Override public void onSkipToPrevious() { send("{\"type\":\"PREVIOUS\"}"); }
            @Override public void onStop() { send("{\"type\":\"STOP\"}"); }
            @Override public void onSeekTo(long pos) {
                // The session gives milliseconds and the TV takes seconds: 90500 ms is sent as
                // 90.5.
                send("{\"type\":\"SEEK\",\"position\":" + (pos / 1000.0) + "}");
            }
            // Fast-forward and rewind become fixed relative jumps of 10 seconds either way.
            @Override public void onFastForward() { send("{\"type\":\"SEEK_RELATIVE\",\"delta\":10}"); }
            @Override public void onRewind() { send("{\"type\":\"SEEK_RELATIVE\",\"delta\":-10}"); }
        });
        // Tapping the media shade opens the app.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 keeps this PendingIntent separate from the notification's content intent,
        // which uses code 0 with the same Intent.
        session.setSessionActivity(PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Route the phone's volume keys to the TV: a remote VolumeProvider
        // reports/accepts 0..100 and we map it to the TV's 0..1.
        volumeProvider = new VolumeProviderCompat(
                VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, volume) {
            // Each key press moves the volume 5 steps, clamped to 0..100: at 98 a +1 press gives
            // 100. Direction 0 sends nothing. The timestamp tells fetchState not to overwrite the
            // new value for 2.5 s.
            @Override public void onAdjustVolume(int direction) {
                if (direction == 0) return;
                int next = Math.max(0, Math.min(100, getCurrentVolume() + direction * 5));
                setCurrentVolume(next);
                synchronized (RemoteService.this) {
                    volume = next;
                    lastVolumeCmd = System.currentTimeMillis();
                }
                sendVolume(next);
            }
            // Absolute value from a volume slider, handled the same way as a key press but without
            // the step size or clamping.
            @Override public void onSetVolumeTo(int volume) {
                setCurrentVolume(volume);
                synchronized (RemoteService.this) {
                    RemoteService.this.volume = volume;
                    lastVolumeCmd = System.currentTimeMillis();
                }
                sendVolume(volume);
            }
        };
        // Volume-key routing follows the stored user preference.
        setVolumeRouting(getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean("volumeKeys", true));
        session.setActive(true);
        // Set last, so applyVolumeKeys only ever reaches an instance whose session and volume
        // provider are built.
        current = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service; that case falls through to
        // the preference check.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The command is queued before the preference check, so it still reaches the worker even
        // if the checks below then stop the service.
        if (ACTION_CMD.equals(action) && intent.getStringExtra("cmd") != null) {
            send(intent.getStringExtra("cmd"));
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        server = prefs.getString("server", "");
        token = prefs.getString("token", "");
        // If the service is disabled or has no server or token, it stops without asking to be
        // restarted.
        if (!prefs.getBoolean("enabled", false) || server.isEmpty() || token.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Enters the foreground on every start command, as startForegroundService requires, but
        // the running flag makes sure only one poll loop is started.
        startInForeground();
        if (!running) {
            running = true;
            worker.post(poll);
        }
        return START_STICKY;
    }

    private void startInForeground() {
        Notification notification = buildNotification();
        // Android Q and later take a foreground service type, here media playback; older versions
        // get 0.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
        } catch (Exception error) {
            Log.w(TAG, "startForeground failed", error);
            stopSelf();
        }
    }

    /**
     * Runs on the worker thread. A null body means a 401 (already handled by stopping) or an error
     * response with no body.
     */
    private void fetchState() {
        try {
            JSONObject body = http("GET", "/api/player", null);
            if (body == null) return; // 401 already handled (stopped)
            JSONObject presence = body.optJSONObject("presence");
            // A missing "presence" object counts as the TV being offline.
            tvOnline = presence != null && presence.optBoolean("tvConnected", false);
            JSONObject data = body.optJSONObject("data");
            if (data != null) {
                status = data.optString("status", "idle");
                source = data.optString("source", "none");
                title = data.optString("title", "");
                String artist = data.optString("artist", "");
                // A non-empty "artist" takes priority over "subtitle" as the second line.
                subtitle = artist.isEmpty() ? data.optString("subtitle", "") : artist;
                position = data.optDouble("position", 0);
                duration = data.optDouble("duration", 0);
                // Skippable segment on the TV (ads/sponsor) → label for the
                // shade's one-tap skip action; the TV performs the skip itself.
                JSONObject skip = data.optJSONObject("skip");
                if (skip != null) {
                    double skipStart = skip.optDouble("start", 0);
                    double skipEnd = skip.optDouble("end", 0);
                    // The label shows the segment length as m:ss. For example, start 12.3 and end
                    // 54.6 give 42.3, which rounds to 42 and shows "0:42"; 125 seconds shows
                    // "2:05". A negative length is clamped to 0.
                    long secs = Math.max(0, Math.round(skipEnd - skipStart));
                    skipLabel = "Реклама в ролике · " + (secs / 60) + ":"
                            + String.format(java.util.Locale.US, "%02d", secs % 60);
                } else {
                    skipLabel = "";
                }
                // Don't clobber mid-adjustment correction OR while a volume
                // command is still in flight (posted but not yet applied on the
                // TV) — without this the slider snaps back + flickers.
                synchronized (this) {
                    // Server values are taken only once 2.5 s have passed since the last local
                    // volume change. The TV's 0..1 scale becomes 0..100, so 0.37 becomes 37; a
                    // missing value gives 50.
                    if (System.currentTimeMillis() - lastVolumeCmd > 2500) {
                        volume = (int) Math.round(data.optDouble("volume", 0.5) * 100);
                        muted = data.optBoolean("muted", false);
                    }
                }
                String newPoster = data.optString("poster", "");
                // An empty poster, or one starting with "music-cover:", is treated as no poster.
                if (newPoster.isEmpty() || newPoster.startsWith("music-cover:")) newPoster = null;
                // Null-safe comparison, so the bitmap is reloaded (synchronously on the worker)
                // only when the poster URL actually changes, including to or from null.
                if (newPoster == null ? posterUrl != null : !newPoster.equals(posterUrl)) {
                    posterUrl = newPoster;
                    poster = newPoster != null ? loadBitmap(newPoster) : null;
                }
            }
            // Posted to the main thread even when "data" is absent, so the offline or online state
            // still reaches the notification.
            main.post(this::publish);
        } catch (Exception error) {
            Log.w(TAG, "poll failed: " + error.getMessage());
        }
    }

    /**
     * Latest wins: every call overwrites pendingVolume and posts a task, and the first task to run
     * takes the current value and resets it to -1. If presses set 55, 60 and 65 before the worker
     * runs, one request sends 0.65 and the other two tasks return early.
     */
    private void sendVolume(int value) {
        pendingVolume = value;
        worker.post(() -> {
            int v = pendingVolume;
            if (v < 0) return;
            pendingVolume = -1;
            try {
                http("POST", "/api/control", "{\"type\":\"VOLUME\",\"volume\":" + (v / 100.0) + "}");
            } catch (Exception error) {
                Log.w(TAG, "volume failed: " + error.getMessage());
            }
            // Confirm once a little after the in-flight guard expires, then yield
            // to the periodic poll.
            if (pendingVolume < 0) {
                // Scheduled 2.6 s out, just after fetchState's 2.5 s guard ends, so that fetch
                // reads back the TV's real volume. It is skipped while a newer value is pending,
                // because that value's own task will schedule it.
                worker.removeCallbacks(fetchLater);
                worker.postDelayed(fetchLater, 2600);
            }
        });
    }

    private void send(String json) {
        worker.post(() -> {
            try {
                // Failures are only logged, and a follow-up fetch 400 ms later still runs to show
                // the TV's real state.
                http("POST", "/api/control", json);
            } catch (Exception error) {
                Log.w(TAG, "control failed: " + error.getMessage());
            }
            worker.postDelayed(this::fetchState, 400);
        });
    }

    /**
     * Throws on connection or JSON errors, and callers catch and log them. Responses of 400 and
     * above still have their error body parsed as JSON.
     */
    private JSONObject http(String method, String path, String bodyJson) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        if (bodyJson != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bodyJson.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // Stopping is posted to the main thread; returning null tells fetchState to skip updating
        // its state.
        if (code == 401) { // token revoked / rotated
            main.post(() -> {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                stopSelf();
            });
            return null;
        }
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) return null;
        return new JSONObject(readAll(stream));
    }

    /**
     * Reads the whole stream into memory, closes it and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
        stream.close();
        return out.toString("UTF-8");
    }

    /**
     * A "data:" URI is Base64-decoded from after its first comma. URLs starting with "http" are
     * downloaded and decoded at half width and height (a quarter of the pixels). Any other form,
     * or any failure, gives null.
     */
    private Bitmap loadBitmap(String url) {
        try {
            if (url.startsWith("data:")) {
                int comma = url.indexOf(',');
                byte[] data = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if (url.startsWith("http")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                try (InputStream in = conn.getInputStream()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Runs on the main thread and does nothing once the service has stopped.
     */
    private void publish() {
        if (!running) return;
        // Counts as idle when there is no source or the status is idle; an offline TV takes
        // priority over both in the texts below.
        boolean idle = "none".equals(source) || "idle".equals(status);
        // Reachability honesty: an unreachable TV must not masquerade as "nothing
        // playing" — the user's pause/volume presses go nowhere, so say so.
        String metaTitle = !tvOnline ? "Телевизор не в сети"
                : idle ? "TVBox" : (title.isEmpty() ? "Без названия" : title);
        String metaArtist = !tvOnline ? "Откройте TVBox на ТВ"
                : idle ? "Ничего не играет" : subtitle;
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, metaTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metaArtist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (long) (duration * 1000));
        if (poster != null) meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, poster);
        session.setMetadata(meta.build());

        // "playing", "paused" and "loading" map to their session states; any other status shows as
        // stopped.
        int state = PlaybackStateCompat.STATE_STOPPED;
        if ("playing".equals(status)) state = PlaybackStateCompat.STATE_PLAYING;
        else if ("paused".equals(status)) state = PlaybackStateCompat.STATE_PAUSED;
        else if ("loading".equals(status)) state = PlaybackStateCompat.STATE_BUFFERING;
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, (long) (position * 1000), "playing".equals(status) ? 1f : 0f)
                .build());

        // Mute shows as 0 on the volume provider without changing the stored volume.
        volumeProvider.setCurrentVolume(muted ? 0 : volume);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Each action needs its own request code, because PendingIntents that differ only in extras
     * would be treated as one, and FLAG_UPDATE_CURRENT would overwrite the "cmd" of the others.
     */
    private PendingIntent cmdIntent(int requestCode, String cmdJson) {
        Intent intent = new Intent(this, RemoteService.class).setAction(ACTION_CMD)
                .putExtra("cmd", cmdJson);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        boolean playing = "playing".equals(status);
        boolean idle = "none".equals(source) || "idle".equals(status);

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This stop intent is reused for swipe-delete, the "Отключить" action and the media-style
        // cancel button.
        PendingIntent stop = PendingIntent.getService(this, 9,
                new Intent(this, RemoteService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(!tvOnline ? "Телевизор не в сети"
                        : idle ? "TVBox — пульт" : title)
                .setContentText(!tvOnline ? "Откройте TVBox на ТВ"
                        : idle ? "Кнопки громкости управляют телевизором" : subtitle)
                .setContentIntent(open)
                .setDeleteIntent(stop) // swiping the remote closes it
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSilent(true)
                .setOngoing(true) // not dismissable by swipe
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        if (poster != null) builder.setLargeIcon(poster);

        // The media style shows the first three actions in compact view.
        if (tvOnline && !skipLabel.isEmpty()) {
            // The TV is inside a skippable segment (ads/sponsor): lead with a
            // one-tap skip in place of "Назад".
            builder.setContentTitle("⏭ Пропустить рекламу");
            builder.setContentText(skipLabel + " — " + title);
            builder.addAction(android.R.drawable.ic_media_ff, "Пропустить рекламу",
                    cmdIntent(4, "{\"type\":\"SKIP_SEGMENT\"}"));
        } else {
            builder.addAction(android.R.drawable.ic_media_previous, "Назад",
                    cmdIntent(1, "{\"type\":\"PREVIOUS\"}"));
        }
        builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Пауза" : "Играть", cmdIntent(2, "{\"type\":\"PLAY_PAUSE\"}"));
        builder.addAction(android.R.drawable.ic_media_next, "Далее", cmdIntent(3, "{\"type\":\"NEXT\"}"));
        // Explicit "turn off" control in the shade.
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отключить", stop);
        // The compact view shows actions 0–2 (skip or previous, play/pause, next); "Отключить"
        // appears only in the expanded view.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(stop));
        return builder.build();
    }

    private void createChannel() {
        // Channels exist only on Android O and later. Low importance keeps the ongoing remote
        // notification silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Пульт TVBox",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Управление телевизором при выключенном экране");
        channel.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points at this instance.
        if (current == this) current = null;
        running = false;
        // Pending polls and commands are removed before the thread quits, so nothing posts to the
        // session after it is released.
        worker.removeCallbacksAndMessages(null);
        thread.quitSafely();
        session.setActive(false);
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
