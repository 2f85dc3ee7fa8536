/*
 * Adapts EditText views through the ViewAdapter taken from the service registry, and picks the
 * view by how the event was triggered. For Touch it uses the view carried in the event, and for
 * Activity it uses the focused view of the tracked current activity, but only when the SDK type is
 * not ReactNative. Other trigger types pass through untouched, and process always returns
 * Processed, so this processor never stops the chain.
 */
package com.soltefen.mobile.struggle;

import android.view.View;
import android.widget.EditText;

import com.soltefen.mobile.configuration.ConfigurationManager;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.EventType;
import com.soltefen.mobile.exceptions.ProcessingException;
import com.soltefen.mobile.exceptions.UnexpectedStateException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.services.ActivityTracker;
import com.soltefen.mobile.services.ServiceRegistry;
import com.soltefen.mobile.view.ViewInfo;
import com.soltefen.mobile.view.adapters.ViewAdapter;

/**
 * Processor that adapts EditText views which were touched or focused.
 */
public class EditTextProcessor extends BaseProcessor {

    public static final Logger LOG = LogFactory.getLogger(EditTextProcessor.class);
    public static final String TAG = EditTextProcessor.class.getSimpleName();

    public ViewAdapter adapter;
    public ActivityTracker activityTracker;
    /**
     * Computed once in the constructor, so a later change to the sdkType value does not affect an
     * existing instance.
     */
    public final boolean nativeSdk;

    /**
     * With the constant on the left of equals, a null sdkType value yields nativeSdk true. The
     * services at ids 8 and 3 are cast directly, so a service of another type there fails here
     * with ClassCastException.
     */
    public EditTextProcessor(ServiceRegistry context, ActivityTracker activityTracker) {
        super(context);
        this.activityTracker = activityTracker;
        this.adapter = (ViewAdapter) context.getService(8);
        // the focused view is adapted only when the SDK type is not React Native
        nativeSdk = !"ReactNative".equals(((ConfigurationManager) context.getService(3)).getValue("sdkType"));
    }

    private void adaptTouchedEditText(TouchEvent eventInfo) {
        ViewInfo viewInfo = eventInfo.getViewInfo();
        // A Touch event must carry ViewInfo; the exception leaves process and dispatch, so later
        // processors in the chain do not run for this event.
        if (viewInfo == null) {
             LOG.log('e', "Event trigger is touch and view info is null, unexpected state...");
             throw new UnexpectedStateException("View info for trigger method Touch is null");
        }
        // isAssignableFrom also matches subclasses of EditText. The class test uses the recorded
        // ViewInfo, but the adapter is given the event's View.
        if (EditText.class.isAssignableFrom(viewInfo.getViewClass())) {
            LOG.log('d', "The touch action was preformed on an EditText View!");
            // A failed adapt is silent; only success is logged.
            boolean success = adapter.adapt(eventInfo.getView());
            if (success) {
                LOG.log('d', "successfully adapted edit text");
            }
        }
    }

    private void adaptFocusedView(){
        final View focusedView = activityTracker.getCurrent().getFocusedView();
        // instanceof is false for null, so nothing happens when no view has focus.
        if (focusedView instanceof EditText) {
            boolean success = adapter.adapt(focusedView);
            if (success) {
                LOG.log('d', "successfully adapted edit text");
            }
        }
    }

    @Override
    public ProcessResult process(TouchEvent eventInfo, EventType triggerMethod) throws ProcessingException {
        // Trigger types other than Activity and Touch leave the switch with nothing done.
        switch (triggerMethod) {
            case Activity:
                if (nativeSdk) {
                    adaptFocusedView();
                } else {
                    LOG.log('d', "Avoid adapting focused view due to startup condition");
                }
                break;
            case Touch:
                adaptTouchedEditText(eventInfo);
                break;
        }
        return ProcessResult.Processed;
    }

    /**
     * The simple class name is what BaseProcessor prints in its timing and abort messages.
     */
    @Override
    public String toString() {
        return TAG;
    }
}
