package com.alladex.bluewater;

import static com.alladex.bluewater.Phone.bluetoothReady;
import static com.alladex.bluewater.Phone.callsExit;
import static com.alladex.bluewater.Phone.click;
import static com.alladex.bluewater.Phone.clickInRow;
import static com.alladex.bluewater.Phone.days;
import static com.alladex.bluewater.Phone.drawableOf;
import static com.alladex.bluewater.Phone.idle;
import static com.alladex.bluewater.Phone.open;
import static com.alladex.bluewater.Phone.row;
import static com.alladex.bluewater.Phone.stored;
import static com.alladex.bluewater.Phone.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alladex.dbhelper.DBHelper;
import com.alladex.stubs.TimerStandIn;
import com.alladex.unit.CellModel;
import com.alladex.unit.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private static final int[] DAYS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};

    @Before
    public void newDatabase() throws ReflectiveOperationException {
        Phone.newDatabase();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's time picker with button id and chooses hour:minute. */
    private static TimePickerDialog pick(Activity activity, int id, int hour, int minute) {
        clickInRow(activity, 0, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return picker;
    }

    @Test
    public void opensWithTheStoredRowsAndWarnsWithoutBleHardware() {
        ContentValues cv = new ContentValues();
        for (String column : new String[]{"shour", "smin", "ehour", "emin", "mon", "tue", "wed", "thu", "fri", "sat", "sun", "delstate", "onoffstate"}) {
            cv.put(column, 0);
        }
        cv.put("shour", 6);
        cv.put("smin", 30);
        cv.put("ehour", 7);
        cv.put("sat", 1);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).insertWaterTable(cv);

        UserActivity activity = open();

        assertEquals("BLE Hardware is required but not available!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blue_state).getVisibility());
        assertEquals(1, ((ListView) activity.findViewById(R.id.timelist)).getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals("第一段 06:30 07:00", text(row, R.id.titletext) + " " + text(row, R.id.tstart) + " " + text(row, R.id.tend));
        assertTrue(row.findViewById(R.id.btn6).isSelected());
    }

    @Test
    public void addPutsADefaultSlotInTheListAndTheTable() {
        UserActivity activity = open();
        click(activity, R.id.useradd);

        View row = row(activity, 0);
        assertEquals("第一段 08:00 09:00", text(row, R.id.titletext) + " " + text(row, R.id.tstart) + " " + text(row, R.id.tend));
        assertEquals(R.drawable.switchoff, drawableOf(row.findViewById(R.id.useronoff)));
        CellModel[] rows = stored();
        assertEquals(1, rows.length);
        assertEquals(8, rows[0].getStartHour());
        assertEquals(9, rows[0].getEndHour());
        assertEquals("0000000 0", days(rows[0]));
    }

    @Test
    public void aNinthSlotIsRefusedWithADialog() {
        UserActivity activity = open();
        for (int i = 0; i < 9; i++) {
            click(activity, R.id.useradd);
        }

        assertEquals(8, ((ListView) activity.findViewById(R.id.timelist)).getAdapter().getCount());
        assertEquals(8, stored().length);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("增加開關機設置提醒", dialog.getTitle().toString());
        assertEquals("組數不能超出8組", dialog.getMessage().toString());
    }

    @Test
    public void aChosenStartOrEndTimeIsShownStoredAndSent() {
        bluetoothReady();
        UserActivity activity = open();
        TimerStandIn timer = timer();
        click(activity, R.id.useradd);

        assertTrue(shadowOf(pick(activity, R.id.tstart, 6, 5)).getIs24HourView());
        assertTrue(shadowOf(pick(activity, R.id.tend, 17, 45)).getIs24HourView());

        assertEquals("06:05 17:45", text(row(activity, 0), R.id.tstart) + " " + text(row(activity, 0), R.id.tend));
        CellModel stored = stored()[0];
        assertEquals("6:5 17:45", stored.getStartHour() + ":" + stored.getStartMinute() + " " + stored.getEndHour() + ":" + stored.getEndMinute());
        // first the new start, then the new end: both times the whole schedule
        assertEquals("aa0750060509000095" + "aa07500605112d0060", timer.writtenHex());
    }

    @Test
    public void weekdayButtonsFlipTheirOwnDay() {
        UserActivity activity = open();
        click(activity, R.id.useradd);

        for (int id : DAYS) {
            clickInRow(activity, 0, id);
        }
        assertEquals("1111111 0", days(stored()[0]));
        Button monday = row(activity, 0).findViewById(R.id.btn1);
        assertTrue(monday.isSelected());
        assertEquals(Color.WHITE, monday.getCurrentTextColor());

        clickInRow(activity, 0, R.id.btn1);
        monday = row(activity, 0).findViewById(R.id.btn1);
        assertFalse(monday.isSelected());
        assertEquals(Color.BLACK, monday.getCurrentTextColor());
        assertEquals("0111111 0", days(stored()[0]));
    }

    @Test
    public void aChangeInRowNUpdatesTableRowN() {
        UserActivity activity = open();
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.useradd);
        }
        clickInRow(activity, 2, R.id.btn3);

        CellModel[] rows = stored();
        assertEquals("001", "" + rows[0].getWednesday() + rows[1].getWednesday() + rows[2].getWednesday());
    }

    @Test
    public void theSwitchFlipsTheSlotStoresItAndSendsTheSchedule() {
        bluetoothReady();
        UserActivity activity = open();
        TimerStandIn timer = timer();
        click(activity, R.id.useradd);
        clickInRow(activity, 0, R.id.btn1);

        clickInRow(activity, 0, R.id.useronoff);

        assertEquals(R.drawable.switchon, drawableOf(row(activity, 0).findViewById(R.id.useronoff)));
        assertEquals(1, stored()[0].getOnOffState());
        // 08:00-09:00, Monday, on; the checksum brings bytes 1 to 8 to 0 modulo 256
        assertEquals("aa0750080009008117", timer.writtenHex());
    }

    @Test
    public void deleteModeRemovesRowsAndSavesWhatIsLeftInListOrder() {
        bluetoothReady();
        UserActivity activity = open();
        TimerStandIn timer = timer();
        click(activity, R.id.useradd);
        click(activity, R.id.useradd);
        clickInRow(activity, 1, R.id.btn7);

        click(activity, R.id.userdel);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.btn_del).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.btn_del).getVisibility());
        assertFalse(activity.findViewById(R.id.useradd).isEnabled());
        assertEquals(R.drawable.btn_delb, drawableOf(activity.findViewById(R.id.userdel)));

        clickInRow(activity, 0, R.id.btn_del);
        click(activity, R.id.userdel);

        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.btn_del).getVisibility());
        assertTrue(activity.findViewById(R.id.useradd).isEnabled());
        assertEquals(R.drawable.btn_dela, drawableOf(activity.findViewById(R.id.userdel)));
        CellModel[] rows = stored();
        assertEquals(1, rows.length);
        assertEquals(1, rows[0].getSunday());
        assertEquals("aa07500800090040" + "58", timer.writtenHex());
    }

    @Test
    public void removingTheLastRowEmptiesTheTableSendsTheEmptyScheduleAndEndsDeleteMode() {
        bluetoothReady();
        UserActivity activity = open();
        TimerStandIn timer = timer();
        click(activity, R.id.useradd);
        click(activity, R.id.userdel);

        clickInRow(activity, 0, R.id.btn_del);

        assertEquals(0, stored().length);
        assertEquals("aa0250ae", timer.writtenHex());
        assertTrue(activity.findViewById(R.id.useradd).isEnabled());
        assertEquals(R.drawable.btn_dela, drawableOf(activity.findViewById(R.id.userdel)));
    }

    @Test
    public void deleteOnAnEmptyListDoesNotEnterDeleteMode() {
        UserActivity activity = open();
        click(activity, R.id.userdel);

        assertTrue(activity.findViewById(R.id.useradd).isEnabled());
        assertEquals(R.drawable.btn_dela, drawableOf(activity.findViewById(R.id.userdel)));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndACancelEndsTheApp() {
        UserActivity activity = open();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        assertTrue(callsExit(() -> shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void withoutLocationTheAppAsksForItAndOpensItsSettings() {
        bluetoothReady();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        UserActivity activity = open();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("申請權限提醒", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.chk_location), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.alladex.bluewater", details.getDataString());
    }

    @Test
    public void aGrantedLocationRequestIsConfirmed() {
        UserActivity activity = open();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.grant_title), dialog.getTitle().toString());
        assertEquals(activity.getString(R.string.grant_msg), dialog.getMessage().toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() {
        UserActivity activity = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertFalse(callsExit(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(callsExit(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unitHelpersToastAskForTextAndPlaceViews() {
        UserActivity activity = open();

        Unit.myToast(activity, "hello");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.BOTTOM, toast.getGravity());

        final String[] typed = {null};
        Unit.showEditDialog(activity, "title", "OK", "No", 0, text -> typed[0] = text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("42", typed[0]);

        View view = new View(activity);
        Unit.setRLFrame(view, 10.9f, 20f, 100f, 50f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals("10 20 100 50", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
    }
}
