/*
 * Gives the app an SQLite database for cached log data. Its table is created from
 * LogDatabaseSchema when the database file does not exist yet, and a version change drops that
 * table and builds it again.
 */
package soda.com.sodasipo.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local cache of the plugs' log data (see LogDatabaseSchema).
 */
public class LogDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes Android call onUpgrade on the next open, which throws away all
     * cached rows.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "LogData.db";

    public LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LogDatabaseSchema.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(LogDatabaseSchema.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
