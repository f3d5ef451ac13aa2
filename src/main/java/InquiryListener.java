/*
 * Gathers the remote devices reported during an inquiry into a Vector without duplicates and wakes
 * the thread waiting on this listener when the inquiry completes; the service-search callbacks do
 * nothing.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class InquiryListener implements DiscoveryListener {

    /** The list of devices discovered. */
    public Vector devices;
    private final BluetoothLink owner;

    public InquiryListener(BluetoothLink owner) {
        this.owner = owner;
        this.devices = new Vector();
    }

    public final void deviceDiscovered(RemoteDevice remote, DeviceClass deviceClass) {
        if (!devices.contains(remote)) {
            devices.addElement(remote);
        }
    }

    /**
     * discoverDevices holds this lock while starting the inquiry and then waits on it, so this
     * notify resumes that thread.
     */
    public final void inquiryCompleted(int discType) {
        synchronized (this) {
            this.notify();
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] record) {
    }
}
