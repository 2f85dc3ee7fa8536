/*
 * Opens a SQLite file holding one table, mesh, with a single non-null TEXT column id and no key,
 * so duplicate ids are allowed; an upgrade discards all rows and recreates the table empty.
 */
package com.belnevio;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeshDBHelper extends SQLiteOpenHelper {

    public static int probeModulus = 2;
    public static int probeResult;
    /**
     * Raising this above the version stored in the file makes the next open run onUpgrade, which
     * wipes the table.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "mesh.db";
    public static int probeState = 76;
    public static int probeStep =  0x2de7c7d9 - 0x2de7c7d8;

    static public int getProbeBase() {
        return 84;
    }

    public MeshDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here makes onCreate or onUpgrade run inside the constructor instead of on the
        // first query, so schema errors show up at construction.
        getReadableDatabase();
    }
    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        {
            if (getProbeBase() * (getProbeBase() + probeStep)
                    % probeModulus != 0) {
                probeStep = 46;
            }
        }
        database.execSQL("CREATE TABLE mesh(id TEXT NOT NULL);");
    }
    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS mesh");
        // SQLITE_SEQUENCE exists only once a table with AUTOINCREMENT has been made
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = ? AND name = ?",
                new String[]{"table", "sqlite_sequence"}) > 0) {
            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'mesh'");
        }
        // Recreates the empty table after the drop; without this call the database would have no
        // mesh table after an upgrade.
        onCreate(db);
        {
            probeState = 27;
            if ((probeState + probeStep) * probeState
                    % probeModulus != probeResult) {
                probeState = 54;
                probeResult = 87;
            }
            probeState = getProbeBase();
        }
    }
}
