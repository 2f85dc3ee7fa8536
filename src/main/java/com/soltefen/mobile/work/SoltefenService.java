/*
 * Serves as a lookup of SDK objects by int id and as the session-token store, and runs each
 * WorkRequest through a ServiceUtils built on first use. performWork stores the given settings
 * first, so ids that build settings-based objects see the settings of the latest call. The first
 * call also builds ServiceUtils from those settings, the transports, the host validator from id 20
 * and the processor, and later calls reuse it. Failures come back as WorkResults rather than
 * exceptions: security and certificate errors give a cancelled result, and anything else gives the
 * shared FAILURE result.
 */
package com.soltefen.mobile.work;

import android.content.Context;

import com.soltefen.mobile.data.model.DataProcessor;
import com.soltefen.mobile.exceptions.InvalidCertificateException;
import com.soltefen.mobile.exceptions.SdkInternalException;
import com.soltefen.mobile.exceptions.SecurityViolationException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.platform.utils.PlatformUtils;
import com.soltefen.mobile.registry.ServiceProvider;
import com.soltefen.mobile.work.status.WorkResult;
import com.soltefen.mobile.work.support.DefaultPreferenceStore;
import com.soltefen.mobile.work.support.HostValidator;
import com.soltefen.mobile.work.support.PreferenceStore;
import com.soltefen.mobile.work.support.SettingsManager;
import com.soltefen.mobile.work.transport.SessionTokenStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves SDK services by id and runs work requests through {@link ServiceUtils}.
 */
public class SoltefenService implements ServiceProvider, SessionTokenStore {

    public final Context context;
    /**
     * May be injected through the constructor or setServiceUtils; while it is null, performWork
     * builds one.
     */
    public ServiceUtils serviceUtils;
    /**
     * Null until the first performWork call, then overwritten by every call.
     */
    public WorkConfiguration.Settings serviceConfig;
    /**
     * Null until setSessionTokens runs; afterwards it holds a private copy of the map that was
     * passed in.
     */
    public HashMap<String, String> sessionTokens;

    public static final Logger LOGGER = com.soltefen.mobile.logging.LogFactory.getLogger(SoltefenService.class);

    public SoltefenService(Context context) {
        this(context,null);
    }

    public SoltefenService(Context context, ServiceUtils serviceUtils) {
        this.context = context;
        this.serviceUtils = serviceUtils;
    }

    /**
     * Ids 6, 13, 11 and 15 return the context, the PlatformUtils instance, the
     * DefaultPreferenceStore instance or this object. Ids 18 and 20 build a new object on every
     * call, both over the store from id 11. Any other id throws IllegalArgumentException.
     */
    private Object resolveService(int key) {
        switch(key){
            case 6 :
                return context;
            case 13 :
                return PlatformUtils.getInstance(context);
            case 11 :
                return DefaultPreferenceStore.getInstance();
            case 15 :
                return this;
            case 18 :
                PreferenceStore preferences = (PreferenceStore)getService(11);
                // Uses serviceConfig as last set by performWork, which is null before the first
                // call.
                return new SettingsManager(preferences,context,serviceConfig);
            case 20 :
                preferences = (PreferenceStore)getService(11);
                return HostValidator.create(preferences);
            default:
                throw new IllegalArgumentException(String.format("Service %s isn't supported for SoltefenService context",key));
        }
    }

    @Override
    public <T> T getService(int key) {
        // Unchecked cast: the caller's expected type must match what the id returns, or a
        // ClassCastException surfaces at the caller's assignment.
        return (T) resolveService(key);
    }

    public Map<String, String> getSessionTokens() {
        // Returns the held map itself rather than a copy.
        return sessionTokens;
    }

    @Override
    public void setSessionTokens(Map<String, String> sessionTokens) {
        // Logs only the token names; the values are never printed.
        LOGGER.log('d',"Setting session tokens %s",sessionTokens != null ? sessionTokens.keySet() : null);
        // Copies the map so later changes to the caller's map don't reach this store.
        this.sessionTokens = new HashMap<>(sessionTokens);
    }

    public WorkResult performWork(WorkRequest action, WorkConfiguration.Settings serviceConfig, DataProcessor processor) {
        WorkResult result;
        try {
            // Stored before anything is built, so a SettingsManager made through id 18 during this
            // call sees these settings.
            this.serviceConfig = serviceConfig;
            int type = action.getType();
            // Only the first call builds ServiceUtils; settings passed to later calls do not
            // rebuild it.
            if(serviceUtils == null){
                LOGGER.log('d',"instantiating service utils.");
                // Passes this object, a SessionTokenStore, to TransportFactories.create.
                serviceUtils = ServiceUtils.create(serviceConfig.getConnectionConfig(),context,
                        TransportFactories.create(serviceConfig,this),
                      (HostValidator)getService(20),processor);
            }
            result = serviceUtils.perform(action);
            LOGGER.log('d',"Work request status for %s is %b",type,result.isSuccessful());
        }catch (InvalidCertificateException | SecurityViolationException | SecurityException e) {
            if (e instanceof InvalidCertificateException) {
                LOGGER.log('e',"Security breach !!, remote server invalid certificate. canceling request");
            }
            // Certificate and security errors give a fresh result that is not successful and is
            // marked cancelled, unlike the shared FAILURE below.
            result = new WorkResult(false);
            result.markCancelled();
        } catch (SdkInternalException e){
            LOGGER.log('e', "Sdk Internal error was caught for action %s", e,action);
            result = WorkResult.FAILURE; // notify failures
        } catch (Exception e) {
            LOGGER.log('e', "Exception when trying to perform action %s", e,action);
            result = WorkResult.FAILURE; // notify failures
        }
        return result;
    }

    public void setServiceUtils(ServiceUtils serviceUtils) {
        // Replaces any existing instance; the next performWork uses it as it is.
        this.serviceUtils = serviceUtils;

    }
}
