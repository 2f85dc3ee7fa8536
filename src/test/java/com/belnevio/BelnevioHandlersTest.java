/*
 * Robolectric tests that drive MeshProvider through the app's ContentResolver and its static
 * helpers. They also feed every kind of biometric outcome to the androidx callback and the
 * platform listener, and count the lines BiometricsResultHandler logs under its tag.
 */
package com.belnevio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BelnevioHandlersTest {

    /**
     * The provider's collection URI; any other path under the authority gets no type.
     */
    private static final Uri MESH = Uri.parse("content://com.belnevio/mesh");

    /**
     * Asserts that the collection holds exactly one row and returns that row's id column.
     */
    private static String queryOnlyRow(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(MESH, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }
    }

    @Test
    public void meshProviderKeepsOneValueBehindTheContentResolver() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("vnd.android.cursor.dir/com.belnevio/mesh", resolver.getType(MESH));
        assertNull(resolver.getType(Uri.parse("content://com.belnevio/other")));

        MeshProvider.safePutGdisToLocalDB("gdis-1");
        assertEquals("gdis-1", queryOnlyRow(resolver));
        MeshProvider.safePutGdisToLocalDB("gdis-2");
        assertEquals("gdis-2", queryOnlyRow(resolver));
        assertEquals("gdis-2", MeshProvider.safeGetGdisFromLocalDB());
    }

    @Test
    public void meshProviderOpensTheDatabaseOfAnEarlierVersion() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("mesh.db");
        // openOrCreateDatabase needs the parent directory to exist.
        path.getParentFile().mkdirs();
        SQLiteDatabase earlier = SQLiteDatabase.openOrCreateDatabase(path, null);
        earlier.execSQL("CREATE TABLE mesh(id TEXT NOT NULL);");
        earlier.execSQL("INSERT INTO mesh VALUES ('gdis-0')");
        earlier.setVersion(11);
        earlier.close();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("vnd.android.cursor.dir/com.belnevio/mesh", resolver.getType(MESH));
        MeshProvider.safePutGdisToLocalDB("gdis-1");
        assertEquals("gdis-1", queryOnlyRow(resolver));
    }

    @Test
    public void everyBiometricOutcomeReachesTheResultHandler() {
        DeviceAccessBiometricsCallback callback = new DeviceAccessBiometricsCallback();
        int[] androidxErrors = {BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_UNABLE_TO_PROCESS,
                BiometricPrompt.ERROR_TIMEOUT, BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_LOCKOUT, 99};
        for (int code : androidxErrors) {
            callback.onAuthenticationError(code, "error");
        }
        callback.onAuthenticationFailed();
        callback.onAuthenticationSucceeded(null);
        // Six errors plus one failure and one success give 8 lines, one per outcome.
        assertEquals(8, ShadowLog.getLogsForTag(BiometricsResultHandler.TAG).size());

        DeviceAccessBiometricsListener listener = new DeviceAccessBiometricsListener();
        int[] platformErrors = {android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS,
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT,
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT};
        for (int code : platformErrors) {
            listener.onAuthenticationError(code, "error");
        }
        for (int help = 1; help <= 6; help++) {
            listener.onAuthenticationHelp(help, "help");
        }
        listener.onAuthenticationFailed();
        listener.onAuthenticationSucceeded(null);
        // The log count carries on across both objects: 5 errors, 6 help messages, 1 failure and 1
        // success add 13 to the earlier 8.
        assertEquals(8 + 13, ShadowLog.getLogsForTag(BiometricsResultHandler.TAG).size());
    }
}
