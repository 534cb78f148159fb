/*
 * Drives the whole app against a TvApiStub filled from a queue file, and prints the notification
 * and session state after each poll. It launches MainActivity and turns the remote on through the
 * plugin's startRemote message. It then builds RemoteService from the start intent that this call
 * recorded. The queue path and poll count come from system properties, with defaults
 * stubs/queue.txt and 3.
 */
package com.brasavex.tvbox;

import static com.brasavex.tvbox.RemoteServiceTest.notification;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.TvApiStub;

/**
 * Runs the app against the TV stand-in, Robolectric doing the host's part, and prints
 * what the phone shows after each poll. Not a test (surefire skips the name):
 * {@code mvn test -Dtest=RunOnStub -Dqueue=stubs/queue.txt -Dpolls=3}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunOnStub {

    @Test
    public void run() throws Exception {
        TvApiStub tv = new TvApiStub(0, "secret", TvApiStub.readQueue(System.getProperty("queue", "stubs/queue.txt")), true);
        MainActivityTest.installWebView();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MainActivityTest.call(activity, "1", "startRemote", "{\"server\":\"" + tv.url() + "\",\"token\":\"secret\"}");
        RemoteService service = Robolectric.buildService(RemoteService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();

        // Each round moves the clock 8 s and waits until a different Notification object is
        // posted. A poll that posts nothing new fails after about 5 s.
        for (int poll = 1; poll <= Integer.getInteger("polls", 3); poll++) {
            Notification before = notification();
            RemoteServiceTest.nextPoll(8000);
            RemoteServiceTest.until(() -> notification() != before);
            Notification shown = notification();
            StringBuilder buttons = new StringBuilder();
            for (Notification.Action action : shown.actions) buttons.append(" [").append(action.title).append(']');
            PlaybackStateCompat state = RemoteServiceTest.session(service).getController().getPlaybackState();
            // Prints the title, the text, the button titles, and the session's state code and
            // position in ms.
            System.out.printf("poll %d: %s — %s;%s; session state %d at %d ms%n", poll,
                    shown.extras.getCharSequence(Notification.EXTRA_TITLE), shown.extras.getCharSequence(Notification.EXTRA_TEXT),
                    buttons, state.getState(), state.getPosition());
        }
        tv.stop();
    }
}
