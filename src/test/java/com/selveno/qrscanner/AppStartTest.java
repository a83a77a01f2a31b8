/*
 * Checks two start-up paths under Robolectric. The first checks that the application's onCreate
 * applies the night mode stored in the default preferences. The second checks that DbHelper
 * upgrades a hand-built version-1 database without losing rows. It then checks that one upgraded
 * row still shows and decodes on the result screen.
 */
package com.selveno.qrscanner;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.selveno.qrscanner.LoyaltyCard.preferences.Settings;
import com.selveno.qrscanner.adapter.Code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startAppliesTheSavedNightMode() {
        MyQRScanner app = (MyQRScanner) RuntimeEnvironment.getApplication();
        // Before any preference is written, the expected mode is to follow the system, so the
        // later assertion can pass only if onCreate reads the stored value.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(Settings.PREF_THEME, AppCompatDelegate.MODE_NIGHT_YES).commit();
        // onCreate is called again by hand, because Robolectric already ran it when the
        // application was built, before the preference existed.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void versionOneTableIsUpgradedWithItsRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file name has to be the one DbHelper opens, or the helper would make a fresh
        // database and the upgrade would never run.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("scan_barcode.db"), null);
        old.execSQL("CREATE TABLE Code (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        for (String name : new String[]{"first", "second"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            old.insert("Code", null, values);
        }
        // Version 1 has only a name column; opening the file through the helper is expected to
        // move it to version 2.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        List<Code> codes = cupboard().withDatabase(db).query(Code.class).orderBy("_id").list();
        assertEquals(2, codes.size());
        // The upgrade is expected to keep the ids, carry the old name column into text, and give
        // old rows the type no_type.
        assertEquals(Long.valueOf(1), codes.get(0)._id);
        assertEquals("first", codes.get(0).text);
        assertEquals("second", codes.get(1).text);
        assertEquals("no_type", codes.get(1).type);

        // Opened as History opens it: the row is drawn as a QR code, decoded, and not stored again.
        ScanResult result = ScanResultTest.open(codes.get(1).text, codes.get(1).type, "history");
        assertEquals("second", ((TextView) result.findViewById(R.id.qr_content)).getText().toString());
        assertEquals("QR CODE", ((TextView) result.findViewById(R.id.content_type)).getText().toString());
        assertEquals("second", QRCodeTest.decode(((BitmapDrawable) ((ImageView) result.findViewById(R.id.qr_image)).getDrawable()).getBitmap()));
        assertEquals(2, cupboard().withDatabase(db).query(Code.class).list().size());
    }
}
