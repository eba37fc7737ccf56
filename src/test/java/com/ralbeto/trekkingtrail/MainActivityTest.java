/*
 * Exercises MainActivity under Robolectric by launching it, pressing its buttons, answering its
 * dialogs and feeding fixes through GPSLoggerServiceTest.fix, then checking views, toasts, the
 * database and exported files. Logging runs through a GPSLoggerService that the tests build
 * themselves, because Robolectric only records startService and stopService calls. The points that
 * service stores are what the activity later draws, measures and exports. The service's static
 * isAppInForeground flag is shared across tests and is cleared before each one.
 */
package com.ralbeto.trekkingtrail;

import static com.ralbeto.trekkingtrail.GPSLoggerServiceTest.fix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggerStopped() {
        // Robolectric does not reset static fields between tests that share a sandbox, so a flag
        // left set by an earlier test would leak into this one.
        GPSLoggerService.isAppInForeground = false;
    }

    /** Starts MainActivity as Robolectric launches it, with the location permissions granted. */
    private ActivityController<MainActivity> launched() {
        // Granting both permissions first keeps the permission dialogs away, so the test starts on
        // the set-up map screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private MainActivity launch() {
        return launched().get();
    }

    /** Runs what is due on the main thread, layout passes included. */
    private static void idle() {
        // Advancing the clock by a second runs delayed posts as well as the tasks already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String label(MainActivity activity) {
        // The button's text names what its next press does (start, stop or delete the log), and
        // this is how the tests read the logger's state.
        return ((Button) activity.findViewById(R.id.GPSLoggerBtn)).getText().toString();
    }

    private ServiceController<GPSLoggerService> startLogger() {
        // Robolectric records startService without creating the service, so the tests create and
        // start it here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(GPSLoggerService.class).create().startCommand(0, 1);
    }

    /** Logs two points about 912 m apart through the logger service. */
    private void logTrack() {
        ServiceController<GPSLoggerService> logger = startLogger();
        // 0.01° of longitude at 35° latitude is about 111.32 km × cos 35° (0.819) × 0.01 ≈ 0.912
        // km.
        fix(35.0, 139.0, 10);
        fix(35.0, 139.01, 10);
        logger.destroy();
    }

    private <T extends Overlay> T overlay(MainActivity activity, Class<T> type) {
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.mapView)).getOverlays()) {
            if (type.isInstance(overlay)) {
                return type.cast(overlay);
            }
        }
        return null;
    }

    @Test
    public void startSetsUpTheMapScreen() {
        // Index 6 is saved before launch, so the spinner must come up on its seventh entry.
        app.getSharedPreferences("spinnerState", Context.MODE_PRIVATE).edit().putInt("INTERVAL", 6).commit();
        MainActivity activity = launch();
        assertEquals("GPSロガー開始", label(activity));
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(8, spinner.getCount());
        assertEquals("3分", spinner.getSelectedItem());
        // Zoom 9 marks a map that has been set up. The permission test reads zoom 0 as a map that
        // has not been set up yet.
        assertEquals(9.0, ((MapView) activity.findViewById(R.id.mapView)).getZoomLevelDouble(), 0);
    }

    @Test
    public void locationIsAskedWithExplanationsAndRefusalsAreToasted() {
        // With a rationale due for both permissions, the activity explains each one in a dialog
        // before asking, and answer() accepts the first of these dialogs.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Fine location is asked for on its own; background location is asked for after fine
        // location has been granted.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Empty arrays are what a cancelled request delivers, and this call must not throw. The
        // denial on the next line is what brings up the toast.
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("権限が許可されないとアプリを実行できません。", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The background-location explanation, shown once fine location was granted, is declined
        // here. This toasts that the permission must always be allowed and leaves the map unset at
        // zoom 0.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("位置情報の権限が常に許可されないと、アプリを実行できません。", ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, ((MapView) activity.findViewById(R.id.mapView)).getZoomLevelDouble(), 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(9.0, ((MapView) activity.findViewById(R.id.mapView)).getZoomLevelDouble(), 0);
    }

    @Test
    public void firstFixShowsTheMapAtTheCurrentPosition() {
        ActivityController<MainActivity> controller = launched();
        MainActivity activity = controller.get();
        // A fix that arrives while the activity is paused is not shown: the window still blocks
        // touches, as it does until the first fix appears.
        controller.pause();
        fix(35.0, 138.0, 10);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        controller.resume();
        // The first fix after resume hides the waiting text, unblocks touches and places the
        // current-position marker at the fix.
        fix(35.0, 139.0, 10);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitingText).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Marker marker = overlay(activity, Marker.class);
        assertEquals("現在地", marker.getTitle());
        assertEquals(139.0, marker.getPosition().getLongitude(), 1e-9);

        controller.pause();
        fix(35.0, 140.0, 10);
        // The marker stays at 139.0, so the fix at 140.0 given during the second pause is ignored.
        assertEquals(139.0, overlay(activity, Marker.class).getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void loggedTrackIsDrawnWithItsDistance() {
        logTrack();
        MainActivity activity = launch();
        fix(35.0, 139.02, 10);
        // The polyline holds only the two logged points, not the live fix at 139.02, and the
        // distance line shows logTrack's 912 m in kilometres.
        assertEquals(2, overlay(activity, Polyline.class).getActualPoints().size());
        assertEquals("移動距離: 0.912 km", ((TextView) activity.findViewById(R.id.distanceDisplay)).getText().toString());
    }

    @Test
    public void intervalIsSavedOnlyWhileTheLoggerIsStopped() {
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(5);
        // With no logger running, a new selection is written to the INTERVAL preference straight
        // away.
        idle();
        assertEquals(5, app.getSharedPreferences("spinnerState", Context.MODE_PRIVATE).getInt("INTERVAL", -1));

        startLogger();
        // With the service created, the activity treats the logger as running. This change is
        // therefore refused with a toast, the spinner returns to 5 and the preference keeps 5.
        spinner.setSelection(1);
        idle();
        assertEquals("GPSロガー動作中はサンプリング間隔を変更できません。", ShadowToast.getTextOfLatestToast());
        assertEquals(5, spinner.getSelectedItemPosition());
        assertEquals(5, app.getSharedPreferences("spinnerState", Context.MODE_PRIVATE).getInt("INTERVAL", -1));
    }

    @Test
    public void loggerButtonStartsStopsAndClears() {
        MainActivity activity = launch();
        Button button = activity.findViewById(R.id.GPSLoggerBtn);
        button.performClick();
        // Each press first asks for confirmation. The positive answer sends the start intent,
        // which Robolectric only records.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(GPSLoggerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("GPSロガー停止", label(activity));

        // The service is built directly so that a fix gets logged, which leaves a log behind after
        // the stop below.
        ServiceController<GPSLoggerService> logger = startLogger();
        fix(35.0, 139.0, 10);
        button.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(GPSLoggerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        logger.destroy();
        assertEquals("GPSログ削除", label(activity));
        // A freshly launched activity also shows delete, so the label comes from persisted state
        // and not from this activity's own presses.
        assertEquals("GPSログ削除", label(launch()));

        button.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming delete removes the database file and every overlay on the map, and returns
        // the button to start.
        assertFalse(activity.getDatabasePath("GPSLogDB.db").exists());
        assertTrue(((MapView) activity.findViewById(R.id.mapView)).getOverlays().isEmpty());
        assertEquals("GPSロガー開始", label(activity));
    }

    @Test
    public void stoppingAnEmptyLoggerOffersStartAgain() {
        MainActivity activity = launch();
        ServiceController<GPSLoggerService> logger = startLogger();
        // No fix is fed, so stopping leaves no log and the button goes back to start instead of
        // offering delete.
        activity.findViewById(R.id.GPSLoggerBtn).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        logger.destroy();
        assertEquals("GPSロガー開始", label(activity));
    }

    private void exportAs(MainActivity activity, String name) {
        activity.findViewById(R.id.csvBtn).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void csvExportWritesOneShiftJisLineAPoint() throws Exception {
        logTrack();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        // ".csv" is added to the entered name, and the file goes to the public Downloads
        // directory.
        exportAs(activity, "trail");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file has one Shift_JIS line per logged point, giving latitude, longitude and
        // altitude, each line ending in a newline.
        assertEquals("35.0,139.0,100.0\n35.0,139.01,100.0\n",
                new String(Files.readAllBytes(new File(dir, "trail.csv").toPath()), Charset.forName("Shift_JIS")));
        assertEquals("trail.csvを" + dir + "に保存しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void csvExportRefusesNoLogNoPermissionEmptyNameAndExistingFile() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.csvBtn).performClick();
        // With no log stored, pressing the export button only shows a toast.
        assertEquals("GPSログがありません。", ShadowToast.getTextOfLatestToast());

        logTrack();
        activity.findViewById(R.id.csvBtn).performClick();
        // A log now exists but storage permission is missing, so the press requests that
        // permission.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        exportAs(activity, "");
        assertEquals("ファイル名を入力してください。", ShadowToast.getTextOfLatestToast());

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // An empty trail.csv is put in place first. The export is then refused and the file stays
        // at 0 bytes, so it is not overwritten.
        Files.write(new File(dir, "trail.csv").toPath(), new byte[0]);
        exportAs(activity, "trail");
        assertEquals("既に存在するファイル名です。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(dir, "trail.csv").length());
    }
}
