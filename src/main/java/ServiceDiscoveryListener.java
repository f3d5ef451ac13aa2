import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class ServiceDiscoveryListener  implements DiscoveryListener { 
    // Holds the count of collected service records
    private final BluetoothLink search;
    private final BluetoothLink owner;
    public ServiceDiscoveryListener(BluetoothLink owner,BluetoothLink checkpoint,BluetoothLink search) {
        this.owner = owner;
        this.search = search;
    }
    public ServiceRecord[] services;

    // Stores the first record of each result; the slot index is capped at 9
    public final void servicesDiscovered(int transID, javax.bluetooth.ServiceRecord[] servRecord) {
        // services must already be allocated with at least 10 slots. Only the first record of each
        // batch is kept.
        services[search.deviceCount] = servRecord[0];
        search.deviceCount ++;
        // Once the count reaches 9, each later result overwrites slot 9.
        if(search.deviceCount>9)
            search.deviceCount=9;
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
