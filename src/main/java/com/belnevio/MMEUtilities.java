package com.belnevio;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MMEUtilities {

    private MMEUtilities() {
    }

    /**
     * The text of the named asset.
     */
    public static String readServerKeysMessage(Application app, String assetName) throws IOException {
        // readText closes the asset stream.
        return readText(app.getAssets().open(assetName));
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    static String readText(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end. With a 4096-byte buffer it never returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded once at the end, so a character split across two reads stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
