/*
 * Tests the Facebook module's event logging by reading what the SDK logs rather than what it
 * sends. setUp turns on debug and APP_EVENTS logging, so the SDK writes each created event as JSON
 * under the "FacebookSDK.AppEvents" tag, where Robolectric's ShadowLog keeps it. events() turns
 * those lines back into objects. The tests call module methods through ExampleHost and check event
 * names, parameters and value-to-sum, and the data processing test reads the SDK's shared
 * preferences instead.
 */
package com.draronix.mobile.ui.bsd.us.NativeModues.FBSDK;

import android.content.Context;

import com.draronix.mobile.ui.bsd.us.ExampleHost;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.react.bridge.NativeModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FacebookSDKModuleTest {

    private NativeModule facebook;

    @Before
    public void setUp() throws Exception {
        // The event assertions depend on these log lines, so these calls must come before any
        // module call.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        facebook = ExampleHost.startModules().get("FacebookSSDKModule");
    }

    /** The events that the SDK logged as created. */
    private static List<JSONObject> events() throws Exception {
        // Only lines starting "Created app event '" count. The JSON lies between the first and
        // last apostrophes, so apostrophes inside the event text do not cut it short.
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (item.msg.startsWith("Created app event '")) {
                events.add(new JSONObject(item.msg.substring(item.msg.indexOf('\'') + 1, item.msg.lastIndexOf('\''))));
            }
        }
        return events;
    }

    /**
     * Fails unless exactly one event was logged.
     */
    private static JSONObject onlyEvent() throws Exception {
        List<JSONObject> events = events();
        assertEquals(1, events.size());
        return events.get(0);
    }

    @Test
    public void logAddedToCartEventStripsTheDollarAndSeparators() throws Exception {
        // "$1,299.99" loses its dollar sign and comma and becomes 1299.99. The four text arguments
        // map to fb_content, fb_content_id, fb_content_type and fb_currency.
        ExampleHost.call(facebook, "logAddedToCartEvent", "Desk lamp", "SKU-1", "product", "USD", "$1,299.99");
        JSONObject event = onlyEvent();
        assertEquals("fb_mobile_add_to_cart", event.getString("_eventName"));
        assertEquals(1299.99, event.getDouble("_valueToSum"), 0.001);
        assertEquals("Desk lamp", event.getString("fb_content"));
        assertEquals("SKU-1", event.getString("fb_content_id"));
        assertEquals("product", event.getString("fb_content_type"));
        assertEquals("USD", event.getString("fb_currency"));
    }

    @Test
    public void logViewContentEventTrimsThePrice() throws Exception {
        // " $49.50 " is trimmed and stripped to 49.5.
        ExampleHost.call(facebook, "logViewContentEvent", "Desk lamp", "SKU-1", "product", "USD", " $49.50 ");
        JSONObject event = onlyEvent();
        assertEquals("fb_mobile_content_view", event.getString("_eventName"));
        assertEquals(49.5, event.getDouble("_valueToSum"), 0.001);
        assertEquals("SKU-1", event.getString("fb_content_id"));
    }

    @Test
    public void logPurchaseReportsUsDollars() throws Exception {
        // The currency argument is "EUR", yet the event carries "USD".
        ExampleHost.call(facebook, "logPurchase", "Desk lamp", "EUR", "product", "$2,000.10");
        JSONObject event = onlyEvent();
        assertEquals("fb_mobile_purchase", event.getString("_eventName"));
        assertEquals(2000.10, event.getDouble("_valueToSum"), 0.001);
        assertEquals("USD", event.getString("fb_currency"));
    }

    @Test
    public void logSearchedEventSendsSuccessAsOneOrZero() throws Exception {
        // Two calls give two events in call order; true and false are sent as "1" and "0", and a
        // search carries no value to sum.
        ExampleHost.call(facebook, "logSearchedEvent", "product", "lamp", true);
        ExampleHost.call(facebook, "logSearchedEvent", "product", "sofa", false);
        List<JSONObject> events = events();
        assertEquals("fb_mobile_search", events.get(0).getString("_eventName"));
        assertEquals("lamp", events.get(0).getString("fb_search_string"));
        assertEquals("1", events.get(0).getString("fb_success"));
        assertEquals("0", events.get(1).getString("fb_success"));
        assertFalse(events.get(0).has("_valueToSum"));
    }

    @Test
    public void logInitiatedCheckoutEventCountsItemsAndPaymentInfo() throws Exception {
        // The item count 2 arrives as the number 2 and is logged as "2"; false payment info
        // becomes "0".
        ExampleHost.call(facebook, "logInitiatedCheckoutEvent", "SKU-1", "product", 2, false, "USD", "$98.99");
        JSONObject event = onlyEvent();
        assertEquals("fb_mobile_initiated_checkout", event.getString("_eventName"));
        assertEquals(98.99, event.getDouble("_valueToSum"), 0.001);
        assertEquals("2", event.getString("fb_num_items"));
        assertEquals("0", event.getString("fb_payment_info_available"));
    }

    @Test
    public void setDataProcessingOptionsSetsAndClearsLimitedDataUse() throws Exception {
        // Each call replaces the stored options, so "LDU" appears after true and is gone after
        // false.
        ExampleHost.call(facebook, "setDataProcessingOptions", true);
        assertTrue(heldOptions().contains("LDU"));
        ExampleHost.call(facebook, "setDataProcessingOptions", false);
        assertFalse(heldOptions().contains("LDU"));
    }

    /**
     * Falls back to "" when no options are stored.
     */
    private static String heldOptions() {
        return FacebookSdk.getApplicationContext()
                .getSharedPreferences(FacebookSdk.DATA_PROCESSING_OPTIONS_PREFERENCES, Context.MODE_PRIVATE)
                .getString(FacebookSdk.DATA_PROCESSION_OPTIONS, "");
    }

    @Test
    public void aPriceThatDoesNotParseThrowsAndLogsNothing() throws Exception {
        // Each price should fail to parse: a euro sign, a word, and a padded price passed to
        // logPurchase, which unlike logViewContentEvent does not trim.
        String[][] calls = {
                {"logAddedToCartEvent", "Desk lamp", "SKU-1", "product", "EUR", "€5"},
                {"logViewContentEvent", "Desk lamp", "SKU-1", "product", "USD", "free"},
                {"logPurchase", "Desk lamp", "USD", "product", " $5.00 "},
        };
        for (String[] call : calls) {
            try {
                // The cast makes the copied array itself the varargs array, so each string is
                // passed as a separate argument.
                ExampleHost.call(facebook, call[0], (Object[]) java.util.Arrays.copyOfRange(call, 1, call.length));
                fail(call[0] + " should throw");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof NumberFormatException);
            }
        }
        // No event may be logged before a failed parse.
        assertTrue(events().isEmpty());
    }
}
