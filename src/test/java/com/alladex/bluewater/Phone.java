package com.alladex.bluewater;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alladex.dbhelper.DBHelper;
import com.alladex.stubs.TimerStandIn;
import com.alladex.unit.CellModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.Permission;

/** What the tests share: the phone the app runs on, the timer, the list's rows. */
final class Phone {

    /** Robolectric keeps DBHelper's static instance across tests: each test gets a new database. */
    static void newDatabase() throws ReflectiveOperationException {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static CellModel[] stored() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).fetchWaterAllRecord();
    }

    /** A slot's day flags, Monday to Sunday, then its switch, e.g. "1000001 0". */
    static String days(CellModel slot) {
        return "" + slot.getMonday() + slot.getTuesday() + slot.getWednesday() + slot.getThursday()
                + slot.getFriday() + slot.getSaturday() + slot.getSunday() + " " + slot.getOnOffState();
    }

    /** Bluetooth LE present and on, location granted, GPS on. */
    static void bluetoothReady() {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) phone.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static UserActivity open() {
        return Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    /** The timer in range of the open app, found and connected. */
    static TimerStandIn timer() {
        return connected(new TimerStandIn("C0:FF:EE:00:00:01", "aqua-01", TimerStandIn.NORDIC_WRITE));
    }

    /** The device advertises once and accepts the app's connection. */
    static TimerStandIn connected(TimerStandIn device) {
        device.advertise();
        device.acceptConnection();
        idle();
        return device;
    }

    /** Runs the main thread's queued messages. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickInRow(Activity activity, int position, int id) {
        row(activity, position).findViewById(id).performClick();
        idle();
    }

    /** Row position of the list as the adapter draws it now. */
    static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.timelist);
        return list.getAdapter().getView(position, null, list);
    }

    static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Runs action with System.exit refused; tells whether the app asked for it. */
    static boolean callsExit(Runnable action) {
        final boolean[] called = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                called[0] = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
        } catch (SecurityException refused) {
            // exit() does not catch it
        } finally {
            System.setSecurityManager(null);
        }
        return called[0];
    }
}
