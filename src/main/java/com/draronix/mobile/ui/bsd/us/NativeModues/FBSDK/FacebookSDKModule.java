/*
 * Bridges commerce and search analytics calls from React Native JavaScript to the Facebook
 * app-events logger. The constructor initializes the SDK and creates one logger that every event
 * method then shares. The cart, view and checkout methods copy their string and flag arguments
 * into a Bundle, strip "$" and commas from the price string, parse it, and log it as the event's
 * numeric value. The purchase method reports a parsed amount instead. A separate method switches
 * the SDK between Limited Data Use and no data processing options.
 */
package com.draronix.mobile.ui.bsd.us.NativeModues.FBSDK;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class FacebookSDKModule extends ReactContextBaseJavaModule {
    Context mContext;
    AppEventsLogger logger;

    public FacebookSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;

        // Initialization runs before newLogger, so the logger is created against an already
        // initialized SDK.
        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
        logger = AppEventsLogger.newLogger(mContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by exactly this string, so changing it breaks existing
        // callers.
        return "FacebookSSDKModule";
    }

    @ReactMethod
    public void logAddedToCartEvent(String content, String contentId, String contentType, String currency, String price) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // Turns a display price such as "$1,299.99" into "1299.99". A null price, or one that
        // still is not numeric after cleaning, throws from replace or Double.valueOf before
        // anything is logged.
        price = price.replace("$","").replaceAll(",", "");
        Log.e("Error", "####################################logAddedToCartEvent"+price);
        // The parsed price, 1299.99 in the example above, becomes the event's value to sum, and
        // the Bundle travels with it as parameters.
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, Double.valueOf(price.trim()).doubleValue(), params);
    }

    @ReactMethod
    public void logViewContentEvent(String content, String contentId, String contentType, String currency, String price) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // The same cleaning and parsing as the cart event, so the same inputs throw.
        price = price.replace("$","").replaceAll(",", "");
        Log.e("Error", "####################################logViewContentEvent"+price);
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT,Double.valueOf(price.trim()).doubleValue(), params);
    }

    @ReactMethod
    public void logPurchase(String content, String currency, String contentType, String price){
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // Unlike the other methods, the cleaned price is not trimmed here, and BigDecimal throws
        // on surrounding spaces, for example "12.50 ".
        price = price.replace("$","").replaceAll(",", "");
        BigDecimal purchaseAmount = new BigDecimal(price);
        // The amount is always reported in US dollars, whatever currency string was passed in.
        Currency currencyNumber = Currency.getInstance(Locale.US);
        Log.e("Error", "####################################logPurchase"+purchaseAmount);
        logger.logPurchase(purchaseAmount, currencyNumber);
    }

    @ReactMethod
    public void logSearchedEvent(String contentType, String searchString, boolean success) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, searchString);
        // The boolean is sent as an int, 1 for true and 0 for false.
        params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS,success ? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, params);
    }

    @ReactMethod
    public void logInitiatedCheckoutEvent(String contentId, String contentType, int numItems,boolean paymentInfoAvailable, String currency, String price){
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
        // The same 1 or 0 encoding as the search success flag.
        params.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE,paymentInfoAvailable ? 1 : 0);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        price = price.replace("$","").replaceAll(",", "");
        Log.e("Error", "####################################logInitiatedCheckoutEvent"+price);
        // The checkout value is the cleaned cart total, parsed the same way as in the cart event.
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, Double.valueOf(price.trim()).doubleValue(), params);
    }

    @ReactMethod
    public void setDataProcessingOptions(boolean isUSCaliforniaUsers) {
        Log.e("Error", "#################################### FB SDK LDU Flag "+isUSCaliforniaUsers);
        if(isUSCaliforniaUsers) { // Limited Data Use with country and state left to the SDK (0, 0)
            FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        }
        else {
            // An empty options array turns Limited Data Use off for users outside that group.
            FacebookSdk.setDataProcessingOptions(new String[]{});
        }
    }

}
