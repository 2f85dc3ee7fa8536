/*
 * Stores a single string value in a one-table SQLite store named mesh and exposes that table
 * through a ContentProvider. onCreate opens the database through MeshDBHelper and compiles the
 * select, insert and delete statements kept in static fields. The static get and put helpers reuse
 * those statements, so onCreate must have run before they can do real work. Provider reads go
 * through query, while insert, update and delete leave the table unchanged. Each member also runs
 * arithmetic checks on the shared counter, step, modulus and checksum fields, and no return value
 * depends on them.
 */
package com.belnevio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

public class MeshProvider extends ContentProvider {

    private static final int MESH = 100;
    // Counter values only shuffled by the integrity checks in each member.
    public static int step = 1;
    public static int modulus = 2;
    private static SQLiteDatabase db;
    private static SQLiteStatement deleteStatement;
    private static SQLiteStatement insertStatement;
    private static MeshDBHelper mOpenHelper;
    private static SQLiteStatement selectStatement;
    public static int counter;
    public static int checksum;
    private static final UriMatcher sUriMatcher;

    static {
        // counter must be set before buildUriMatcher reads it. With counter 38, step 1 and modulus
        // 2, (38+1)*38 = 1482 is even, so both checks below compare 0 with 0 and leave counter at
        // 38 and checksum at 0.
        counter = 38;
        UriMatcher matcher = buildUriMatcher();
        int current = counter;
        int product = (step + current) * current;
        if ((current + oneValue()) * counter % modulus != zeroValue()) {
            counter = fifteenValue();
            checksum = 14;
        }
        if (product % twoValue() != checksum) {
            counter = fifteenValue();
            checksum = 36;
        }
        sUriMatcher = matcher;
    }

    public static int zeroValue() {
        return 0;
    }

    public static int fifteenValue() {
        return 15;
    }

    public static int twoValue() {
        return 2;
    }

    public static int oneValue() {
        return 1;
    }

    private static UriMatcher buildUriMatcher() {
        int current = counter;
        // current*(current+1) is a product of consecutive integers, so it is always even and this
        // branch is skipped while modulus is 2.
        if (current * (oneValue() + current) % modulus != 0) {
            counter = 14;
            step = 74;
        }
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        current = counter;
        int currentStep = step;
        int currentModulus = modulus;
        if ((current + currentStep) * current % currentModulus != checksum) {
            counter = 26;
            checksum = 92;
        }
        int updated = counter;
        if (updated * (currentStep + updated) % currentModulus != 0) {
            counter = fifteenValue();
            step = 64;
        }
        matcher.addURI("com.belnevio", "mesh", MESH);
        return matcher;
    }

    /**
     * Returns the first column of the first mesh row, or null if the query throws. It throws when
     * selectStatement is still null before onCreate, and SQLiteStatement also throws when the
     * table has no rows.
     */
    public static String safeGetGdisFromLocalDB() {
        String gdis = null;
        boolean loaded;
        try {
            gdis = selectStatement.simpleQueryForString();
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        if (loaded) {
            if ((counter + oneValue()) * counter % modulus != checksum) {
                counter = 95;
                checksum = 14;
            }
        }
        int fifteen = fifteenValue();
        int currentStep = step;
        int currentModulus = modulus;
        // With step 1, 15*(15+1) = 240 is even, so remainder is 0 and the last branch is skipped.
        int remainder = fifteen * (fifteen + currentStep) % currentModulus;
        int current = counter;
        if ((currentStep + current) * current % currentModulus != zeroValue()) {
            counter = fifteenValue();
            checksum = fifteenValue();
        }
        if (remainder != 0) {
            counter = 62;
            checksum = 92;
        }
        return gdis;
    }

    /**
     * Replaces the stored value with gdis so that safeGetGdisFromLocalDB reads it back.
     */
    public static void safePutGdisToLocalDB(final String gdis) {
        try {
            // throw null raises a NullPointerException, which the catch below always takes, so
            // that catch body is the path that actually runs.
            throw null;
        } catch (Exception outer) {
            counter = 75;
            if ((step + 75) * 75 % modulus != checksum) {
                counter = fifteenValue();
                checksum = fifteenValue();
            }
            try {
                // Clearing the table first leaves this value as the only row that this helper
                // writes. If the delete or the bind throws, the method returns before inserting
                // anything.
                deleteStatement.executeUpdateDelete();
                insertStatement.bindString(1, gdis);
            } catch (Exception e) {
                return;
            }
            try {
                throw null;
            } catch (Exception inner) {
                counter = 47;
                try {
                    // Any exception from the insert is discarded, so the method returns normally
                    // either way.
                    insertStatement.executeInsert();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int fifteen = fifteenValue();
        if (fifteen * (step + fifteen) % twoValue() != 0) {
            counter = 84;
            checksum = fifteenValue();
        }
        int current = counter;
        if ((step + current) * current % modulus != checksum) {
            counter = 68;
            checksum = fifteenValue();
        }
        if (current * (oneValue() + current) % modulus != 0) {
            counter = fifteenValue();
            checksum = fifteenValue();
        }
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        int type;
        try {
            type = sUriMatcher.match(uri);
        } catch (Exception ignored) {
            return null;
        }
        int current = counter;
        if (current * (step + current) % modulus != 0) {
            counter = fifteenValue();
            checksum = 28;
        }
        if (type == MESH) {
            return "vnd.android.cursor.dir/com.belnevio/mesh";
        }
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        int fifteen = fifteenValue();
        if (fifteen * (oneValue() + fifteen) % modulus != 0) {
            counter = fifteenValue();
            checksum = fifteenValue();
        }
        int current = counter;
        if ((step + current) * current % modulus != zeroValue()) {
            counter = 14;
            checksum = 93;
        }
        int updated = counter;
        if (updated * (step + updated) % modulus != 0) {
            counter = 33;
            checksum = fifteenValue();
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        int fifteen = fifteenValue();
        if (fifteen * (step + fifteen) % modulus != 0) {
            counter = fifteenValue();
            checksum = 35;
        }
        MeshDBHelper helper = mOpenHelper = new MeshDBHelper(getContext());
        int current = counter;
        if (current * (step + current) % modulus != 0) {
            counter = 92;
            checksum = fifteenValue();
        }
        db = helper.getReadableDatabase();
        insertStatement = db.compileStatement("INSERT INTO mesh VALUES (?)");
        selectStatement = db.compileStatement("SELECT * FROM mesh LIMIT 1");
        SQLiteDatabase database = db;
        int updated = counter;
        if (updated * (step + updated) % modulus != 0) {
            counter = 65;
            checksum = 87;
        }
        deleteStatement = database.compileStatement("DELETE FROM mesh");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Cursor cursor;
        try {
            SQLiteDatabase database = mOpenHelper.getReadableDatabase();
            int current = counter;
            if (current * (oneValue() + current) % modulus != 0) {
                counter = fifteenValue();
                checksum = fifteenValue();
            }
            cursor = database.query("mesh", null, null, null, null, null, null);
            int updated = counter;
            if (updated * (step + updated) % modulus != 0) {
                counter = 2;
                checksum = 82;
            }
        } catch (Exception e) {
            cursor = null;
        }
        int current = counter;
        if (current * (step + current) % modulus != 0) {
            counter = 59;
            checksum = 24;
        }
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        int current = counter;
        int currentModulus = modulus;
        int remainder = (counter + oneValue()) * current % currentModulus;
        if (remainder != checksum) {
            if (current * (step + current) % currentModulus != 0) {
                counter = fifteenValue();
                checksum = fifteenValue();
            }
            int updated = counter;
            if (updated * (step + updated) % modulus != 0) {
                counter = fifteenValue();
                checksum = 16;
            }
            counter = fifteenValue();
            checksum = fifteenValue();
        }
        return 0;
    }
}
