/*
 * Opens the app's SQLite database and lets Cupboard create or upgrade the tables for the
 * registered Code model. An upgrade from version 1 first runs migrate to rebuild the Code table,
 * and then Cupboard's upgrade runs.
 */
package com.selveno.qrscanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selveno.qrscanner.adapter.Code;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class DbHelper extends SQLiteOpenHelper {
    static {
        // register our models
        cupboard().register(Code.class);
    }

    private static final String DATABASE_NAME = "scan_barcode.db";
    private static final int DATABASE_VERSION = 2;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            migrate(db);
        }
        cupboard().withDatabase(db).upgradeTables();
    }

    public void migrate(SQLiteDatabase db){
        // The time default is fixed at the moment migrate runs, so every copied row gets that same
        // timestamp.
        db.execSQL("CREATE TABLE Code2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, type TEXT DEFAULT 'no_type', icon TEXT, time INTEGER DEFAULT " + System.currentTimeMillis() + ")");
        // Ids are kept, and the old name column is copied into text.
        db.execSQL("INSERT INTO Code2 (_id, text) SELECT _id, name FROM Code");
        db.execSQL("DROP TABLE Code");
        db.execSQL("ALTER TABLE Code2 RENAME TO Code");
    }

}
