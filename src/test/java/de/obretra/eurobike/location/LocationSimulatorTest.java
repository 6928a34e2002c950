/*
 * Checks that LocationSimulator, which hands each fix it makes to the consumer given to its
 * constructor, delivers no fix at all when marked as killed before start, even after twenty
 * seconds of main-looper time.
 */
package de.obretra.eurobike.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSimulatorTest {

    @Test
    public void aKilledReplayOfTheShortDefaultRouteEndsWithoutAFix() {
        List<Location> fixes = new ArrayList<>();
        LocationSimulator simulator = new LocationSimulator(fixes::add);
        simulator.setWasKilled(true);
        simulator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, fixes.size());
    }
}
