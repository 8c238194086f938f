// Stand-in for the device OAID service that AdIdManager registers an observer with; used because
// the real device library can't be had here.
package device.oaid;

import java.util.UUID;

/**
 * Holds one random OAID per process and tells each observer that id as soon as it registers.
 */
public final class OaidManager {

    private static final OaidManager INSTANCE = new OaidManager();

    private final String oaid = UUID.randomUUID().toString();

    private OaidManager() {
    }

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    /** The OAID of this process. */
    public String getOaid() {
        return oaid;
    }

    /** Calls the observer's onOaidChanged with the OAID right away. */
    public void registerObserver(OaidObserver observer) {
        if (observer == null) {
            return;
        }
        observer.onOaidChanged(oaid);
    }
}
