/*
 * Runs one fling scenario against both LegacyScroller and ModernScroller through ScrollerBase,
 * with Robolectric's clock moved forward by hand. A fling must be in motion after 100 ms and
 * finished after 10 s, and forceFinished must stop a new fling before it moves. The class name is
 * passed as the assertion message, so a failure names the implementation.
 */
package view.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScrollerTest {

    @Test
    public void flingMovesFinishesAndForceFinishes() {
        for (ScrollerBase scroller : new ScrollerBase[] {
                new LegacyScroller(RuntimeEnvironment.getApplication()),
                new ModernScroller(RuntimeEnvironment.getApplication())}) {
            String name = scroller.getClass().getSimpleName();
            // Starts at (120, 800) with a positive x velocity and a negative y velocity, so x must
            // grow and y must shrink.
            scroller.fling(120, 800, 2600, -1900, 0, 4000, 0, 1600, 0, 0);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            assertTrue(name, scroller.computeScrollOffset());
            assertTrue(name, scroller.getCurrX() > 120 && scroller.getCurrY() < 800);

            // Ten seconds is far past this fling's end; the next computeScrollOffset records that
            // it finished, and any later call returns false.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            scroller.computeScrollOffset();
            assertTrue(name, scroller.isFinished());
            assertFalse(name, scroller.computeScrollOffset());
            assertTrue(name, scroller.getCurrX() > 120);

            scroller.fling(0, 0, 2000, 0, 0, 1000, 0, 0, 0, 0);
            // Finishing at once, before the clock moves, leaves the position at the start x of 0.
            scroller.forceFinished(true);
            assertTrue(name, scroller.isFinished());
            assertFalse(name, scroller.computeScrollOffset());
            assertEquals(name, 0, scroller.getCurrX());
        }
    }
}
