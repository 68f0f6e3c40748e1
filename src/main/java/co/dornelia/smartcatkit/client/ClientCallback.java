/*
 * Listeners that MessageClient calls: once per device found, at the end of a scan, on link up and
 * on link down.
 */
package co.dornelia.smartcatkit.client;

import android.bluetooth.BluetoothDevice;

public interface ClientCallback {
    interface SearchDeviceCallback {
        void didFindAvailableDevice(BluetoothDevice device);

        void FindDeviceTimeout();
    }

    interface DeviceConnectCallback {
        void didConnect();

        void didDisConnect();
    }
}
