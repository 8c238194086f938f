/*
 * Subclass for API 14 and up that keeps LegacyScroller's behaviour; its computeScrollOffset calls
 * the same OverScroller method.
 */
package view.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;

@TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
public class ModernScroller extends LegacyScroller {
    public ModernScroller(final Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
