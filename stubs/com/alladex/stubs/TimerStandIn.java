/*
 * A plain stand-in for the water timer, a Bluetooth LE device that is not rebuilt here. It plays
 * the device on Robolectric's Bluetooth shadows: it shows up in the app's LE scan under its name,
 * accepts the app's connection, offers one Nordic UART style service (a write characteristic and
 * a notify characteristic with its 0x2902 descriptor), collects every piece the app writes and
 * sends the notifications its caller gives it. It holds no timer logic and no canned replies.
 */
package com.alladex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class TimerStandIn {

    public static final String NORDIC_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NORDIC_READ = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A notification's payload at the default ATT MTU of 23. */
    private static final int PACKET = 20;

    public final BluetoothDevice device;
    /** Every piece the app wrote to the write characteristic, in order. */
    public final List<byte[]> written = new ArrayList<>();

    private final String name;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(NORDIC_READ,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** What the app last wrote to the 0x2902 descriptor: notifications on or off. */
    private boolean notifying;

    /**
     * name may be null (a device that advertises none); writeUuid is the UUID of the characteristic
     * it takes writes on, NORDIC_WRITE for the timer.
     */
    public TimerStandIn(String address, String name, String writeUuid) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier.addDescriptor(clientConfig);
        service.addCharacteristic(notifier);
    }

    /** One advertisement, seen by every LE scan running now. */
    public void advertise() {
        byte[] record = new byte[0];
        if (name != null) {
            // one AD structure: length, type 0x09 (complete local name), the name
            byte[] text = name.getBytes();
            record = new byte[text.length + 2];
            record[0] = (byte) (text.length + 1);
            record[1] = 0x09;
            System.arraycopy(text, 0, record, 2, text.length);
        }
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Every advertisement reports a fixed signal strength of -60 dBm, where a real
            // device's RSSI changes from scan to scan with distance and interference.
            scan.onLeScan(device, -60, record);
        }
    }

    /** Whether the app has opened a connection to this device. */
    public boolean connectionRequested() {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    /** Accepts the app's latest connection: the link comes up and the service can be discovered. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(notifier);
        app = link.getGattCallback();
        // The shadow keeps only the latest write; this callback sees each one on its way to the app.
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                written.add(ch.getValue().clone());
                app.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = descriptor == clientConfig
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }
        });
        link.notifyConnection(device.getAddress());
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Whether the app has switched this device's notifications on. */
    public boolean notifying() {
        return notifying;
    }

    /**
     * Sends a frame, given in hex, as notifications of at most 20 bytes each; nothing while the app
     * has not switched notifications on.
     */
    public void send(String hex) {
        if (!notifying()) {
            return;
        }
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Frames are always cut into 20-byte pieces, even when the app has negotiated a larger
        // MTU; a real peer could send up to the MTU less 3 bytes in each notification.
        for (int from = 0; from < frame.length; from += PACKET) {
            byte[] packet = Arrays.copyOfRange(frame, from, Math.min(frame.length, from + PACKET));
            // as Android does: the value is set, then the 3-argument callback runs
            notifier.setValue(packet);
            // The app's callback runs at once on the caller's thread, whereas Android delivers
            // GATT callbacks on a binder thread unless a handler was given when connecting.
            app.onCharacteristicChanged(gatt, notifier, packet);
        }
    }

    /** Every written piece joined, in hex, e.g. "aa0250ae". */
    public String writtenHex() {
        StringBuilder hex = new StringBuilder();
        for (byte[] piece : written) {
            for (byte b : piece) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString();
    }
}
