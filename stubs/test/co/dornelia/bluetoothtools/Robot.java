/*
 * Stand-in for the SmartCat robot (a device is not rebuilt). It sits behind Robolectric's Bluetooth
 * shadows: it advertises while the app scans, takes the app's GATT connection, reads each frame that
 * the app writes, and answers on the main looper as the robot would, from its own state.
 */
package co.dornelia.bluetoothtools;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Robot {
    static final long MOVE_MS_PER_UNIT = 10;
    static final long SOUND_MS = 1500;
    static final long RESTART_MS = 300;
    public final String name;
    public final String address;
    /** Every frame that it was sent, in order. */
    public final List<Message> received = new ArrayList<>();
    /** Command IDs whose next frame it reads but does not answer, each once. */
    public final List<Byte> unanswered = new ArrayList<>();
    public byte[] version = {1, 0, 0};
    public byte mode = Message.SET_IDLE;
    /** LED index to its mode, third byte, r, g, b and period (2 bytes). */
    public final Map<Integer, byte[]> leds = new HashMap<>();
    public int left;
    public int right;
    public int volume = 5;
    /** The sound that plays, -1 for none. */
    public int sound = -1;
    public boolean moving;
    public boolean bootloader;
    public byte[] firmware;
    private byte[] firmwareInfo;
    private int firmwareWritten;
    private int battery = 100;
    private int distance;
    private byte infrared;
    private byte[] light = {0, 0};
    private byte[] card = new byte[9];
    private final Map<Byte, Runnable> reports = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean connected;
    private boolean restarting;
    private final Runnable moveEnd = () -> moving = false;
    private final Runnable soundEnd = () -> sound = -1;

    public Robot(String name, String address) {
        this.name = name;
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, new byte[0]);
                }
                handler.postDelayed(this, 100);
            }
        });
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setInfrared(boolean infrared1, boolean infrared2, boolean infrared3, boolean infrared4) {
        infrared = (byte) ((infrared1 ? 1 : 0) | (infrared2 ? 2 : 0) | (infrared3 ? 4 : 0) | (infrared4 ? 8 : 0));
    }

    public void setLight(int left, int right) {
        light = new byte[]{(byte) left, (byte) right};
    }

    /** The card's serial number, 18 hex digits. */
    public void setCard(String sn) {
        card = HexFormat.of().parseHex(sn);
    }

    /** Ends the link from the robot's side. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        app = appCallback;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] frame = c.getValue().clone();
                appCallback.onCharacteristicWrite(g, c, status);
                handler.post(() -> receive(frame));
            }
        });
        BluetoothGattService service = new BluetoothGattService(MessageClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(MessageClient.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(MessageClient.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(MessageClient.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        handler.post(() -> {
            restarting = false;
            shadow.notifyConnection(address);
        });
    }

    private void send(byte commandID, byte[] params) {
        if (connected) {
            byte[] frame = new Message(commandID, params).toBytes();
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify, frame);
        }
    }

    private static ByteBuffer read(byte[] params) {
        return ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void receive(byte[] frame) {
        Message message = Message.fromBytes(frame);
        received.add(message);
        byte id = message.getCommandID();
        if (restarting || unanswered.remove((Byte) id)) {
            return;
        }
        byte[] p = message.getParams();
        byte[] reply = new byte[0];
        switch (id) {
            case Message.GET_SYSTEM_VERSION:
                reply = version;
                break;
            case Message.SET_IDLE:
            case Message.SET_AVOID_OBSTACLE:
            case Message.SET_FOLLOW_LINE:
            case Message.SET_FOLLOW_LIGHT:
                mode = id;
                break;
            case Message.SET_LED:
                leds.put((int) p[0], Arrays.copyOfRange(p, 1, 8));
                break;
            case Message.SET_SPEED:
                left = p[0];
                right = p[1];
                break;
            case Message.SET_DISPLACEMENT:
                moving = true;
                handler.removeCallbacks(moveEnd);
                handler.postDelayed(moveEnd, Math.abs(read(p).getShort()) * MOVE_MS_PER_UNIT);
                break;
            case Message.GET_MOVE_STATE:
                reply = new byte[]{(byte) (moving ? 1 : 0)};
                break;
            case Message.SET_MUSIC:
                handler.removeCallbacks(soundEnd);
                if (p[0] == 0) {
                    sound = p[1] & 0xff;
                    handler.postDelayed(soundEnd, SOUND_MS);
                } else if (p[0] == 1) {
                    sound = -1;
                } else {
                    volume = p[1] & 0xff;
                }
                break;
            case Message.GET_MUSIC_VOLUME:
                reply = new byte[]{(byte) volume};
                break;
            case Message.GET_MUSIC_STATE:
                reply = new byte[]{(byte) (sound >= 0 ? 1 : 0)};
                break;
            case Message.SET_SYSTEM_ENERGY_UPLOAD_PERIOD:
            case Message.SET_INFRARED_STATUS_UPLOAD_PERIOD:
            case Message.SET_ULTRASONIC_UPLOAD_PERIOD:
            case Message.SET_PHOTOSENSITIVE_UPLOAD_PERIOD:
            case Message.SET_RFIDSN_UPLOAD_PERIOD:
                report((byte) (id + 1), (p[0] & 0xff) * 1000L);
                break;
            case Message.BOOTLOADER_START:
                firmwareInfo = p;
                firmware = new byte[read(p).getInt()];
                firmwareWritten = 0;
                restarting = true;
                handler.postDelayed(() -> {
                    bootloader = true;
                    drop();
                }, RESTART_MS);
                break;
            case Message.BOOTLOADER_DATA:
                int offset = read(p).getInt();
                System.arraycopy(p, 5, firmware, offset, p[4] & 0xff);
                firmwareWritten = Math.max(firmwareWritten, offset + (p[4] & 0xff));
                break;
            case Message.BOOTLOADER_STOP:
                byte sum = 0;
                for (byte b : firmware) {
                    sum += b;
                }
                if (firmwareWritten == firmware.length && sum == firmwareInfo[4]) {
                    version = Arrays.copyOfRange(firmwareInfo, 5, 8);
                }
                bootloader = false;
                break;
        }
        send(id, reply);
    }

    /** Sends one sensor's report every period ms with its current reading. */
    private void report(final byte reportID, final long period) {
        Runnable report = new Runnable() {
            @Override
            public void run() {
                byte[] reading;
                switch (reportID) {
                    case (byte) 0xC9:
                        reading = new byte[]{(byte) battery};
                        break;
                    case (byte) 0xCB:
                        reading = new byte[]{infrared};
                        break;
                    case (byte) 0xCD:
                        reading = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(distance).array();
                        break;
                    case (byte) 0xCF:
                        reading = light;
                        break;
                    default:
                        reading = card;
                }
                send(reportID, reading);
                handler.postDelayed(this, period);
            }
        };
        Runnable old = reports.put(reportID, report);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        if (period > 0) {
            handler.postDelayed(report, period);
        }
    }
}
