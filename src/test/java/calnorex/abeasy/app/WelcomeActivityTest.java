/*
 * Robolectric test of the welcome screen: once the intro video ends, the very first start opens
 * MainActivity after about 4 s and finishes. A later start does the same without the delay. Both
 * starts run in one test and in this order, because the first start changes how the second
 * behaves.
 */
package calnorex.abeasy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.activity.WelcomeActivity;

/** The intro video, then the main screen, 4 s later on the very first start only. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    /**
     * Robolectric plays no video, so the completion listener is fired by hand with a null player.
     */
    private WelcomeActivity playVideo() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        VideoView video = activity.findViewById(R.id.calnorex_map4);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        return activity;
    }

    private static void assertOpensMain(WelcomeActivity welcome) {
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, welcome.isFinishing());
    }

    @Test
    public void firstStartWaitsFourSecondsThenLaterStartsDoNot() {
        WelcomeActivity first = playVideo();
        // 3900 ms is just short of 4 s, so nothing is started yet; 200 ms more (4100 in all)
        // crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertOpensMain(first);

        WelcomeActivity later = playVideo();
        // Only due tasks run, with no time added, yet MainActivity must still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensMain(later);
    }
}
