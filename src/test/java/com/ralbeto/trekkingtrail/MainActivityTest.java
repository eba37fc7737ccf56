package com.ralbeto.trekkingtrail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startSetsUpTheMapScreen() {
        MainActivity activity = launch();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("GPSロガー開始", ((Button) activity.findViewById(R.id.GPSLoggerBtn)).getText().toString());
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(8, spinner.getCount());
        assertEquals(3, spinner.getSelectedItemPosition());
    }
}
