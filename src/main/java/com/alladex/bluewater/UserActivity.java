/*
 * Runs one screen that edits a list of daily time groups (start, end, weekdays, on/off) and keeps
 * that list in step with a Bluetooth LE peripheral. BleWrapper scans and connects to a device
 * whose name starts with "aqua", then finds a write and a notify characteristic. Incoming
 * notifications are collected in rxBuf into frames that begin with 0xaa and are dispatched by
 * their command byte. List edits go to the CellAdapter, are stored through DBHelper, and the whole
 * list is encoded as a 0x50 frame and sent in writes of at most 20 bytes. Callback results reach
 * the UI by being posted to MyHandler, which calls handleUiMessage.
 */
package com.alladex.bluewater;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alladex.ble.BleNamesResolver;
import com.alladex.ble.BleWrapper;
import com.alladex.ble.BleWrapperUiCallbacks;
import com.alladex.dbhelper.DBHelper;
import com.alladex.unit.CellAdapter;
import com.alladex.unit.CellModel;
import com.alladex.unit.Unit;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class UserActivity extends Activity
{
    private static final String TAG = "BlueDebuge";
    /**
     * Message codes for MyHandler; each value differs from the others, so handleUiMessage can tell
     * them apart by msg.what alone.
     */
    private static final int SHOW_DEVICE_TIME = 4;
    private static final int REFRESH_LISTVIEW = 5;
    private static final int APPLICATION_DETAILS = 6;
    private static final int ONOFF_SUB_TASK = 7;
    /**
     * CONNECTED and DISCONNECTED are posted from the BleWrapper callbacks so that the connection
     * icon is changed from the handler rather than from the callback.
     */
    private static final int CONNECTED = 1;
    private static final int DISCONNECTED = 2;
    /**
     * Request code passed with ACTION_REQUEST_ENABLE in onResume; the reply arrives in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION = 0;

    /**
     * Created in onCreate, so it runs handleUiMessage on the thread that created the activity.
     */
    private MyHandler mHandler;
    /**
     * Time of the last Back press that showed the exit toast; a second press within 2000 ms of it
     * closes the app.
     */
    private long exitTime = 0;

    private ImageView blueState;
    private Button userAdd;
    private Button userDel;
    private ListView listView;
    /**
     * Static, so each onCreate replaces the instance that every method here reads.
     */
    public static CellAdapter cellAdapter;
    private DBHelper dbHelper;

    /**
     * Frame length taken from byte 1 of the first packet; it counts the command byte, the payload
     * and the checksum.
     */
    private int rxLength = 0;
    /**
     * Bytes received so far after the 0xaa and length bytes; the frame is complete when this
     * equals rxLength.
     */
    private int rxCount = 0;
    /**
     * Next free slot in rxBuf; it is reset to 0 at each 0xaa packet and on overflow.
     */
    private int rxIndex = 0;
    /**
     * Holds one frame from its 0xaa byte onward; packets that would go past 64 entries discard the
     * frame in progress.
     */
    private int[] rxBuf = new int[64];

    private BleWrapper mBleWrapper = null;

    /**
     * Both characteristics are found by configureLBService. sendDataToMCU skips its writes while
     * the write characteristic is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    private BluetoothGattCharacteristic mReadCharacteristic = null;

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed activity alive; if the activity has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<UserActivity> mActivity;

        public MyHandler(UserActivity activity) {
            mActivity = new WeakReference<UserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final UserActivity activity = mActivity.get();

            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }

    /**
     * Walks the services cached by BleWrapper; the gatt, device and services arguments are not
     * read. Each characteristic's UUID is resolved to a name by BleNamesResolver, and the write
     * and read characteristics are chosen by matching those names.
     */
    private void configureLBService(BluetoothGatt mainGatt, BluetoothDevice device, List<BluetoothGattService> services) {
        Log.d(TAG, "configureLBService");
        // Cleared first, so a connection that lacks either characteristic never keeps one from an
        // earlier connection.
        mWriteCharacteristic = null;
        mReadCharacteristic = null;

        List<BluetoothGattService> gattServices = mBleWrapper.getCachedServices();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                final String uuidCharValue = gattCharacteristic.getUuid().toString();
                String strCharacteristicName = BleNamesResolver.resolveCharacteristicName(uuidCharValue);
                // If several characteristics resolve to the same name, the last one in service
                // order wins.
                if (strCharacteristicName.equals("Nordic Write Characteristic")) {
                    Log.d(TAG, "Nordic Write Characteristic");
                    mWriteCharacteristic = gattCharacteristic;
                }
                if (strCharacteristicName.equals("Nordic Read Characteristic")) {
                    Log.d(TAG, "Nordic Read Characteristic");
                    mReadCharacteristic = gattCharacteristic;
                }
            }
        }
        // Notifications are turned on only when both characteristics exist, so a device with just
        // one of them stays silent.
        if (mWriteCharacteristic != null && mReadCharacteristic != null) {
            mBleWrapper.setNotificationForCharacteristic(mReadCharacteristic, true);
        }
    }

    /**
     * Does nothing until rxC equals rxL, that is, until all bytes announced by the length byte
     * have arrived. rxBuf[2] is the command byte, and payload starts at rxBuf[3]. Command values
     * not listed in the switch are ignored. The checksum byte is not checked here.
     */
    private void doHandleCheckDataIsComplete(int rxL, int rxC) {
        if (rxL == rxC) {
            switch (rxBuf[2]) {
                // The device asks for the time, and the reply is sent at once from
                // synchroTimerFunc.
                case 0x99:
                    synchroTimerFunc();
                    break;
                case 0x39:
                    // device reports its current date, time and weekday
                    String txData = String.format("%d年%d月%d日 %d時%d分%d秒 ", rxBuf[3], rxBuf[4], rxBuf[5], rxBuf[6], rxBuf[7], rxBuf[8]) + weekConvertString(rxBuf[9]);
                    mHandler.obtainMessage(SHOW_DEVICE_TIME, txData).sendToTarget();

                    break;
                // The device reports its stored groups, each five bytes: start hour, start minute,
                // end hour, end minute and a flag byte. The local table and list are replaced by
                // what the frame holds.
                case 0x51:
                    // Clearing first makes the database and adapter positions line up with the
                    // frame order, which the per-row updates rely on since they address rows by
                    // position plus one.
                    dbHelper.delWaterAllRecord();
                    cellAdapter.clearList();

                    // The two bytes taken off are the command and the checksum. Example: rxL = 22
                    // gives (22 - 2) / 5 = 4 groups.
                    int timeCount = (rxL - 2) / 5;
                    for (int i = 0; i < timeCount; i++) {
                        int shour = rxBuf[3 + i * 5];
                        int sminute = rxBuf[4 + i * 5];
                        int ehour = rxBuf[5 + i * 5];
                        int eminute = rxBuf[6 + i * 5];
                        // Flag byte layout, the same one readyCellDataToMCU builds: bit 0 Monday
                        // through bit 6 Sunday, and bit 7 on/off. For example, 0x81 means Monday
                        // only, switched on.
                        int monday = ((rxBuf[7 + i * 5] & 0x01) == 0x01) ? 1 : 0;
                        int tuesday = ((rxBuf[7 + i * 5] & 0x02) == 0x02) ? 1 : 0;
                        int wednesday = ((rxBuf[7 + i * 5] & 0x04) == 0x04) ? 1 : 0;
                        int thursday = ((rxBuf[7 + i * 5] & 0x08) == 0x08) ? 1 : 0;
                        int friday = ((rxBuf[7 + i * 5] & 0x10) == 0x10) ? 1 : 0;
                        int saturday = ((rxBuf[7 + i * 5] & 0x20) == 0x20) ? 1 : 0;
                        int sunday = ((rxBuf[7 + i * 5] & 0x40) == 0x40) ? 1 : 0;
                        int onOffState = ((rxBuf[7 + i * 5] & 0x80) == 0x80) ? 1 : 0;

                        ContentValues cv = new ContentValues();
                        cv.put("shour", shour);
                        cv.put("smin", sminute);
                        cv.put("ehour", ehour);
                        cv.put("emin", eminute);
                        cv.put("mon", monday);
                        cv.put("tue", tuesday);
                        cv.put("wed", wednesday);
                        cv.put("thu", thursday);
                        cv.put("fri", friday);
                        cv.put("sat", saturday);
                        cv.put("sun", sunday);
                        cv.put("delstate", 0);
                        cv.put("onoffstate", onOffState);

                        // Rows from the device get delstate 0, so none of them start in delete
                        // mode.
                        dbHelper.insertWaterTable(cv);

                        cellAdapter.addItem(shour, sminute, ehour, eminute,
                                monday, tuesday, wednesday, thursday,
                                friday, saturday, sunday, 0, onOffState);
                    }

                    // The adapter already holds the new rows; only the redraw is posted to the
                    // handler.
                    mHandler.obtainMessage(REFRESH_LISTVIEW).sendToTarget();

                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // Loaded before the adapter is built, because the stored rows are copied into it further
        // down.
        dbHelper = DBHelper.getInstance(this);

        mHandler = new MyHandler(this);

        // These callbacks come from BleWrapper. Connection changes and screen refreshes are passed
        // to mHandler instead of touching views directly.
        mBleWrapper = new BleWrapper(this, new BleWrapperUiCallbacks() {
            @Override
            public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {
                handleFoundDevice(device,rssi,record);
            }

            @Override
            public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
                mHandler.obtainMessage(CONNECTED).sendToTarget();
            }

            @Override
            public void uiDeviceDisconnected(final BluetoothGatt gatt, final BluetoothDevice device) {
                mHandler.obtainMessage(DISCONNECTED).sendToTarget();
            }

            @Override
            public void uiAvailableServices(final BluetoothGatt gatt, final BluetoothDevice device,
                                            final List<BluetoothGattService> services) {
                // Characteristic lookup runs once services have been discovered; until then
                // sendDataToMCU has no write target.
                configureLBService(gatt, device, services);
            }

            @Override
            public void uiCharacteristicWriteSuccess(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int intData) {

            }

            @Override
            public void uiNewValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device,
                                                    final BluetoothGattService service, final BluetoothGattCharacteristic ch,
                                                    final String strValue, final int intValue, final byte[] rawValue,
                                                    final String timestamp) {
                System.out.println("接收到外设传过来的数据：");
                // At least 20 entries, so reading rxTmp[0] cannot fail even for an empty
                // notification; bytes are widened to 0..255 by masking with 0xff.
                int[] rxTmp = new int[Math.max(20, rawValue.length)];
                for (int i = 0; i < rawValue.length; i++) {
                    rxTmp[i] = rawValue[i] & 0xff;
                    System.out.print(String.format("%02X，", rxTmp[i]));
                }
                System.out.println();

                // A packet starting with 0xaa always begins a new frame and drops any partial
                // frame. Any other packet is treated as the next piece of the current frame.
                if (rxTmp[0] == 0xaa) {
                    // A first packet longer than rxBuf resets the receive state and is discarded.
                    if (rawValue.length > rxBuf.length) {
                        rxLength = 0;
                        rxIndex = 0;
                        rxCount = 0;
                        return;
                    }
                    // Example: a 20-byte first packet with length byte 22 gives rxCount 18, so the
                    // frame is not complete yet; a following 4-byte packet raises rxCount to 22,
                    // which matches, and the 24-byte frame is dispatched.
                    rxLength = rxTmp[1];
                    rxIndex = 0;
                    // The 0xaa and length bytes are not part of the count that the length byte
                    // describes.
                    rxCount = rawValue.length - 2;

                    for (int j = 0; j < rawValue.length; j++) {
                        rxBuf[rxIndex] = rxTmp[j];
                        rxIndex++;
                    }

                    doHandleCheckDataIsComplete(rxLength, rxCount);
                } else {
                    // Continuation packets are appended at rxIndex. If they would overflow the
                    // buffer, the frame is dropped and reception waits for the next 0xaa.
                    int tmpCount = rawValue.length;
                    if (rxIndex + tmpCount > rxBuf.length) {
                        rxLength = 0;
                        rxIndex = 0;
                        rxCount = 0;
                        return;
                    }
                    for (int j = 0; j < tmpCount; j++) {
                        rxBuf[rxIndex] = rxTmp[j];
                        rxIndex++;
                    }

                    rxCount += tmpCount;

                    doHandleCheckDataIsComplete(rxLength, rxCount);
                }
            }

            @Override
            public void uiNewRssiAvailable(final BluetoothGatt gatt, final BluetoothDevice device, final int rssi) {

            }
        });

        // Only a message is shown; setup continues when BLE is missing.
        if (mBleWrapper.checkBleHardwareAvailable() == false) {
            bleMissing();
        }

        listView = findViewById(R.id.timelist);

        // Each row button passes its list position here. Start, end and on/off changes are also
        // sent to the device; the weekday buttons only save the row.
        cellAdapter = new CellAdapter(this, new CellAdapter.CellOnClickListenerCallback() {
            @Override
            public void onOffButtonClicked(int position) {
                onOffButtonClickedHandle(position);
            }

            @Override
            public void startButtonOnClicked(int position) {
                showStartTimeSetDialog(position);
            }

            @Override
            public void endButtonOnClicked(int position) {
                showEndTimeSetDialog(position);
            }

            @Override
            public void monButtonOnClicked(int position) {
                monButtonOnClickedProcess(position);
            }

            @Override
            public void tueButtonOnClicked(int position) {
                tueButtonOnClickedProcess(position);
            }

            @Override
            public void wedButtonOnClicked(int position) {
                wedButtonOnClickedProcess(position);
            }

            @Override
            public void thuButtonOnClicked(int position) {
                thuButtonOnClickedProcess(position);
            }

            @Override
            public void friButtonOnClicked(int position) {
                friButtonOnClickedProcess(position);
            }

            @Override
            public void satButtonOnClicked(int position) {
                satButtonOnClickedProcess(position);
            }

            @Override
            public void sunButtonOnClicked(int position) {
                sunButtonOnClickedProcess(position);
            }

            @Override
            public void delButtonOnClicked(int position) {
                delCellItemByIndex(position);
            }

            @Override
            public void cellIsEmpty() {
                handleCellIsEmpty();
            }
        });
        listView.setAdapter(cellAdapter);

        // Restores the saved groups in database order, so list position i matches database row i +
        // 1.
        CellModel[] tmp = dbHelper.fetchWaterAllRecord();
        for (int i = 0; i < tmp.length; i++) {
            cellAdapter.addItem(tmp[i].getStartHour(), tmp[i].getStartMinute(), tmp[i].getEndHour(), tmp[i].getEndMinute(),
                    tmp[i].getMonday(), tmp[i].getTuesday(), tmp[i].getWednesday(), tmp[i].getThursday(),
                    tmp[i].getFriday(), tmp[i].getSaturday(), tmp[i].getSunday(), tmp[i].getDelState(),
                    tmp[i].getOnOffState());
        }
        cellAdapter.notifyDataSetChanged();

        userAdd = findViewById(R.id.useradd);
        userAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database row is added only while fewer than 8 records exist. The list row is
                // added either way, with the same defaults: 8:00 to 9:00, no days, off.
                addNewItemToDB();
                cellAdapter.addItem(8, 0, 9, 0,
                        0, 0, 0, 0,
                        0, 0, 0, 0,
                        0);
                cellAdapter.notifyDataSetChanged();
            }
        });

        userDel = findViewById(R.id.userdel);
        userDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press switches every row into or out of delete mode.
                userUpdateDelButtonState();
            }
        });

        blueState = findViewById(R.id.blue_state);
    }

    /**
     * The redraw happens now; saving and sending are posted as ONOFF_SUB_TASK and run on a later
     * pass of the handler.
     */
    private void onOffButtonClickedHandle(int position) {
        cellAdapter.notifyDataSetChanged();

        // The position travels in arg1 (arg2 repeats it); handleUiMessage reads only arg1.
        mHandler.obtainMessage(ONOFF_SUB_TASK, position, position).sendToTarget();
    }

    /**
     * The position is not used; the whole list is always sent.
     */
    private void onOffButtonClickedOnSendDataToMCU(int position) {
        readyCellDataToMCU();
    }

    /**
     * Flips each row's delstate between 0 and 1. count1 counts rows that went from 1 to 0. When it
     * reaches count, every row has left delete mode (this also holds for an empty list, where 0 >=
     * 0). The list is then rewritten to the database and sent, and Add is enabled again. Otherwise
     * delete mode is on and Add is disabled.
     */
    private void userUpdateDelButtonState() {
        int count = cellAdapter.getCount();
        int count1 = 0;
        for (int i = 0; i < count; i++) {
            if (cellAdapter.getDelStateByPosition(i) == 0) {
                cellAdapter.modifyDelStateOfPosition(i, 1);
            } else {
                cellAdapter.modifyDelStateOfPosition(i, 0);
                count1++;
            }
        }
        cellAdapter.notifyDataSetChanged();

        if (count1 >= count) {
            userAdd.setEnabled(true);
            userDel.setBackground(getResources().getDrawable(R.drawable.btn_dela));
            saveAllCellToDB();
            readyCellDataToMCU();
        } else {
            userAdd.setEnabled(false);
            userDel.setBackground(getResources().getDrawable(R.drawable.btn_delb));
        }
    }

    /**
     * The limit of 8 comes from the database record count, not from the adapter.
     */
    private void addNewItemToDB() {
        if (dbHelper.fetchWaterRecordCount() < 8) {
            insertNewItemToDB();
        }
    }

    /**
     * Only the list changes here; the database catches up when delete mode ends and
     * saveAllCellToDB rewrites the whole table, or in handleCellIsEmpty once the list is empty.
     */
    private void delCellItemByIndex(int index) {
        cellAdapter.deleteItem(index);
        cellAdapter.notifyDataSetChanged();
    }

    /**
     * The picker opens at the current GMT+8 time in 24-hour mode, not at the row's stored start
     * time. The chosen value goes to startTimeChanged.
     */
    private void showStartTimeSetDialog(final int index) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        System.out.println(calendar.getTimeZone());
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startTimeChanged(index, hourOfDay, minute);
            }
        }, hourOfDay, minute, true);
        timePickerDialog.show();
    }
    /**
     * Updates the list, then saves the row, then sends the full list; the send reads the adapter,
     * so it already carries the new time.
     */
    private void startTimeChanged(int index, int hourOfDay, int minute) {
        cellAdapter.setStartHsByIndex(index, hourOfDay);
        cellAdapter.setStartMsByIndex(index, minute);
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(index);

        readyCellDataToMCU();
    }

    /**
     * Same as the start picker, but the result is applied through endTimeChanged.
     */
    private void showEndTimeSetDialog(final int index) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endTimeChanged(index, hourOfDay, minute);
            }
        }, hourOfDay, minute, true);
        timePickerDialog.show();
    }

    /**
     * Mirrors startTimeChanged for the end hour and minute.
     */
    private void endTimeChanged(int index, int hourOfDay, int minute) {
        cellAdapter.setEndHsByIndex(index, hourOfDay);
        cellAdapter.setEndMsByIndex(index, minute);
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(index);

        readyCellDataToMCU();
    }

    /**
     * The seven weekday handlers share one body: redraw and save the row as it now stands in the
     * adapter. Nothing is sent, and the next full send carries the change.
     */
    private void monButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    private void tueButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    private void wedButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    private void thuButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    private void friButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    private void satButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    private void sunButtonOnClickedProcess(int position) {
        cellAdapter.notifyDataSetChanged();

        saveDataToDBFromCellByIndex(position);
    }

    /**
     * Replaces the table with the list contents in list order, which keeps database row numbers
     * aligned with list positions after deletions.
     */
    private void saveAllCellToDB() {
        dbHelper.delWaterAllRecord();

        int count = cellAdapter.getCount();
        for (int i = 0; i < count; i++) {
            insertDataToDBFromCellByIndex(i);
        }
    }

    /**
     * Called by the adapter when its list becomes empty. It clears the table, sends an empty group
     * list and leaves delete mode.
     */
    private void handleCellIsEmpty() {
        dbHelper.delWaterAllRecord();
        readyCellDataToMCU();
        userAdd.setEnabled(true);
        userDel.setBackground(getResources().getDrawable(R.drawable.btn_dela));
    }

    /**
     * Column names match those written in the 0x51 handler and in insertNewItemToDB, so every
     * insert and update uses the same table layout.
     */
    private ContentValues getCellItemObject(int index) {
        CellModel model = (CellModel)cellAdapter.getItem(index);
        ContentValues cv = new ContentValues();
        cv.put("shour", model.getStartHour());
        cv.put("smin", model.getStartMinute());
        cv.put("ehour", model.getEndHour());
        cv.put("emin", model.getEndMinute());
        cv.put("mon", model.getMonday());
        cv.put("tue", model.getTuesday());
        cv.put("wed", model.getWednesday());
        cv.put("thu", model.getThursday());
        cv.put("fri", model.getFriday());
        cv.put("sat", model.getSaturday());
        cv.put("sun", model.getSunday());
        cv.put("delstate", model.getDelState());
        cv.put("onoffstate", model.getOnOffState());
        return cv;
    }

    private void insertDataToDBFromCellByIndex(int index) {
        dbHelper.insertWaterTable(getCellItemObject(index));
    }

    /**
     * Database rows are addressed one-based: list position 0 updates row 1. This holds only while
     * the two orders match.
     */
    private void saveDataToDBFromCellByIndex(int index) {
        dbHelper.modifyWaterByIndex(getCellItemObject(index), index + 1);
    }

    /**
     * Defaults match the list row added with it in the Add button handler.
     */
    private void insertNewItemToDB() {
        ContentValues cv = new ContentValues();
        cv.put("shour", "8");
        cv.put("smin", "0");
        cv.put("ehour", "9");
        cv.put("emin", "0");
        cv.put("mon", "0");
        cv.put("tue", "0");
        cv.put("wed", "0");
        cv.put("thu", "0");
        cv.put("fri", "0");
        cv.put("sat", "0");
        cv.put("sun", "0");
        cv.put("delstate", "0");
        cv.put("onoffstate", "0");

        dbHelper.insertWaterTable(cv);
    }

    /**
     * Runs on the handler's thread for every code posted to mHandler; unknown codes are ignored.
     */
    public void handleUiMessage(Message msg) {
        if (msg.what == SHOW_DEVICE_TIME) {
            String text = (String)msg.obj;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("設備返回時間");
            builder.setMessage(text);
            builder.setCancelable(false);
            builder.setPositiveButton("確定", null);
            builder.show();
        } else if (msg.what == REFRESH_LISTVIEW) {
            cellAdapter.notifyDataSetChanged();
        } else if (msg.what == CONNECTED) {
            showBluetoothDeviceConnected();
        } else if (msg.what == DISCONNECTED) {
            showBluetoothDeviceDisConnected();
        } else if (msg.what == APPLICATION_DETAILS) {
            // Opens this app's system settings page so the user can grant location access by hand.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } else if (msg.what == ONOFF_SUB_TASK) {
            int position = msg.arg1;
            saveDataToDBFromCellByIndex(position);
            onOffButtonClickedOnSendDataToMCU(position);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A refusal in that dialog reaches onActivityResult, which closes the app.
        if (!mBleWrapper.isBtEnabled()) {
            // BT is not turned on - ask user to make it enabled
            Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bleIntent, REQUEST_ENABLE_BT);
            // see onActivityResult to check what is the status of our request
        } else {
            // check location permission and GPS, then init BLE and start scanning
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6.0 and later, a missing coarse-location grant only shows a prompt.
                // Scanning still starts below whatever the user picks.
                int permissionStatus = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle("申請權限提醒");
                    builder.setMessage(getString(R.string.chk_location));
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.obtainMessage(APPLICATION_DETAILS).sendToTarget();
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }

                // If GPS is off, the location settings screen is opened, and scanning starts as
                // well.
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsEnabled)
                {
                    Intent intent =new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }

            // Runs on every resume while Bluetooth is on, so scanning restarts after each pause.
            mBleWrapper.initialize();
            mBleWrapper.startScanning();
        }
    }

    /**
     * Scanning is stopped while the screen is hidden; onResume starts it again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (mBleWrapper != null) {
            mBleWrapper.stopScanning();
        }
    }

    /**
     * Releases BleWrapper's connection and resources when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mBleWrapper != null) {
            mBleWrapper.close();
        }
    }

    /**
     * Builds frame 0x50 from every list row: 0xaa, length, 0x50, five bytes per group, then a
     * checksum. The length byte is totalLength - 2. Example: one group at 8:00 to 9:00, Monday, on
     * gives aa 07 50 08 00 09 00 81 and checksum 0x17, because 7 + 0x50 + 8 + 9 + 0x81 = 233 and
     * 256 - 233 = 23. An empty list gives aa 02 50 AE.
     */
    private void readyCellDataToMCU() {
        int count = cellAdapter.getCount();

        // Five bytes per group plus four fixed bytes: 0xaa, length, command and checksum.
        int totalLength = count * 5 + 4;
        int length = totalLength - 2;
        int index = 0;
        int[] sendBuf = new int[totalLength];

        sendBuf[index++] = 0xaa;
        sendBuf[index++] = length;
        sendBuf[index++] = 0x50;

        for (int i = 0; i < count; i++) {
            CellModel model = (CellModel)cellAdapter.getItem(i);
            sendBuf[index++] = model.getStartHour();
            sendBuf[index++] = model.getStartMinute();
            sendBuf[index++] = model.getEndHour();
            sendBuf[index++] = model.getEndMinute();
            // index stays on the flag byte while the bits are set with OR, and moves on only after
            // the last bit.
            sendBuf[index] = 0x00;
            if (model.getMonday() == 1) {
                sendBuf[index] |= 0x01;
            }
            if (model.getTuesday() == 1) {
                sendBuf[index] |= 0x02;
            }
            if (model.getWednesday() == 1) {
                sendBuf[index] |= 0x04;
            }
            if (model.getThursday() == 1) {
                sendBuf[index] |= 0x08;
            }
            if (model.getFriday() == 1) {
                sendBuf[index] |= 0x10;
            }
            if (model.getSaturday() == 1) {
                sendBuf[index] |= 0x20;
            }
            if (model.getSunday() == 1) {
                sendBuf[index] |= 0x40;
            }
            if (model.getOnOffState() == 1) {
                sendBuf[index] |= 0x80;
            }

            index++;
        }

        sendBuf[totalLength - 1] = 0;
        int tmp = 0;
        for (int j = 1; j < totalLength - 1; j++) {
            tmp += sendBuf[j];
        }

        // The checksum covers every byte after 0xaa, so the length byte through the checksum add
        // up to a multiple of 256.
        sendBuf[totalLength - 1] = (0x100 - tmp) & 0xff;

        System.out.println("开始显示发送定时组数：");
        for (int k = 0; k < totalLength; k++) {
            String data = String.format("0x%02X，", sendBuf[k]);
            System.out.print(data);
        }
        System.out.println();
        System.out.println("发送MCU数据显示完成！");

        // This sends from the caller's thread, and each 20-byte piece waits 200 ms first.
        sendDataToMCU(sendBuf);
    }

    /**
     * Runs for every scan result. Devices without a name are skipped; the first one whose name
     * starts with "aqua" stops the scan and is connected by address on the UI thread.
     */
    private void handleFoundDevice(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if(device.getName() != null) {
            if(device.getName().startsWith("aqua")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBleWrapper.stopScanning();
                        mBleWrapper.connect(device.getAddress());
                    }
                });
            }
        }
    }

    private void bleMissing() {
        Unit.myToast(this,"BLE Hardware is required but not available!");
    }

    /**
     * Narrows each int to a byte; the compound |= keeps the low 8 bits, so 0xAA becomes (byte)
     * -86. Frames under 20 bytes go out in one write without a pause. Longer ones go in 20-byte
     * pieces, with a 200 ms sleep before each piece that blocks the calling thread.
     */
    public void sendDataToMCU(int[] data) {
        int length = data.length;
        System.out.println("开始向MCU发送数据：");
        for (int i = 0; i < data.length; i++) {
            if ((i % 20) == 0) {
                System.out.println();
            }
            String str = String.format("0x%02X，", data[i]);
            System.out.print(str);
        }
        System.out.println();
        if (length < 20) {
            byte[] mbyte = new byte[length];
            for(int i=0; i < length; i++) {
                mbyte[i] = 0;
                mbyte[i] |= data[i];
            }

            if (mWriteCharacteristic != null) {
                mBleWrapper.writeDataToCharacteristic(mWriteCharacteristic, mbyte);
            }
        } else {
            // Example: 44 bytes (eight groups) give times = 2 and pieces of 20, 20 and 4. At
            // exactly 40 bytes the last pass has 0 bytes left, so it sleeps but writes nothing.
            int times = length / 20;
            for (int time = 0; time <= times; time++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (time == times) {
                    int lastLength = length - times * 20;
                    if (lastLength > 0) {
                        byte[] lastByte = new byte[lastLength];
                        for (int i = 0; i < lastLength; i++) {
                            lastByte[i] = 0;
                            lastByte[i] |= data[times*20+i];
                        }

                        if (mWriteCharacteristic != null) {
                            mBleWrapper.writeDataToCharacteristic(mWriteCharacteristic, lastByte);
                        }
                    }
                } else {
                    byte[] mBytes = new byte[20];
                    for(int i = 0; i < 20; i++) {
                        mBytes[i] = 0;
                        mBytes[i] |= data[time*20+i];
                    }

                    if (mWriteCharacteristic != null) {
                        mBleWrapper.writeDataToCharacteristic(mWriteCharacteristic, mBytes);
                    }
                }
            }
        }
    }

    /**
     * Sends frame 0x38 with the phone's time in GMT+8: aa 09 38, then year % 100, month, day,
     * hour, minute, second, weekday and a checksum, 11 bytes in all, which fits in one write. The
     * length 0x09 counts the command, seven data bytes and the checksum.
     */
    public void synchroTimerFunc() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to get 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        int[] sendBuf = {
          0xaa, 0x09, 0x38, year % 100,
          month, day, hour, minute, second,
                weekConvert(week), 0x00
        };

        int tmp = 0;
        for (int i = 1; i < 10; i++ )
        {
            tmp += sendBuf[i];
        }

        // Same checksum rule as readyCellDataToMCU: bytes 1 through 9 plus this byte add up to a
        // multiple of 256.
        sendBuf[10] = (0x100 - tmp) & 0xff;

        sendDataToMCU(sendBuf);
    }

    /**
     * Turns Calendar's Sunday=1 through Saturday=7 into Monday=1 through Sunday=7. Monday (2) has
     * no case and uses the default of 1; Sunday (1) becomes 7.
     */
    private int weekConvert(int num) {
        int value = 1;
        switch (num) {
            case 1:
                value = 7;
                break;
            case 3:
                value = 2;
                break;
            case 4:
                value = 3;
                break;
            case 5:
                value = 4;
                break;
            case 6:
                value = 5;
                break;
            case 7:
                value = 6;
                break;
        }

        return value;
    }

    private void showBluetoothDeviceConnected() {
        Unit.myToast(this, "Connected Bluetooth Device!");
        blueState.setBackground(getResources().getDrawable(R.drawable.connected));
    }

    /**
     * Restarting the scan lets handleFoundDevice find the device and connect to it again.
     */
    private void showBluetoothDeviceDisConnected() {
        Unit.myToast(this, "Disconnected Bluetooth Device!");
        blueState.setBackground(getResources().getDrawable(R.drawable.disconnected));
        mBleWrapper.startScanning();
    }

    /**
     * Maps the device's weekday 1 to 7, starting on Monday, to a display string; any other value
     * gives an empty string.
     */
    private String weekConvertString(int num) {
        String content = "";
        switch (num) {
            case 1:
                content = "星期一";
                break;
            case 2:
                content = "星期二";
                break;
            case 3:
                content = "星期三";
                break;
            case 4:
                content = "星期四";
                break;
            case 5:
                content = "星期五";
                break;
            case 6:
                content = "星期六";
                break;
            case 7:
                content = "星期日";
                break;
        }

        return content;
    }

    /**
     * The request code is not checked, so any result of RESULT_CANCELED closes the app. Above API
     * level 7 it goes to the home screen and ends the process; otherwise restartPackage is called.
     * Exceptions are only printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            try {
                if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
                {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
                else
                {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(getPackageName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back is handed to exit() and returns false; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            exit();
            result = false;
        } else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void exit()
    {
        // The first press, or one more than 2 seconds after the last, only shows a toast and
        // records the time. A second press within that window finishes the activity and ends the
        // process.
        if((System.currentTimeMillis() - exitTime) > 2000)
        {
            Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        }
        else
        {
            finish();
            System.exit(0);
        }
    }

    /**
     * The REQUEST_FINE_LOCATION case has no break, so it falls through to default and the
     * superclass always receives the result too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_FINE_LOCATION: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(this.getString(R.string.grant_title));
                    builder.setMessage(getString(R.string.grant_msg));
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The dismiss listener is empty, so closing the dialog has no further effect.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();
                }
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
