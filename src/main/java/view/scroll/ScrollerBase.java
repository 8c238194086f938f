package view.scroll;

/**
 * Common parent of the scrollers; subclasses delegate to an android.widget.OverScroller.
 */
public abstract class ScrollerBase {

    protected ScrollerBase() {
    }

    /**
     * min and max bound each axis. overX and overY are the distances allowed past those bounds, as
     * in OverScroller.fling.
     */
    public abstract void fling(final int startX, final int startY,
                               final int velocityX, final int velocityY,
                               final int minX, final int maxX,
                               final int minY, final int maxY,
                               final int overX, final int overY);

    public abstract void forceFinished(final boolean finished);

    /**
     * Gives the position computed by the last computeScrollOffset call.
     */
    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract boolean isFinished();

    /**
     * Advances the scroll and says whether it is still in progress.
     */
    public abstract boolean computeScrollOffset();
}
