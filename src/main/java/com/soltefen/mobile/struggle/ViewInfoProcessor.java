/*
 * Turns a TouchEvent into a ViewInfo record and attaches it to the event. process picks a path
 * from the trigger method: Touch and View events go through createViewInfo on the event's view,
 * and Dialog events go through buildDialogInfo, which walks the dialog tree with DialogTextVisitor
 * to collect a title and a single body text. createViewInfo traverses from the tracked view with
 * SelectorViewVisitor to build id and custom selectors, looks up flags in the shared
 * VisibilityStore, and then masks, encrypts or blanks fields based on those flags and on password
 * input types. For sensitive touches it also rewrites the event's touch point through
 * applyTouchSensitivity, and a null ViewInfo makes process return Discard.
 */
package com.soltefen.mobile.struggle;

import android.app.Dialog;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.configuration.selectors.SelectorConfig;
import com.soltefen.mobile.core.ServiceContext;
import com.soltefen.mobile.events.UserAction;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.MaskStatus;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.viewtree.ViewInfo;
import com.soltefen.mobile.viewtree.ViewTraverser;
import com.soltefen.mobile.viewtree.ViewUtils;
import com.soltefen.mobile.visibility.VisibilityStatus;
import com.soltefen.mobile.visibility.VisibilityStore;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ViewInfoProcessor extends BaseProcessor {

    public static final Logger LOG = LogFactory.getLogger(ViewInfoProcessor.class);
    /**
     * Replaces the accessibility text, stable id and both selectors when the flags say analytics
     * must be omitted.
     */
    public static final String MASK = "*****";
    public static final String TAG = ViewInfoProcessor.class.getSimpleName();
    /**
     * Shared with both visitors; DialogTextVisitor reaches it through the enclosing instance, so
     * it is declared as an inner class rather than a static one.
     */
    public final VisibilityStore visibilityStore;
    public ViewTraverser viewTraverser;
    /**
     * Only buildDialogInfo uses this traverser, through traverseSelectors.
     */
    public ViewTraverser dialogTraverser;
    public CustomViewTagger customViewTagger;

    /**
     * Casts context entry 7 to the store and entry 16 to the tagger; the context is kept because
     * each SelectorViewVisitor reads its selector config (entry 11) from it.
     */
    public ViewInfoProcessor(ServiceContext context, ViewTraverser viewTraverser, ViewTraverser dialogTraverser) {
        this((VisibilityStore) context.get(7), viewTraverser, dialogTraverser);
        this.context = context;
        this.customViewTagger = (CustomViewTagger)context.get(16);
    }

    /**
     * Leaves customViewTagger unset, so getCustomTag returns null for every view built through
     * this constructor alone.
     */
    public ViewInfoProcessor(VisibilityStore visibilityStore, ViewTraverser viewTraverser,
                      ViewTraverser dialogTraverser) {
        this.visibilityStore = visibilityStore;
        this.viewTraverser = viewTraverser;
        this.dialogTraverser = dialogTraverser;
    }

    private String getCustomTag(View view){
        final CustomViewTagger customViewTagger = this.customViewTagger;
        return customViewTagger != null ? customViewTagger.getTag(view) : null;
    }

    /**
     * Returns null for confidential views. An EditText subclass reports only its hint, never the
     * typed text: hint "Email" with text "a@b" gives "Email". Any other view reports its text, so
     * a Button with text "OK" gives "OK". An empty hint or text yields null.
     */
    public static String selectText(Class<? extends View> classType, CharSequence hint, CharSequence text, boolean isConfidential) {
        if (isConfidential) {
            // always return null.
            return null;
        }
        String result = null;
        if (EditText.class.isAssignableFrom(classType)) {
            if (!TextUtils.isEmpty(hint)) {
                result = hint.toString();
            }
        } else {
            if (!TextUtils.isEmpty(text)) {
                result = text.toString();
            }
        }
        return result;
    }

    public static boolean isAnalyticsOmitted(VisibilityFlags visibilityFlags) {
        // A missing flags object counts as not omitted.
        if (visibilityFlags == null) {
            return false;
        }
        return visibilityFlags.isOmitAnalytics();
    }

    /**
     * Only Alert actions produce dialog info, and any other action returns null so process
     * discards the event. The collected title becomes the text and the sole remaining body text
     * becomes the content description.
     */
    private ViewInfo buildDialogInfo(TouchEvent trigger) {
        if (trigger.getUserAction() != UserAction.Alert) {
            return null;
        }
        DialogTextVisitor visitor = new DialogTextVisitor(trigger.getDialogId());
        View rootView = trigger.getRootView();
        dialogTraverser.traverseSelectors(rootView, visitor);
        final ViewInfo.Builder viewInfoBuilder = ViewInfo.builder();
        viewInfoBuilder.setViewClass(Dialog.class).setText(visitor.getTitle()).setContentDescription(visitor.getSoleText());
        return viewInfoBuilder.build();
    }

    /**
     * Differs from buildViewInfo only by passing isTouch=true, which lets the selector traversal
     * restart at a pop-up window.
     */
    private ViewInfo buildTouchInfo(TouchEvent touchEvent) {
        final View trackedView = touchEvent.getView();
        if (trackedView == null) {
            return null;
        }

        return createViewInfo(trackedView, touchEvent, true);
    }

    private ViewInfo buildViewInfo(TouchEvent touchEvent) {
        View trackedView = touchEvent.getView();
        if (trackedView == null) {
            return null;
        }

        return createViewInfo(trackedView, touchEvent, false);
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Builds the selectors first because the visibility lookup needs the id selector. The flags
     * then decide masking and the touch point, and the view's type adds text, hint, progress or
     * checked state.
     */
    public ViewInfo createViewInfo(View trackedView, TouchEvent touchEvent, boolean isTouch) {

        if (trackedView == null) {
            getLogger().log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        final ViewInfo.Builder viewInfoBuilder = ViewInfo.builder();
        CharSequence accessibilityText = trackedView.getContentDescription();
        String stableId = ViewUtils.getStableId(trackedView);
        // With alertMode equal to isTouch, touch selectors restart at the first pop-up window met
        // during traversal.
        final SelectorViewVisitor selectorViewVisitor = new SelectorViewVisitor(isTouch, visibilityStore, context);
        viewTraverser.traverse(trackedView, selectorViewVisitor);
        String idSelector = selectorViewVisitor.getIdSelector();
        String customSelector = selectorViewVisitor.getCustomSelector();
        boolean unmaskFound = SelectorViewVisitor.hasUnmaskedView(selectorViewVisitor);
        // If the restarted touch path yields no id selector, the selectors and the unmask result
        // all come from the full, non-restarted traversal instead.
        if (isTouch && TextUtils.isEmpty(idSelector)) {
            // no id selector on the touch path: traverse again without restarting at pop-up windows
            SelectorViewVisitor fullPathVisitor = new SelectorViewVisitor(false, visibilityStore, context);
            viewTraverser.traverse(trackedView, fullPathVisitor);
            idSelector = fullPathVisitor.getIdSelector();
            customSelector = fullPathVisitor.getCustomSelector();
            unmaskFound = SelectorViewVisitor.hasUnmaskedView(fullPathVisitor);
        }
        // The pair carries the view that owns the flags, held weakly, together with the flags. A
        // null pair or null flags ends processing with a null result.
        final Pair<WeakReference<View>, VisibilityFlags> viewAndVisibility =
                visibilityStore.findVisibility(trackedView, idSelector);
        final VisibilityFlags visibilityFlags = viewAndVisibility != null ? viewAndVisibility.second : null;
        if (visibilityFlags == null) {
            getLogger().log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }
        // The weak reference may already be cleared; applyTouchSensitivity then receives null and
        // sets the point to (-2,-2).
        if (isTouch && touchEvent != null && visibilityFlags.isSensitive()) {
            final View topmostSensitiveView = viewAndVisibility.first.get();
            applyTouchSensitivity(topmostSensitiveView, visibilityFlags, touchEvent);
        }
        // A sensitive view is confidential unless an unmasked view was seen on the path and the
        // view is sensitive only by default. Sensitive with no unmask found is confidential;
        // sensitive with an unmask found and sensitive-by-default is not; sensitive with an unmask
        // found but not sensitive-by-default is confidential.
        boolean isConfidential = (visibilityFlags.isSensitive() && (!unmaskFound || !visibilityFlags.isSensitiveByDefault()));
        final boolean encrypt = visibilityFlags.shouldEncrypt();
        if (visibilityFlags.isOmitAnalytics()) {
            accessibilityText = MASK;
            stableId = MASK;
            idSelector = MASK;
            customSelector = MASK;
        }
        final Class<? extends View> viewClass = trackedView.getClass();
        viewInfoBuilder.setViewClass(viewClass).setContentDescription(accessibilityText)
                .setViewHash(trackedView.hashCode())
                .setCustomTag(getCustomTag(trackedView))
                .setStableId(stableId).setIdSelector(idSelector).setCustomSelector(customSelector)
                .setBounds(ViewUtils.getBounds(trackedView));
        CharSequence hint = null;
        CharSequence text = null;
        // The raw text and hint are stored before the password check, and any mask or encrypt call
        // happens later in this method.
        if (trackedView instanceof TextView) {
            getLogger().log('d', "View is a TextView");
            final TextView textView = (TextView) trackedView;
            text = textView.getText();
            viewInfoBuilder.setText(text);

            hint = textView.getHint();
            viewInfoBuilder.setHint(hint);
            int inputTypeFlags = textView.getInputType();
            // hidden passwords are handled as confidential
            if (isConfidential ||
                    ((inputTypeFlags & InputType.TYPE_TEXT_VARIATION_PASSWORD) ==
                            InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                    ((inputTypeFlags & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ==
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                isConfidential = true;
            }
        }
        if (trackedView instanceof ProgressBar) {
            try {
                viewInfoBuilder.setProgress(((ProgressBar) trackedView).getProgress());
            }
            catch (Exception e) {
                getLogger().log('e', "Exception when trying to extract progress from progress bar %s",
                        e, trackedView);
            }
        }
        // Encryption takes precedence, so a view that is both encrypted and confidential is
        // encrypted but not masked.
        if (encrypt) {
            viewInfoBuilder.encrypt();
        } else if (isConfidential) {
            viewInfoBuilder.mask();
        }

        if (trackedView instanceof CompoundButton) {
            getLogger().log('d', "view is CompoundButton");
            viewInfoBuilder.setChecked(((CompoundButton) trackedView).isChecked());
        }
        // Uses the final confidential value, so a password field gets null display text.
        viewInfoBuilder.setDisplayText(selectText(viewClass, hint, text, isConfidential));
        return viewInfoBuilder.build();
    }

    @Override
    public BaseProcessor.ProcessResult process(TouchEvent trigger, EventType triggerMethod) {
        ViewInfo viewInfo = null;
        switch (triggerMethod) {
            case Touch:
                viewInfo = buildTouchInfo(trigger);
                break;

            case Dialog:
                viewInfo = buildDialogInfo(trigger);
                break;

            case View:
                viewInfo = buildViewInfo(trigger);
                break;

            default:
                getLogger().log('d', "ViewInfo should not be created for trigger methods %s", triggerMethod);
                return ProcessResult.Processed;
        }

        if (viewInfo == null) {
            return ProcessResult.Discard;
        }

        trigger.setViewInfo(viewInfo);
        // The record is printed at info level, but only when debug logging is enabled.
        if (getLogger().isDebugEnabled()) {
            getLogger().log('i', viewInfo.toString());
        }
        return ProcessResult.Processed;
    }

    /**
     * Appends each visited view to the two selector builders until it reaches a view whose parent
     * is null or not a ViewGroup. It also records whether any appended view is unmasked.
     */
    public static class SelectorViewVisitor extends ViewTraverser.ViewVisitor {

        public final boolean alertMode;
        public final VisibilityStore visibilityStore;
        public boolean resetDone = false;
        public boolean unmasked = false;
        public SelectorBuilder idSelector;
        public SelectorBuilder customSelector;

        public SelectorViewVisitor(boolean alertMode, VisibilityStore visibilityStore,
                                   ServiceContext context) {
            this.alertMode = alertMode;
            this.visibilityStore = visibilityStore;
            // The id selector has no length limit and uses the id and class_name attributes; the
            // custom selector is built from the configured selector settings.
            this.idSelector = SelectorBuilder.create(new ProcessorContext(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
            this.customSelector = SelectorBuilder.create(ProcessorContext.fromConfig((SelectorConfig)context.get(11)));
        }

        public static boolean hasUnmaskedView(SelectorViewVisitor visitor) {
            return visitor.unmasked;
        }

        @Override
        public ViewTraverser.VisitResult visit(View view) {
            final ViewParent parent = view.getParent();
            boolean parentIsViewGroup = parent instanceof ViewGroup;
            // The view that stops the traversal is not appended to either selector.
            if (parent != null && parentIsViewGroup && view != parent) {
                boolean popWindow = ViewUtils.isPopupWindow(view);
                // The reset happens at most once, so a second pop-up window further along keeps
                // the selector parts gathered since the first one.
                if (!resetDone && alertMode && popWindow) {
                    // restart both selectors once at the pop-up window
                    resetDone = true;
                    idSelector.reset();
                    customSelector.reset();
                }
                // The flag is sticky: one unmasked view anywhere on the path marks the whole visit
                // as unmasked.
                if (visibilityStore.getVisibilityFlags(view, null, false).isUnmasked()) {
                    unmasked = true;
                }
                idSelector.append(view);
                customSelector.append(view);
                return ViewTraverser.VisitResult.Continue;
            } else {
                getLogger().log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                return ViewTraverser.VisitResult.Stop;
            }
        }

        public String getIdSelector() {
            return this.idSelector.build();
        }

        public String getCustomSelector() {
            return this.customSelector.build();
        }
    }

    /**
     * Collects dialog text from visible, non-button, non-sensitive TextViews. A view whose simple
     * class name is DialogTitle sets the title, and other non-empty texts are keyed by their
     * on-screen Y coordinate.
     */
    public class DialogTextVisitor implements ViewTraverser.SelectorVisitor {

        public static final int DEFAULT_FLAG = 1;
        /**
         * Ordered by Y, so the first entry is the topmost text; two texts on the same row keep
         * only the later one.
         */
        public NavigableMap<Integer, CharSequence> textsByY = new TreeMap<>();
        public CharSequence title;
        public boolean unmasked = false;
        public final boolean masked;

        /**
         * Treats an encrypted dialog like a masked one, and no text is collected from either.
         */
        public DialogTextVisitor(String dialogId) {
            final VisibilityStatus status = ViewInfoProcessor.
                    this.visibilityStore.
                    getStatus(dialogId);
            this.masked = status.isMasked() || status.isEncrypted();
        }

        /**
         * Polling removes the entry, so getSoleText counts only the texts left after the title.
         * With "Delete?" at y=100 and "Cannot undo" at y=200, the title is "Delete?" and the sole
         * text is "Cannot undo". A non-null title, even an empty one from DialogTitle, stops the
         * poll.
         */
        private void pickTitle() {
            // without a DialogTitle view, the topmost collected text (lowest Y coordinate) becomes the title
            if (title == null && !textsByY.isEmpty()) {
                title = textsByY.pollFirstEntry().getValue();
            }
        }

        /**
         * This method traverses Dialog View hierarchy, collecting the text of visible, non-sensitive views
         * that are not buttons.
         *
         * @param cssSelectorStr the view's CSS selector string
         * @param xPathSelector the view's xPath  selector string
         * @param view the current view
         * @param status the view's visibility status.
         * @return Continue, or IgnoreChildren for a skipped view.
         */
        @Override
        public ViewTraverser.VisitResult visit(String cssSelectorStr, String xPathSelector, View view, MaskStatus status) {
            final boolean visibleView = view.getVisibility() == View.VISIBLE;
            final boolean buttonView = view instanceof Button;
            final VisibilityFlags visibilityFlags = visibilityStore.getVisibilityFlags(view, cssSelectorStr, true);
            if (visibilityFlags.isUnmasked()) {
                unmasked = true;
            }
            // A masked dialog gives no text. After the first unmasked view, every later view is
            // skipped too. Skipped views also have their children ignored.
            if (masked || unmasked || visibilityFlags.isSensitive() || !visibleView || buttonView) {
                getLogger().log('d', "DialogViewVisitor: skipping view %s", view);
                return ViewTraverser.VisitResult.IgnoreChildren;
            }
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                CharSequence txt = textView.getText();
                // The class is matched by simple name, and an empty DialogTitle text still counts
                // as the title.
                if (view.getClass().getSimpleName().equals("DialogTitle")) {
                    this.title = txt;
                } else {
                    if (!TextUtils.isEmpty(txt)) {
                        int[] xy = new int[2];
                        // Only the Y coordinate is kept; X has no effect on ordering.
                        view.getLocationOnScreen(xy);
                        this.textsByY.put(xy[1], txt);
                    }
                }
            }

            return ViewTraverser.VisitResult.Continue;
        }

        @Override
        public ViewTraverser.Options getOptions() {
            return ViewTraverser.Options.Builder.create().build();
        }

        @Override
        public ProcessorContext getProcessorContext() {
            return null;
        }

        /**
         * getTitle and getSoleText both call pickTitle first, so they return the same split in
         * either call order.
         */
        public String getTitle() {
            pickTitle();
            // An empty title is reported as null.
            return TextUtils.isEmpty(title) ? null : title.toString();
        }

        public String getSoleText() {
            pickTitle();
            // only a single remaining text is returned
            if (this.textsByY.size() == 1) {
                return this.textsByY.firstEntry().getValue().toString();
            } else {
                return null;
            }
        }

    }

    /**
     * With a null view or null flags, the point becomes (-2,-2). NONE sets EVENT_NOT_SENSITIVE and
     * CENTER sets the view's center, while any other touch state leaves the event's point
     * unchanged.
     */
    public void applyTouchSensitivity(View topmostSensitiveView, VisibilityFlags visibilityFlags, TouchEvent touchEvent) {
        if (visibilityFlags == null || topmostSensitiveView == null) {
            getLogger().log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", visibilityFlags, topmostSensitiveView);
            touchEvent.setTouchPoint(new Point(-2,-2));
            return;
        }
        Point res = null;
        switch (visibilityFlags.getTouchState()) {

            case NONE:
                //  set the point to EVENT_NOT_SENSITIVE.
                res = TouchEvent.EVENT_NOT_SENSITIVE;
                break;
            case CENTER:
                // set the point to be the center of the view.
                res = ViewUtils.getCenter(topmostSensitiveView);
                break;
            default:
                return;
        }
        touchEvent.setTouchPoint(res);
    }


    @Override
    public String toString() {
        // Reports the simple class name.
        return TAG;
    }
}
