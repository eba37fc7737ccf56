/*
 * Checks the table lifecycle of the SQLiteActivity database helper. A row written on the first
 * open is counted, then the stored schema version is set to 2 by hand and the database is closed.
 * Reopening through a new helper brings the version back to 1 and leaves GPSLogDB empty, so a
 * version mismatch drops the old rows. The file sits at the app's database path under the name
 * GPSLogDB.db.
 */
package com.ralbeto.trekkingtrail;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteActivityTest {

    @Test
    public void logTableIsMadeOnFirstUseAndEmptiedOnAVersionChange() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new SQLiteActivity(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("GPSLogLati", 35.0);
        values.put("GPSLogLong", 139.0);
        values.put("GPSLogAlti", 100.0);
        db.insert("GPSLogDB", null, values);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "GPSLogDB"));
        db.setVersion(2);
        db.close();

        db = new SQLiteActivity(app).getReadableDatabase();
        assertEquals(1, db.getVersion());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "GPSLogDB"));
        assertEquals(app.getDatabasePath("GPSLogDB.db").getPath(), db.getPath());
    }
}
