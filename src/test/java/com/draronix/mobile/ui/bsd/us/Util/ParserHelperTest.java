/*
 * Checks the shared mapper from ParserHelper on a BaseJSON subclass: unknown fields are skipped,
 * nested versionInfo is bound, and a missing errorMessages reads as an empty array. Error codes
 * "1", "2" and "3" make parsing throw an IOException with a fixed message, while other codes parse
 * with success false.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ParserHelperTest {

    /**
     * Public and static with a getter and setter so the mapper can create it and bind itemCount
     * beside the inherited fields.
     */
    public static class CartReply extends BaseJSON {
        private int itemCount;

        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }
    }

    @Test
    public void parsesAReplyIgnoringUnknownFields() throws IOException {
        // "promo" has no matching property and must be ignored rather than failing the parse.
        CartReply reply = ParserHelper.getMapper().readValue(
                "{\"success\":true,\"errorCode\":\"0\",\"itemCount\":3,\"promo\":\"x\","
                        + "\"versionInfo\":{\"latestVersion\":\"4.3.0\",\"mustUpgrade\":true}}", CartReply.class);

        assertTrue(reply.isSuccess());
        assertEquals(3, reply.getItemCount());
        assertEquals("4.3.0", reply.getVersionInfo().getLatestVersion());
        assertTrue(reply.getVersionInfo().isMustUpgrade());
        assertArrayEquals(new String[0], reply.getErrorMessages());
    }

    @Test
    public void errorCodesOneTwoAndThreeThrowAndOthersParse() throws IOException {
        // Each pair is an error code and the exact message its IOException must carry.
        String[][] cases = {{"1", "backend is down"}, {"2", "system error"}, {"3", "app error"}};
        for (String[] c : cases) {
            try {
                ParserHelper.getMapper().readValue("{\"errorCode\":\"" + c[0] + "\"}", CartReply.class);
                fail("error code " + c[0] + " should throw");
            } catch (IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // Code "5" does not throw; it equals SESSION_EXPIRED, and its messages are kept in order.
        CartReply expired = ParserHelper.getMapper().readValue(
                "{\"errorCode\":\"5\",\"errorMessages\":[\"Session expired\"]}", CartReply.class);
        assertFalse(expired.isSuccess());
        assertEquals(BaseJSON.SESSION_EXPIRED, expired.getErrorCode());
        assertArrayEquals(new String[]{"Session expired"}, expired.getErrorMessages());
    }
}
