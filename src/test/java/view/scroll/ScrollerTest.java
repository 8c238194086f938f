package view.scroll;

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
    public void flingMovesUntilForceFinished() {
        ModernScroller scroller = new ModernScroller(RuntimeEnvironment.getApplication());
        scroller.fling(0, 0, 2000, 0, 0, 1000, 0, 0, 0, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(scroller.computeScrollOffset());
        assertTrue(scroller.getCurrX() > 0);
        scroller.forceFinished(true);
        assertTrue(scroller.isFinished());
        assertFalse(scroller.computeScrollOffset());
    }
}
