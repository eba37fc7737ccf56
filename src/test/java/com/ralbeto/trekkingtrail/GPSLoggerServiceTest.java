/*
 * Checks which GPS fixes the logger service writes to the GPSLogDB table under Robolectric. fix
 * moves the main looper's clock past the logging interval and feeds a GPS-provider location, and
 * loggedPoints reads the stored rows back as lines of text. The fixes must come in the order
 * shown, because each one is judged against the last stored point.
 */
package com.ralbeto.trekkingtrail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GPSLoggerServiceTest {

    /** Lets more than the logger's 10 s interval pass, then has the device report a fix. */
    static void fix(double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(100);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        // A listener registered on the main looper gets the fix through a post to that looper, so
        // the idle that follows is what delivers it.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loggedPoints() {
        Cursor cursor = new SQLiteActivity(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("GPSLogDB", new String[] {"GPSLogLati", "GPSLogLong", "GPSLogAlti"}, null, null, null, null, null);
        StringBuilder points = new StringBuilder();
        while (cursor.moveToNext()) {
            // Each row becomes "lat,long,alt" in Double.toString form, so 35.0000010 reads back as
            // "35.000001".
            points.append(cursor.getDouble(0)).append(',').append(cursor.getDouble(1)).append(',')
                    .append(cursor.getDouble(2)).append('\n');
        }
        cursor.close();
        return points.toString();
    }

    @Test
    public void storesAccurateFixesThatMovedPastTheThreshold() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // index 0: every second, so a point has to lie more than 0.1 m from the last stored one
        app.getSharedPreferences("spinnerState", Context.MODE_PRIVATE).edit().putInt("INTERVAL", 0).commit();
        // startCommand runs twice, with start ids 1 and 2. The expected rows repeat no fix, so a
        // second start does not make each fix get stored twice.
        ServiceController<GPSLoggerService> service = Robolectric.buildService(GPSLoggerService.class).create().startCommand(0, 1).startCommand(0, 2);

        fix(35.0, 139.0, 10);
        // Both fixes at 35.1,139.1 are missing from the expected rows, so an accuracy of 60 is
        // rejected, and so is an accuracy of 0 on the next line.
        fix(35.1, 139.1, 60);
        fix(35.1, 139.1, 0);
        // 5e-7° of latitude is about 0.056 m, under 0.1 m, so this fix is dropped. The 1e-6° on
        // the next line is about 0.111 m from the stored 35.0 and is kept, even though it is only
        // 0.056 m from the dropped fix.
        fix(35.0000005, 139.0, 10);
        fix(35.0000010, 139.0, 10);
        service.destroy();
        // This fix comes after destroy and must not be stored, so the service stops its updates
        // when it is destroyed.
        fix(35.2, 139.2, 10);

        assertFalse(GPSLoggerService.isAppInForeground);
        assertArrayEquals(new String[] {"35.0,139.0,100.0", "35.000001,139.0,100.0"}, loggedPoints().split("\n"));
    }
}
