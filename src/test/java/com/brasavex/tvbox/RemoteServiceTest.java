/*
 * Robolectric tests that run RemoteService against a local TvApiStub HTTP server and check what
 * the service shows and sends. They cover the notification title, text and buttons, the media
 * session state and metadata, the remote volume, and shutting down when the token is bad or
 * missing. Most tests call start, which builds the server with two queue items and then starts the
 * service from the intent that RemoteService.start records. Changes are made on the server and
 * then picked up by the service's worker. The tests therefore alternate between changing the
 * server, moving the looper clock with nextPoll, and waiting with until. until, nextPoll,
 * notification, session and field are static so MainActivityTest and RunOnStub can share them.
 */
package com.brasavex.tvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.VolumeProviderCompat;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tv.TvApiStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    /**
     * A data: URI used as the first item's poster; the test expects album art to be built from it.
     */
    private static final String POSTER = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP438AAAAQBAYDFKhhdAAAAAElFTkSuQmCC";

    private final Application app = RuntimeEnvironment.getApplication();
    private TvApiStub tv;
    private ServiceController<RemoteService> service;

    /** Starts the TV stand-in and the remote as the plugin and Android do. */
    private void start(String token) throws Exception {
        // Items follow the queue line form title|artist|seconds|poster|skip. The first item lasts
        // 300 s and has the poster. The second lasts 200 s, has no poster and a skippable segment
        // from 10 to 40 s. Port 0 lets the OS pick a free port. The server accepts only "secret",
        // whatever token the service is given.
        tv = new TvApiStub(0, "secret", List.of(new TvApiStub.Item("Первый|Артист|300|" + POSTER + "|"),
                new TvApiStub.Item("Второй|Другой|200||10-40")), true);
        RemoteService.start(app, tv.url(), token);
        // buildService replays the recorded start intent, so the service gets the server and token
        // exactly as passed. The start id is 1 here, and press uses 2.
        service = Robolectric.buildService(RemoteService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Both are null-checked because start can throw before it assigns either field.
        if (service != null) service.destroy();
        if (tv != null) tv.stop();
    }

    /** Runs the main looper until {@code done} holds, while the service's worker talks to the TV. */
    static void until(BooleanSupplier done) {
        // Up to 500 rounds of idling the looper and sleeping 10 ms, about 5 s of wall time. The
        // worker's HTTP calls run in real time, while the looper only advances when it is idled.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Moves the clock on to the service's next poll. */
    static void nextPoll(long millis) {
        // Moves the looper's clock forward and runs what becomes due. The tests pass 2500 ms or
        // 8000 ms, and either only helps if the service has a poll due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Notification notification() {
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
        // Takes the first posted notification, or null before any has been posted.
        return all.isEmpty() ? null : all.get(0);
    }

    static String title() {
        Notification n = notification();
        // A notification without a title gives the string "null", not null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** A private field, for what Robolectric's system services don't show. */
    static Object field(Object target, String name) {
        // Walks up from the runtime class so that fields declared in a superclass are found too,
        // and the first declaring class wins. Reflective failures move on to the superclass, and
        // the search fails with the field's name only when no class declares it.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new AssertionError(name);
    }

    static MediaSessionCompat session(RemoteService service) {
        return (MediaSessionCompat) field(service, "session");
    }

    private int playbackState() {
        return session(service.get()).getController().getPlaybackState().getState();
    }

    private MediaMetadataCompat metadata() {
        // Reads the session's private mImpl.mMetadata field rather than going through a
        // controller.
        return (MediaMetadataCompat) field(field(session(service.get()), "mImpl"), "mMetadata");
    }

    private void press(Notification.Action action) {
        // Replays the button's saved PendingIntent as a fresh start command, the way a tap would
        // reach the service.
        service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    @Test
    public void notificationAndSessionFollowTheTv() throws Exception {
        start("secret");
        until(() -> "Первый".equals(title()));
        assertEquals("Артист", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
        MediaMetadataCompat meta = metadata();
        assertEquals("Первый", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Артист", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The item's 300 s is expected as 300_000 ms.
        assertEquals(300_000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

        // The command goes straight to the server, so the service only sees it at its next poll.
        tv.control("{\"type\":\"PLAY_PAUSE\"}");
        nextPoll(2500);
        until(() -> playbackState() == PlaybackStateCompat.STATE_PAUSED);
        tv.control("{\"type\":\"STOP\"}");
        nextPoll(8000);
        until(() -> "TVBox — пульт".equals(title()));
        assertEquals("Ничего не играет", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());

        // The server now reports tvConnected false, while the queue and token stay the same.
        tv.connected = false;
        nextPoll(8000);
        until(() -> "Телевизор не в сети".equals(title()));
    }

    @Test
    public void sessionControlsAndNotificationButtonsReachTheTv() throws Exception {
        start("secret");
        until(() -> "Первый".equals(title()));
        // The session's callback is pulled from mImpl.mCallback so the test can invoke it as a
        // media controller would.
        MediaSessionCompat.Callback controls = (MediaSessionCompat.Callback) field(field(session(service.get()), "mImpl"), "mCallback");
        controls.onSkipToNext();
        until(() -> tv.player().contains("Второй"));
        // 15_000 ms is expected to reach the server as a position of 15 s. That falls inside the
        // 10–40 s segment, so the next poll should report a skip.
        controls.onSeekTo(15_000);
        until(() -> tv.position() >= 15);
        nextPoll(2500);
        until(() -> "⏭ Пропустить рекламу".equals(title()));
        assertEquals("Пропустить рекламу", notification().actions[0].title.toString());

        // The skip button should move the server to the segment end at 40 s. Once the segment has
        // passed, the title returns and the first button becomes "Назад".
        press(notification().actions[0]);
        until(() -> tv.position() >= 40);
        nextPoll(2500);
        until(() -> "Второй".equals(title()));
        assertEquals("Назад", notification().actions[0].title.toString());
        press(notification().actions[1]);
        until(() -> tv.player().contains("\"paused\""));
    }

    @Test
    public void volumeKeysDriveTheTvVolume() throws Exception {
        start("secret");
        until(() -> "Первый".equals(title()));
        // The server starts at volume 0.5, which the provider shows as 50.
        VolumeProviderCompat volume = (VolumeProviderCompat) field(service.get(), "volumeProvider");
        assertEquals(50, volume.getCurrentVolume());
        // Each onAdjustVolume(1) adds 5, so three presses take 50 to 65. The provider shows 65 at
        // once, before the server confirms 0.65.
        long pressed = System.currentTimeMillis();
        volume.onAdjustVolume(1);
        volume.onAdjustVolume(1);
        volume.onAdjustVolume(1);
        assertEquals(65, volume.getCurrentVolume());
        until(() -> tv.player().contains("\"volume\":0.65"));

        // The TV reports another volume while the command is still in flight: no snap back.
        tv.control("{\"type\":\"VOLUME\",\"volume\":0.2}");
        // The play button turning to "Играть" proves a poll landed after the VOLUME change, and
        // the volume must still read 65 then.
        tv.control("{\"type\":\"PLAY_PAUSE\"}");
        nextPoll(2500);
        until(() -> title() != null && notification().actions[1].title.toString().equals("Играть"));
        assertEquals(65, volume.getCurrentVolume());
        // Waits until 2.6 s after the first press, and then a later poll must take up the server's
        // 20.
        Thread.sleep(Math.max(0, pressed + 2600 - System.currentTimeMillis())); // the guard runs on the wall clock
        nextPoll(8000);
        until(() -> volume.getCurrentVolume() == 20);

        // 30 is expected to reach the server as 0.3.
        volume.onSetVolumeTo(30);
        until(() -> tv.player().contains("\"volume\":0.3"));
    }

    @Test
    public void revokedOrMissingTokenTurnsTheRemoteOff() throws Exception {
        // The server answers every request with 401 for this token. The service is expected to
        // stop itself and to clear enabled.
        start("revoked");
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.getSharedPreferences(RemoteService.PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true));
        // The first service is destroyed by hand because the field is about to be replaced, and
        // tearDown then destroys the second.
        service.destroy();

        // With an empty token the service must stop itself within startCommand, without any wait
        // and before any foreground notification is posted.
        RemoteService.start(app, tv.url(), "");
        service = Robolectric.buildService(RemoteService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }
}
