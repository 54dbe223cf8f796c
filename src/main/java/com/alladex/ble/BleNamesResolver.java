package com.alladex.ble;

import java.util.HashMap;

/**
 * Names of the characteristics the app knows, keyed by their lower-case UUID string.
 */
public class BleNamesResolver {

    private static final HashMap<String, String> mCharacteristics = new HashMap<String, String>();

    static {
        // Nordic UART service: the app writes to the first and gets notifications from the second.
        mCharacteristics.put("6e400002-b5a3-f393-e0a9-e50e24dcca9e", "Nordic Write Characteristic");
        mCharacteristics.put("6e400003-b5a3-f393-e0a9-e50e24dcca9e", "Nordic Read Characteristic");
    }

    /**
     * Never null: an unknown UUID gives "Unknown Characteristic".
     */
    public static String resolveCharacteristicName(String uuid) {
        String result = mCharacteristics.get(uuid);
        return result == null ? "Unknown Characteristic" : result;
    }
}
