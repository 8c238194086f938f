/*
 * Adapts android.widget.OverScroller to ScrollerBase, with each override forwarding directly to
 * the wrapped instance. The usual cycle is fling, then computeScrollOffset on each frame while
 * reading getCurrX and getCurrY, until it returns false. The scroller field is protected so
 * subclasses can reach the same instance.
 */
package view.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.widget.OverScroller;

@TargetApi(VERSION_CODES.GINGERBREAD)
public class LegacyScroller extends ScrollerBase {
    protected final OverScroller scroller;

    private boolean pending = false;

    public LegacyScroller(final Context context) {
        super();
        scroller = new OverScroller(context);
    }

    @Override
    public void fling(final int startX, final int startY,
                      final int velocityX, final int velocityY,
                      final int minX, final int maxX,
                      final int minY, final int maxY,
                      final int overX, final int overY) {
        // overX and overY give how far the fling may travel past the min and max bounds before
        // springing back.
        scroller.fling(startX, startY,
                velocityX, velocityY,
                minX, maxX,
                minY, maxY,
                overX, overY);
    }

    @Override
    public void forceFinished(final boolean finished) {
        // Passing true stops the animation at its current position, so the next
        // computeScrollOffset returns false.
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
