/*
 * Keeps one BLE link to a robot for the whole app through the Instance singleton, and
 * createBLEKits must run before any scan or connect. Connecting passes through three GATT
 * callbacks in order: connection, service discovery and the notification descriptor write. Only
 * the last of these sets connected, so any send before it fails. sendMessage puts a message that
 * has a callback into waiting before writing it. Exactly one of three paths removes it again, each
 * under the waiting lock: the matching reply, the timeout posted on the main looper, or the drop
 * handler. The callback therefore hears exactly one outcome.
 */
package co.dornelia.smartcatkit.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;
import co.dornelia.smartcatkit.model.MessageCallback.MsgState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth LE link to the robot: scans, connects, writes frames to the write characteristic
 * and reads the robot's frames from the notify characteristic. A message with a callback waits for
 * the robot's frame with its command ID; every frame from the robot also goes to each message
 * callback.
 */
public class MessageClient {
    /**
     * The robot's service and characteristics; CLIENT_CONFIG_UUID names the descriptor that is
     * written with ENABLE_NOTIFICATION_VALUE to turn on notifications.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds before a message that has a callback hears MSG_TIMEOUT.
     */
    private static final long REPLY_TIMEOUT = 1000;
    private static MessageClient instance;
    /**
     * Scan ends and reply timeouts run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists, so listeners can be added from any thread while callbacks are iterating
     * over them.
     */
    private final List<ClientCallback.SearchDeviceCallback> searchDeviceCallbacks = new CopyOnWriteArrayList<>();
    private final List<ClientCallback.DeviceConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    private final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Sent messages with a callback, oldest first, until their reply or timeout.
     */
    private final List<Message> waiting = new ArrayList<>();
    /**
     * Addresses already reported in the current scan; cleared at each startFindDevice.
     */
    private final Set<String> found = new HashSet<>();
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private String address;
    /**
     * True only between a successful descriptor write and the next drop.
     */
    private volatile boolean connected;
    /**
     * Set by disconnect and cleared by connectDeviceWithAddress; it tells the drop handler whether
     * the app asked for the drop.
     */
    private boolean disconnecting;
    private volatile ConnectType connectType = ConnectType.CONNECT_NORMAL;

    /**
     * Synchronized so that two threads calling at once cannot create two clients.
     */
    public static synchronized MessageClient Instance() {
        if (null == instance) {
            instance = new MessageClient();
        }
        return instance;
    }

    public void createBLEKits(Context context) {
        // Keeps the application context, which lives as long as this singleton.
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void addSearchDeviceCallback(ClientCallback.SearchDeviceCallback callback) {
        searchDeviceCallbacks.add(callback);
    }

    public void addConnectCallback(ClientCallback.DeviceConnectCallback callback) {
        connectCallbacks.add(callback);
    }

    public void addMessageCallback(MessageCallback callback) {
        messageCallbacks.add(callback);
    }

    public void setConnectType(ConnectType connectType) {
        this.connectType = connectType;
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // add returns false for an address already seen, so a device that advertises
            // repeatedly is reported once per scan.
            if (found.add(device.getAddress())) {
                for (ClientCallback.SearchDeviceCallback callback : searchDeviceCallbacks) {
                    callback.didFindAvailableDevice(device);
                }
            }
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            // The scan's normal end: every search listener hears FindDeviceTimeout, whether or not
            // any device was found.
            adapter.stopLeScan(scanCallback);
            for (ClientCallback.SearchDeviceCallback callback : searchDeviceCallbacks) {
                callback.FindDeviceTimeout();
            }
        }
    };

    /**
     * Scans for seconds, reporting each device once, then calls FindDeviceTimeout.
     */
    public void startFindDevice(int seconds) {
        if (adapter == null || !adapter.isEnabled()) {
            throw new NullPointerException("BleAdapter Can't Use");
        }
        // A second call cancels the pending stop and restarts the scan with an empty found set, so
        // devices are reported again; for seconds = 5, stopScan runs 5000 ms later.
        handler.removeCallbacks(stopScan);
        adapter.stopLeScan(scanCallback);
        found.clear();
        adapter.startLeScan(scanCallback);
        handler.postDelayed(stopScan, seconds * 1000L);
    }

    /**
     * Needs createBLEKits first. The address is kept so that CONNECT_AUTO can reconnect to it, and
     * clearing disconnecting lets a later unrequested drop reconnect again.
     */
    public void connectDeviceWithAddress(String address) {
        this.address = address;
        disconnecting = false;
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        // Set before gatt.disconnect so that the drop handler reports didDisConnect instead of
        // reconnecting; with no gatt, only the flag changes.
        disconnecting = true;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleared first, so a send made during the cleanup fails at once.
                connected = false;
                // Releases this gatt; a reconnect opens a new one.
                gatt.close();
                // No reply crosses a dropped link: what still waits has timed out.
                List<Message> lost;
                synchronized (waiting) {
                    lost = new ArrayList<>(waiting);
                    waiting.clear();
                }
                // Callbacks run after the lock is released, so a callback that sends a new message
                // can take the lock again.
                for (Message message : lost) {
                    message.getCallback().onMsgReply(MsgState.MSG_TIMEOUT, message);
                }
                // For example, under CONNECT_AUTO a robot that goes out of range is reconnected
                // without didDisConnect; after disconnect(), listeners hear didDisConnect even
                // under CONNECT_AUTO.
                if (connectType == ConnectType.CONNECT_AUTO && !disconnecting) {
                    connectDeviceWithAddress(address);
                } else {
                    for (ClientCallback.DeviceConnectCallback callback : connectCallbacks) {
                        callback.didDisConnect();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery must finish before the characteristics exist; notifications are switched
            // on both locally and on the robot through the descriptor.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write leaves connected false and calls no listener.
            connected = status == BluetoothGatt.GATT_SUCCESS;
            if (connected) {
                for (ClientCallback.DeviceConnectCallback callback : connectCallbacks) {
                    callback.didConnect();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Message reply = Message.fromBytes(characteristic.getValue());
            // Frames that fromBytes rejects are dropped without notice.
            if (reply == null) {
                return;
            }
            // If two GET_MUSIC_STATE queries are waiting, one reply goes to the older; the newer
            // one waits for the next reply or times out.
            Message request = takeWaiting(reply.getCommandID());
            if (request != null) {
                request.getCallback().onMsgReply(MsgState.MSG_REPLY, reply);
            }
            // Every listener gets every frame, including replies already handed to a request and
            // the robot's periodic reports.
            for (MessageCallback callback : messageCallbacks) {
                callback.onMsgReply(MsgState.MSG_REPLY, reply);
            }
        }
    };

    /**
     * Searches oldest first and returns right after remove, so iteration never continues over the
     * changed list.
     */
    private Message takeWaiting(byte commandID) {
        synchronized (waiting) {
            for (Message message : waiting) {
                if (message.getCommandID() == commandID) {
                    waiting.remove(message);
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only for the path that actually removed the message; the other paths then see
     * false and stay silent.
     */
    private boolean stopWaiting(Message message) {
        synchronized (waiting) {
            return waiting.remove(message);
        }
    }

    /**
     * Synchronized on the client so that one frame is set and written before another frame
     * replaces the characteristic value.
     */
    private synchronized boolean write(byte[] frame) {
        if (!connected) {
            return false;
        }
        writeCharacteristic.setValue(frame);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * May be called from any thread. Without a connection, or when the write is refused, the
     * callback hears MSG_SEND_FAIL at once; without a reply in time, MSG_TIMEOUT.
     */
    public void sendMessage(final Message message) {
        final MessageCallback callback = message.getCallback();
        // Queued before the write, so a reply that arrives before write returns still finds its
        // request.
        if (callback != null) {
            synchronized (waiting) {
                waiting.add(message);
            }
        }
        if (write(message.toBytes())) {
            if (callback != null) {
                // A message sent at 0 ms and answered at 300 ms has already been removed, so at
                // 1000 ms stopWaiting is false and no timeout is reported.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stopWaiting(message)) {
                            callback.onMsgReply(MsgState.MSG_TIMEOUT, message);
                        }
                    }
                }, REPLY_TIMEOUT);
            }
        } else if (callback != null && stopWaiting(message)) {
            callback.onMsgReply(MsgState.MSG_SEND_FAIL, message);
        }
    }
}
