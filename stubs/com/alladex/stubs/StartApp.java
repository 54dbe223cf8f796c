/*
 * The start: opens UserActivity as Android would, here under Robolectric (the host), on a phone
 * with Bluetooth on, location granted and GPS on, with the timer stand-in in range. It prints
 * what the screen shows and the frames the app wrote, and saves the screen as target/screen.png.
 * Frames for the timer to send once connected: -Dtimer.frames=aa029965,... (hex, comma-separated).
 * Its name keeps it out of the test run; the README's start command runs it.
 */
package com.alladex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alladex.bluewater.R;
import com.alladex.bluewater.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int[] DAYS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};

    @Test
    public void start() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Location permissions are granted outright here, with none of the runtime permission
        // dialog a real phone shows the user before granting them.
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) phone.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        TimerStandIn timer = new TimerStandIn("C0:FF:EE:00:00:01", "aqua-timer", TimerStandIn.NORDIC_WRITE);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        timer.advertise();
        timer.acceptConnection();
        shadowOf(Looper.getMainLooper()).idle();
        for (String frame : System.getProperty("timer.frames", "").split(",")) {
            if (!frame.trim().isEmpty()) {
                timer.send(frame.replace(" ", ""));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        System.out.println("== screen");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("timer: " + (timer.notifying() ? "connected" : "not connected"));
        ListView list = activity.findViewById(R.id.timelist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder days = new StringBuilder();
            for (int id : DAYS) {
                Button day = row.findViewById(id);
                days.append(day.isSelected() ? day.getText() : "-");
            }
            int switchImage = shadowOf(row.findViewById(R.id.useronoff).getBackground()).getCreatedFromResId();
            System.out.println(((TextView) row.findViewById(R.id.titletext)).getText()
                    + " " + ((Button) row.findViewById(R.id.tstart)).getText()
                    + "-" + ((Button) row.findViewById(R.id.tend)).getText()
                    + " " + days + " " + (switchImage == R.drawable.switchon ? "on" : "off"));
        }
        System.out.println("== frames written to the timer: " + timer.writtenHex());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== screen saved to target/screen.png");
    }
}
