import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class ServiceDiscoveryListener  implements DiscoveryListener { 
    // Holds the count of collected service records
    private final BluetoothLink owner;
    public ServiceDiscoveryListener(BluetoothLink owner) {
        this.owner = owner;
    }
    public ServiceRecord[] services;

    // Stores the first record of each result; the slot index is capped at 9
    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // services must already be allocated with at least 10 slots. Only the first record of each
        // batch is kept.
        services[owner.deviceCount] = servRecord[0];
        owner.deviceCount ++;
        // Once the count reaches 9, each later result overwrites slot 9.
        if(owner.deviceCount>9)
            owner.deviceCount=9;
    }

    public final void inquiryCompleted(int discType) {
    }

    // Wakes a thread waiting on this listener for the search to end
    public final void serviceSearchCompleted(int transID, int responseCode) {
        // The notify must be made while holding this monitor, matching a wait on the same object.
        synchronized(this) {
        this.notify();
        }
    }

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
    }
}
