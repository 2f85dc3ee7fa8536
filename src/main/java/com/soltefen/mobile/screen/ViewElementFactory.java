/*
 * Wraps the things the app shows on screen (activity windows, dialogs, popup windows and popup
 * views) in view elements that the view stack tracks and that paint themselves into a screen
 * capture. createElement chooses the wrapper by the object's runtime type, and it checks activity
 * windows for a Flutter host by class name through reflection. Each element holds its target
 * weakly and fixes its hash code at construction, so it can stay in collections after the target
 * is collected. Non-floating windows become the capture's base view, while floating windows,
 * dialogs and popups are added as layers. Flutter windows instead install a bitmap drawer that
 * copies their surface pixels.
 */
package com.soltefen.mobile.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.common.Function;
import com.soltefen.mobile.common.ReflectionHelper;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.capture.ScreenCapture;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.ScreenTyped.ScreenType;
import com.soltefen.mobile.screen.elements.PopupViewChecker;
import com.soltefen.mobile.screen.elements.ViewElement;
import com.soltefen.mobile.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ViewElementFactory {

    /**
     * Flutter types are referred to only by these names, matched and read through
     * ReflectionHelper; the field lookups in FlutterActivityViewElement depend on these classes
     * declaring the named fields.
     */
    public static final String flutterActivityClass = "io.flutter.embedding.android.FlutterActivity";
    public static final String flutterFragmentActivityClass = "io.flutter.embedding.android.FlutterFragmentActivity";
    public static final String flutterDelegateClass = "io.flutter.embedding.android.FlutterActivityAndFragmentDelegate";
    public static final String flutterViewClass = "io.flutter.embedding.android.FlutterView";
    public static final String flutterActivitySimpleName = "FlutterActivity";
    public static final String flutterFragmentClass = "io.flutter.embedding.android.FlutterFragment";

    public ViewElementFactory() {
    }

    /**
     * Returns the Flutter host class that the window's activity is an instance of, or null. The
     * check needs API level 24 (N) and an Activity context. The fragment host is tested first, so
     * a context matching both names is reported as FlutterFragmentActivity.
     */
    private String resolveFlutterHost(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && window != null && window.getContext() instanceof Activity) {
            if (ReflectionHelper.getInstance().isInstanceOf(flutterFragmentActivityClass, window.getContext())) {
                return flutterFragmentActivityClass;
            } else if (ReflectionHelper.getInstance().isInstanceOf(flutterActivityClass, window.getContext())) {
                return flutterActivityClass;
            }
        }
        return null;
    }

    /**
     * Wraps the given object in a view element.
     *
     * Supported objects are {@link Window}, {@link PopupWindow}, {@link Dialog} and popup views.
     *
     * @param object the object to wrap.
     * @return the view element for the object, or null when the object is not supported.
     */
    public ViewElement createElement(Object object) {
        // Null input, an unsupported type, a popup window without content and an empty popup view
        // group all end in the null return at the bottom.
        if (object == null) {
            return null;
        }
        if (object instanceof Window) {
            Window window = (Window) object;
            String flutterClass = resolveFlutterHost(window);
            // A Flutter host gets the subclass that draws through PixelCopy; any other window gets
            // a plain activity element.
            if (flutterClass != null) {
                return new ViewElementFactory.FlutterActivityViewElement(window, flutterClass);
            }
            return new ViewElementFactory.ActivityViewElement(window);
        } else if (object instanceof PopupWindow) {
            // ViewUtils.resolveContentView picks the view to wrap; when it yields null the method
            // falls through and returns null.
            View contentView = ViewUtils.resolveContentView(((PopupWindow) object).getContentView());
            if (contentView != null) {
                return new ViewElementFactory.PopupViewElement(contentView);
            }
        } else if (object instanceof Dialog) {
            Dialog dialog = (Dialog) object;
            // A dialog whose window is null still gets an element, with hash -1 and no root view,
            // which ViewStack.pushElement then ignores.
            return new ViewElementFactory.DialogViewElement(dialog.getWindow());
        } else if (PopupViewChecker.isPopupView(object)) {
            View popupView = null;
            // A popup view group is represented by its first child, and a group with no children
            // gives null.
            if (object instanceof ViewGroup) {
                ViewGroup view = (ViewGroup) object;
                if (view.getChildCount() > 0) {
                    popupView = view.getChildAt(0);
                    if (popupView != null) {
                        return new ViewElementFactory.PopupViewElement(popupView);
                    }
                }
            } else if (object instanceof View) {
                // A popup view that is not a group is wrapped as is.
                return new ViewElementFactory.PopupViewElement((View) object);
            }
        }
        return null;
    }


    /**
     * Placeholder that ViewStack returns when its stack is empty. It draws nothing, has no views
     * or activity, reports the Unknown type and counts as valid.
     */
    public static class NullViewElement implements ViewElement {

        @Override
        public ScreenType getType() {
            return ScreenType.Unknown;
        }

        @Override
        public void draw(ScreenCapture.Builder captureBuilder, TouchEvent event) {

        }

        @Override
        public String getName() {
            return "NULLABLE";
        }

        @Override
        public Activity getActivity() {
            return null;
        }

        @Override
        public boolean isFloating() {
            return false;
        }

        @Override
        public View getRootView() {
            return null;
        }

        @Override
        public View getFocusedView() {
            return null;
        }

        @Override
        public Object getReferent() {
            return null;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String toString() {
            return "NullableViewElement";
        }
    }

    /**
     * A Dialog Wrapper ( AlertDialog )
     */
    public static class DialogViewElement implements ViewElement {

        /**
         * Created per instance and used only when reading the window's dim amount fails.
         */
        public final Logger logger = LogFactory.getLogger(DialogViewElement.class);
        /**
         * The window is held weakly. windowHash is taken once at construction so hashCode stays
         * fixed after the window is collected, and it is -1 when the element is built without a
         * window.
         */
        public final WeakReference<Window> windowRef;
        public final int windowHash;


        /**
         * Builds an element with no window, whose root view is null.
         */
        public DialogViewElement() {
            this(null);
        }

        public DialogViewElement(Window window) {
            this.windowRef = new WeakReference<>(window);
            this.windowHash = window != null ? window.hashCode() : -1;
        }

        /**
         * Adds the dialog's root view to the capture as a layer, passing on the window's dim amount.
         *
         * @param builder
         * @param touchEvent
         */
        @Override
        public void draw(ScreenCapture.Builder builder, TouchEvent touchEvent) {
            View dialogView = getRootView();
            if (dialogView != null) {
                try {
                    // The window is read again because it may have been collected since
                    // getRootView. The dim amount is set before the layer is added, and a failure
                    // only skips the dimming.
                    Window window = windowRef.get();
                    if (window != null && window.getAttributes() != null) {
                        builder.setDimAmount(window.getAttributes().dimAmount);
                    }
                } catch (Throwable throwable) {
                    logger.log('e', "failed to dim background for dialog");
                }
                builder.addLayer(dialogView);
            }
        }

        @Override
        public ScreenType getType() {
            return ScreenType.Dialog;
        }

        @Override
        public String getName() {
            return "Dialog";
        }

        @Override
        public Activity getActivity() {
            // Uses the window's own context when it is an Activity, otherwise the context of the
            // window's container window, otherwise null.
            Window win = windowRef.get();
            Context context = null;
            if (win != null) {
                if (win.getContext() instanceof Activity) { // the normal case
                    context = win.getContext();
                } else if (win.getContainer() != null && win.getContainer().getContext() instanceof Activity) {
                    context = win.getContainer().getContext();
                }
                if (context != null) {
                    return (Activity) context;
                }
            }
            return null;
        }

        @Override
        public boolean isFloating() {
            return true;
        }

        @Override
        public View getRootView() {
            Window window = windowRef.get();
            // Null when the window is gone or has no decor view.
            return window != null && window.getDecorView() != null ? window.getDecorView().getRootView() : null;
        }

        /**
         * Checks if the {@link Dialog} is the same.
         *
         * @param other
         * @return true if the underline {@link Window} object is the same.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || DialogViewElement.class != other.getClass()) return false;

            // Equality follows the wrapped windows, so two elements whose windows were both
            // collected compare equal.
            Window otherWindow = ((DialogViewElement) other).windowRef.get();
            Window myWindow = windowRef.get();
            if (myWindow != null) {
                return myWindow.equals(otherWindow);
            }
            return otherWindow == null;
        }

        @Override
        public View getFocusedView() {
            Window window = windowRef.get();
            return window != null ? window.getCurrentFocus() : null;
        }


        @Override
        public Object getReferent() {
            return windowRef.get();
        }

        /**
         * Validate the layer.
         *
         * @return return true if the layer is valid and thus should be captured.
         */
        @Override
        public boolean isValid() {
            // Validity is decided by ViewUtils.isCapturable on the current root view, which is
            // null once the window is gone.
            return ViewUtils.isCapturable(getRootView());
        }


        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public String toString() {
            Window window = windowRef.get();
            return DialogViewElement.class.getSimpleName() + (window != null ? window.toString() : "NULL");
        }
    }

    /**
     * A wrapper object that handles Activity instances.
     */
    public static class ActivityViewElement implements ViewElement {

        /**
         * Same weak-window and fixed-hash arrangement as DialogViewElement, with -1 for a missing
         * window.
         */
        public final WeakReference<Window> windowRef;
        public final int windowHash;

        public ActivityViewElement() {
            this(null);
        }

        public ActivityViewElement(Window window) {
            this.windowRef = new WeakReference<>(window);
            this.windowHash = window != null ? window.hashCode() : -1;
        }

        @Override
        public ScreenType getType() {
            Object object = getReferent();
            // A floating window reports FloatingWindow; a collected or non-floating window reports
            // Activity.
            return object instanceof Window && ((Window) object).isFloating() ? ScreenType.FloatingWindow : ScreenType.Activity;
        }

        /**
         * Adds the window's root view to the capture, as a layer when the window is floating.
         *
         * @param builder
         * @param touchEvent
         */
        @Override
        public void draw(ScreenCapture.Builder builder, TouchEvent touchEvent) {
            View activityView = getRootView();
            if (activityView != null) {
                // A floating window is added as a layer; any other becomes the capture's base
                // view.
                if (isFloating()) {
                    builder.addLayer(activityView);
                } else {
                    builder.setBaseView(activityView);
                }
            }
        }

        @Override
        public String getName() {
            return "Activity";
        }

        @Override
        public Activity getActivity() {
            Window window = windowRef.get();
            return window != null && window.getContext() instanceof Activity ? (Activity) window.getContext() : null;
        }

        @Override
        public boolean isFloating() {
            Window window = windowRef.get();
            return window != null && window.isFloating();
        }

        @Override
        public View getRootView() {
            Window window = windowRef.get();
            return window != null ? window.getDecorView().getRootView() : null;
        }

        /**
         * Checks if the {@link Window} is the same.
         *
         * @param other
         * @return true if the underline {@link Window} object is the same.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            // getClass() is compared, so a FlutterActivityViewElement never equals a plain
            // ActivityViewElement, even for the same window.
            if (other == null || getClass() != other.getClass()) return false;
            Window otherWindow = ((ActivityViewElement) other).windowRef.get();
            Window myWindow = windowRef.get();
            if (myWindow != null) {
                return myWindow.equals(otherWindow);
            }
            return otherWindow == null;
        }

        @Override
        public View getFocusedView() {
            Window window = windowRef.get();
            return window != null ? window.getCurrentFocus() : null;
        }

        @Override
        public Object getReferent() {
            return windowRef.get();
        }

        /**
         * Validate the layer.
         *
         * @return return true if the layer is valid and thus should be captured.
         */
        @Override
        public boolean isValid() {
            // Unlike DialogViewElement, no capturability check is made.
            return true;
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public String toString() {
            Window window = windowRef.get();
            return getClass().getSimpleName() + (window != null ? window.toString() : "NULL");
        }
    }

    /**
     * Activity element for Flutter hosts that paints by copying the Flutter SurfaceView's pixels
     * rather than adding the root view as base or layer.
     */
    public static class FlutterActivityViewElement extends ActivityViewElement {

        public static final Logger logger = LogFactory.getLogger(FlutterActivityViewElement.class);
        /**
         * Shared by all instances and created together on the first draw that reaches the surface
         * view. The handler runs on a dedicated HandlerThread that nothing here stops.
         */
        public static Handler copyHandler;
        public static PixelCopy.OnPixelCopyFinishedListener copyListener;

        /**
         * Host class name chosen by resolveFlutterHost; it selects how draw finds the Flutter
         * delegate.
         */
        public String activityName;

        public FlutterActivityViewElement(Window window, String activityName) {
            super(window);
            this.activityName = activityName;
        }

        public static PixelCopy.OnPixelCopyFinishedListener getCopyListener() {
            return copyListener;
        }

        public static Handler getHandler() {
            return copyHandler;
        }

        /**
         * Copies the Flutter surface of the activity into the capture bitmap.
         *
         * @param builder
         * @param touchEvent
         */
        @Override
        public void draw(ScreenCapture.Builder builder, TouchEvent touchEvent) {
            View activityView = getRootView();
            // PixelCopy needs API level 24 (N); below it, or with no root view, nothing is drawn.
            if (activityView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {

                    // For FlutterActivity the activity itself holds the delegate. For
                    // FlutterFragmentActivity the delegate lives in the fragment stored in the
                    // activity's flutterFragment field, and it is looked up on the FlutterFragment
                    // class.
                    Object flutterFragment = getActivity();
                    String delegateHostClass;

                    if (flutterFragmentActivityClass.equals(activityName)) {
                        flutterFragment = ReflectionHelper.getInstance().getFieldValue(getActivity(), flutterFragmentActivityClass, "flutterFragment");
                        delegateHostClass = flutterFragmentClass;
                    } else {
                        delegateHostClass = flutterActivityClass;
                    }

                    // The failure is logged at two levels, and no drawer is set on the builder for
                    // this element.
                    if (flutterFragment == null) {
                        logger.log('s', "ERROR: flutterFragment from FlutterFragmentActivity is null - cannot draw it.");
                        logger.log('e', "ERROR: flutterFragment from FlutterFragmentActivity is null - cannot draw it.");
                        return;
                    } else {
                        // The same delegate path is used for both FlutterActivity and FlutterFragment hosts
                        Object flutterFragmentDelegate = ReflectionHelper.getInstance().getFieldValue(flutterFragment, delegateHostClass, "delegate");

                        // Each reflective step reads a field from the previous object: the
                        // delegate, then its flutterView, then that view's flutterSurfaceView. A
                        // failed lookup or a wrong cast is caught by the Throwable handler below.
                        Object flutterFragmentFlutterView = ReflectionHelper.getInstance().getFieldValue(flutterFragmentDelegate, flutterDelegateClass, "flutterView");
                        final SurfaceView surfaceView = (SurfaceView) ReflectionHelper.getInstance().getFieldValue(flutterFragmentFlutterView, flutterViewClass, "flutterSurfaceView");
                        // One-time lazy setup; the shared listener only logs a copy that did not
                        // succeed.
                        if (copyHandler == null) {
                            // The copy callback is delivered on a looper of its own, so the drawer
                            // can wait for it on any thread, the main one included.
                            HandlerThread copyThread = new HandlerThread("PixelCopy");
                            copyThread.start();
                            copyHandler = new Handler(copyThread.getLooper());
                            copyListener = new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int result) {
                                    if (result != PixelCopy.SUCCESS) {
                                        logger.log('e', "Failed copying the Flutter surface, result %d", result);
                                    }
                                }
                            };
                        }

                        // Nothing is copied now. The function copies the surface into whatever
                        // bitmap it is later applied to.
                        builder.setBitmapDrawer(new Function<Bitmap, Void>() {
                            @Override
                            public Void apply(Bitmap image) {
                                // PixelCopy completes asynchronously, so the drawer waits until the
                                // copy is in the bitmap; the listener logs a failed copy.
                                final CountDownLatch copied = new CountDownLatch(1);
                                PixelCopy.request(surfaceView, image, new PixelCopy.OnPixelCopyFinishedListener() {
                                    @Override
                                    public void onPixelCopyFinished(int result) {
                                        getCopyListener().onPixelCopyFinished(result);
                                        copied.countDown();
                                    }
                                }, getHandler());
                                try {
                                    // Waits at most 5 seconds. The result of await is ignored, so
                                    // a timeout and a finished copy look the same to the caller.
                                    copied.await(5, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    // Restores the interrupt status so the calling thread can
                                    // still see the interruption.
                                    Thread.currentThread().interrupt();
                                }
                                return null;
                            }
                        });
                    }

                } catch (Throwable error) {
                    logger.log('s', "Failed drawing Flutter Activity window view element", error);

                }
            }
        }

        @Override
        public String getName() {
            // Reported for both Flutter host classes.
            return flutterActivitySimpleName;
        }

    }


    /**
     * Wraps a popup's content view. The content must not be null, because its hash is taken in the
     * constructor.
     */
    public static class PopupViewElement implements ViewElement {

        public final WeakReference<View> viewRef;
        public final int viewHash;

        public PopupViewElement(View content) {
            this.viewRef = new WeakReference<>(content);
            this.viewHash = content.hashCode();
        }

        @Override
        public ScreenType getType() {
            return ScreenType.Popup;
        }

        /**
         * Adds the popup view to the capture at its position on screen.
         *
         * @param builder
         * @param touchEvent
         */
        @Override
        public void draw(ScreenCapture.Builder builder, TouchEvent touchEvent) {
            View view = viewRef.get();
            if (view != null) {
                // The view is placed at the top-left corner of its screen bounds, so a popup with
                // screen rect (40, 200, 400, 600) is drawn with its origin at (40, 200).
                Rect rect = ViewUtils.getScreenBounds(view);
                builder.addLayerAt(new Point(rect.left, rect.top), view);
            }
        }

        @Override
        public String getName() {
            return "Popup View";
        }

        @Override
        public Activity getActivity() {
            View view = viewRef.get();
            Activity activity = null;
            if (view != null) {
                Context context = view.getContext();
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
            }
            return activity;
        }

        @Override
        public boolean isFloating() {
            return true;
        }

        @Override
        public View getRootView() {
            View view = viewRef.get();
            // The root of the popup's own hierarchy, which need not be the wrapped view.
            return view == null ? null : view.getRootView();
        }

        /**
         * Checks if the popup {@link View} is the same.
         *
         * @param other
         * @return true if the underline {@link View} object is the same.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            // Compares against the class literal, so a subclass instance never compares equal.
            if (other == null || PopupViewElement.class != other.getClass()) return false;

            View otherView = ((PopupViewElement) other).viewRef.get();
            View myView = viewRef.get();
            if (myView != null) {
                return myView.equals(otherView);
            }
            return otherView == null;
        }

        /**
         * Returns the wrapped popup {@link View}.
         *
         * @return {@link View}
         */
        @Override
        public View getFocusedView() {
            return viewRef.get();
        }

        @Override
        public Object getReferent() {
            return viewRef.get();
        }


        /**
         * Validate the layer.
         *
         * @return return true if the layer is valid and thus should be captured.
         */
        @Override
        public boolean isValid() {
            // Popups are reported valid without any capturability check.
            return true;
        }

        @Override
        public int hashCode() {
            return viewHash;
        }

        @Override
        public String toString() {
            // ViewUtils.describe receives null once the view is collected.
            return PopupViewElement.class.getSimpleName() + ViewUtils.describe(viewRef.get());
        }
    }
}
