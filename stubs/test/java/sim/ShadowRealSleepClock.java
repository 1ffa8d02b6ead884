package sim;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * For the serial readers: SystemClock.sleep also waits for real, so that a driver polling a tty
 * between sleeps gives the simulated reader on the pty time to answer.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // ShadowPausedSystemClock.sleep by itself only moves the simulated clock forward.
        ShadowPausedSystemClock.sleep(millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
