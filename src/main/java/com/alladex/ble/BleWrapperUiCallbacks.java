package com.alladex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * What BleWrapper reports to the screen. The calls come from Bluetooth's own threads, so an
 * implementation posts anything that touches views to the main thread.
 */
public interface BleWrapperUiCallbacks {

    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record);

    void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

    void uiCharacteristicWriteSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int intData);

    void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                     BluetoothGattCharacteristic ch, String strValue, int intValue,
                                     byte[] rawValue, String timestamp);

    void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);
}
