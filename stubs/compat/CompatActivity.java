// Stand-in for the support library's compatibility Activity base class, which CommonUtil touches
// to find out whether it is present; used because that library can't be had here.
package compat;

import android.app.Activity;

/**
 * An Activity subclass, so CommonUtil's isInstance check on activities means something. It has no
 * support action bar: getSupportActionBar returns null, so page titles come from the Activity.
 */
public class CompatActivity extends Activity {

    /** Touched by CommonUtil only to check that this class can be loaded. */
    public static int marker = 0;

    /** Found by CommonUtil through reflection; this stand-in has no support action bar. */
    public Object getSupportActionBar() {
        return null;
    }
}
