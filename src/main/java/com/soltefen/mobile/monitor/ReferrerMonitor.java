/*
 * Records deep-link data. When an activity is created from a VIEW intent that carries a URI, the
 * URI's string form is cut to maxUrlLength characters and stored as the session referrer. The
 * limit comes from the referrerMonitor configuration section. The other activity callbacks only
 * log.
 */
package com.soltefen.mobile.monitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.soltefen.mobile.core.Lifecycle;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.SessionInfo;
import com.soltefen.mobile.utils.Keep;
import com.soltefen.mobile.work.config.ConfigListener;
import com.soltefen.mobile.work.config.Configuration;

import java.util.Collection;

@Keep
public class ReferrerMonitor implements Lifecycle.ActivityCallbacks, ConfigListener {

    public static final String FEATURE_KEY = "referrerMonitor";
    public static final String MAX_URL_LENGTH_KEY = "maxReferrerUrlLength";

    /**
     * 4096 characters.
     */
    public static final int DEFAULT_MAX_URL_LENGTH = 4 * 1024;
    public static final Logger LOG = LogFactory.getLogger(ReferrerMonitor.class);
    /**
     * Volatile, so a limit set by onConfig on one thread is seen by trackAppLink on another.
     */
    public volatile int maxUrlLength = DEFAULT_MAX_URL_LENGTH;
    public final SessionInfo sink;

    public ReferrerMonitor(SessionInfo sink) {
        this.sink = sink;
    }

    private void trackAppLink(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // Only VIEW intents with data are tracked; any other intent leaves the referrer untouched.
        if ("android.intent.action.VIEW".equals(action) && (data != null)) {
            LOG.log('i', "received appLinkData");
            String sanitizedAppLinkData = data.toString();
            // Example: with the default limit, a 5000-character URI keeps its first 4096
            // characters.
            if (!TextUtils.isEmpty(sanitizedAppLinkData) && sanitizedAppLinkData.length() > maxUrlLength) {
                LOG.log('w', "cut referrer url:" + sanitizedAppLinkData);
                sanitizedAppLinkData = sanitizedAppLinkData.substring(0, maxUrlLength);
            }
            LOG.log('i', "send referrer event, appLinkData =" + sanitizedAppLinkData);
            sink.setReferrer(sanitizedAppLinkData);

        }
    }

    @Override
    public void onConfig(Configuration config) {
        // Read again on every configuration, with DEFAULT_MAX_URL_LENGTH as the fallback passed to
        // getInteger.
        maxUrlLength = config.getSection(FEATURE_KEY).getInteger(MAX_URL_LENGTH_KEY, DEFAULT_MAX_URL_LENGTH);
    }

    @Override
    public void onActivityResumed(Object activityProvider, Activity activity) {
        LOG.log('d', "onActivityResumed");
    }

    @Override
    public void onActivityAppear(Object activityProvider, Activity activity) {
        LOG.log('d', "onActivityAppear");
    }

    @Override
    public void onActivityStarted(Object activityProvider, Activity activity) {
        LOG.log('d', "onActivityStarted");
    }

    @Override
    public void onActivityCreated(Object activityProvider, Activity activity) {
        // Checks for a null activity or intent before reading the link from it.
        if (activity != null && activity.getIntent() != null) {
            trackAppLink(activity.getIntent());
        }
    }

    @Override
    public Collection<Integer> getFeatureIds() {
        return Configuration.REFERRER_CONFIG_IDS;
    }

}
