package com.alladex.bluewater;

import static com.alladex.bluewater.Phone.bluetoothReady;
import static com.alladex.bluewater.Phone.click;
import static com.alladex.bluewater.Phone.clickInRow;
import static com.alladex.bluewater.Phone.connected;
import static com.alladex.bluewater.Phone.days;
import static com.alladex.bluewater.Phone.drawableOf;
import static com.alladex.bluewater.Phone.idle;
import static com.alladex.bluewater.Phone.row;
import static com.alladex.bluewater.Phone.stored;
import static com.alladex.bluewater.Phone.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.ListView;
import android.widget.TextView;

import com.alladex.stubs.TimerStandIn;
import com.alladex.unit.CellModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

    private ActivityController<UserActivity> screen;
    private UserActivity activity;

    @Before
    public void openWithBluetoothReady() throws ReflectiveOperationException {
        Phone.newDatabase();
        bluetoothReady();
        screen = Robolectric.buildActivity(UserActivity.class).setup();
        activity = screen.get();
    }

    private int listed() {
        return ((ListView) activity.findViewById(R.id.timelist)).getAdapter().getCount();
    }

    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void theTimerIsFoundConnectedAndItsNotificationsSwitchedOn() {
        assertTrue(scanning());
        TimerStandIn timer = timer();

        assertFalse(scanning());
        assertEquals("Connected Bluetooth Device!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.connected, drawableOf(activity.findViewById(R.id.blue_state)));
        assertTrue(timer.notifying());
    }

    @Test
    public void aLostTimerIsShownAndScannedForAgain() {
        TimerStandIn timer = timer();
        timer.disconnect();
        idle();

        assertEquals("Disconnected Bluetooth Device!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.disconnected, drawableOf(activity.findViewById(R.id.blue_state)));
        assertTrue(scanning());
        connected(timer);
        assertEquals(R.drawable.connected, drawableOf(activity.findViewById(R.id.blue_state)));
    }

    @Test
    public void aRecreatedScreenReleasesTheLinkAndConnectsAgain() {
        TimerStandIn timer = timer();
        List<BluetoothGatt> links = shadowOf(timer.device).getBluetoothGatts();
        BluetoothGatt first = links.get(links.size() - 1);
        activity = screen.recreate().get();

        assertTrue(shadowOf(first).isClosed());
        connected(timer);
        click(activity, R.id.useradd);
        clickInRow(activity, 0, R.id.useronoff);
        assertEquals("aa0750080009008018", timer.writtenHex());
    }

    @Test
    public void onlyANamedAquaDeviceIsConnected() {
        TimerStandIn unnamed = new TimerStandIn("C0:FF:EE:00:00:02", null, TimerStandIn.NORDIC_WRITE);
        TimerStandIn other = new TimerStandIn("C0:FF:EE:00:00:03", "pump-aqua", TimerStandIn.NORDIC_WRITE);
        unnamed.advertise();
        other.advertise();

        assertFalse(unnamed.connectionRequested());
        assertFalse(other.connectionRequested());
        assertTrue(scanning());
    }

    @Test
    public void withoutTheWriteCharacteristicNothingIsSwitchedOnOrSent() {
        TimerStandIn timer = new TimerStandIn("C0:FF:EE:00:00:04", "aqua-02", "0000ffe1-0000-1000-8000-00805f9b34fb");
        connected(timer);
        click(activity, R.id.useradd);
        clickInRow(activity, 0, R.id.useronoff);

        assertFalse(timer.notifying());
        assertTrue(timer.written.isEmpty());
    }

    @Test
    public void eightSlotsGoOutAsOneFrameInPiecesOfAtMost20Bytes() {
        TimerStandIn timer = timer();
        for (int i = 0; i < 8; i++) {
            click(activity, R.id.useradd);
        }
        clickInRow(activity, 0, R.id.useronoff);

        assertEquals(3, timer.written.size());
        assertEquals(20, timer.written.get(0).length);
        assertEquals(20, timer.written.get(1).length);
        assertEquals(4, timer.written.get(2).length);
        assertEquals("aa2a50" + "0800090080" + "08000900000800090000080009000008000900000800090000080009000008000900" + "00" + "7e",
                timer.writtenHex());
    }

    @Test
    public void theTimersTimeRequestIsAnsweredWithThePhonesClockInGmt8() {
        TimerStandIn timer = timer();
        timer.send("aa029965");

        byte[] frame = timer.written.get(0);
        int[] b = new int[frame.length];
        int sum = 0;
        for (int i = 0; i < frame.length; i++) {
            b[i] = frame[i] & 0xff;
            sum += (i > 0) ? b[i] : 0;
        }
        assertEquals("aa 09 38", String.format("%02x %02x %02x", b[0], b[1], b[2]));
        assertEquals(0, sum & 0xff);
        Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        sent.set(2000 + b[3], b[4] - 1, b[5], b[6], b[7], b[8]);
        assertTrue(Math.abs(System.currentTimeMillis() - sent.getTimeInMillis()) < 5000);
        // Monday = 1 ... Sunday = 7
        assertEquals((sent.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, b[9]);
    }

    @Test
    public void theTimersOwnTimeIsShownInADialog() {
        TimerStandIn timer = timer();
        timer.send("aa0939190c0f0a1e2d072e");
        idle();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("設備返回時間", dialog.getTitle().toString());
        assertEquals("25年12月15日 10時30分45秒 星期日", dialog.getMessage().toString());
    }

    @Test
    public void theTimersScheduleReplacesTableAndListEvenWhenSplit() {
        click(activity, R.id.useradd);
        TimerStandIn timer = timer();
        // four slots: 24 bytes, so two notifications (20 + 4)
        timer.send("aa1651" + "0600070001" + "0700080080" + "1200131e41" + "153016007e" + "9f");
        idle();

        assertEquals(4, listed());
        assertEquals("07:00", ((TextView) row(activity, 1).findViewById(R.id.tstart)).getText().toString());
        CellModel[] rows = stored();
        assertEquals(4, rows.length);
        CellModel third = rows[2];
        assertEquals("18:00-19:30", String.format("%02d:%02d-%02d:%02d", third.getStartHour(), third.getStartMinute(), third.getEndHour(), third.getEndMinute()));
        assertEquals("1000000 0", days(rows[0]));
        assertEquals("0000000 1", days(rows[1]));
        assertEquals("1000001 0", days(third));
        assertEquals("0111111 0", days(rows[3]));
    }

    @Test
    public void aFrameThatWouldPass64BytesIsDropped() {
        click(activity, R.id.useradd);
        TimerStandIn timer = timer();
        StringBuilder oversize = new StringBuilder("aa4451");
        for (int i = 0; i < 67; i++) {
            oversize.append("01");
        }
        timer.send(oversize.toString());
        idle();
        assertEquals(1, listed());

        timer.send("aa0751" + "0800090081" + "16");
        idle();
        assertEquals(1, listed());
        assertEquals(1, stored()[0].getMonday());
    }
}
