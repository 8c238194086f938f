// Stand-in for the device OAID service's observer interface used by AdIdManager; used because the
// real device library can't be had here.
package device.oaid;

/** Told the device OAID; AdIdManager implements it with a proxy keyed on the method name. */
public interface OaidObserver {

    void onOaidChanged(String oaid);
}
