// Stand-in for the device OAID service that AdIdManager registers an observer with; used because
// the real device library can't be had here.
package device.oaid;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one random OAID per process and tells each observer that id as soon as it registers.
 * Observers are compared by identity only: AdIdManager's proxy answers null to equals/hashCode.
 */
public final class OaidManager {

    private static final OaidManager INSTANCE = new OaidManager();

    private final String oaid = UUID.randomUUID().toString();
    private final CopyOnWriteArrayList<OaidObserver> observers = new CopyOnWriteArrayList<>();

    private OaidManager() {
    }

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    /** The OAID of this process. */
    public String getOaid() {
        return oaid;
    }

    /** Adds the observer and calls its onOaidChanged with the OAID right away. */
    public void registerObserver(OaidObserver observer) {
        if (observer == null) {
            return;
        }
        observers.add(observer);
        observer.onOaidChanged(oaid);
    }

    public void unregisterObserver(OaidObserver observer) {
        for (OaidObserver registered : observers) {
            if (registered == observer) {
                observers.remove(registered);
                return;
            }
        }
    }
}
