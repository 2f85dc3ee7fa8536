/*
 * Tracks the app's on-screen windows as a stack of view elements with the most recent on top,
 * along with the current page names and the foreground state. Elements are pushed as windows
 * appear and are removed by pop, by hash, or when their view is gone. getStackElements turns the
 * top of the stack into the ordered layers of a capture. Page callbacks update the page names,
 * enterBackground and isActivityChanged switch the background state and notify
 * BackgroundListeners, and one instance is shared through getInstance until reset.
 */
package com.soltefen.mobile.screen;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.events.PageEvent;
import com.soltefen.mobile.lifecycle.AppLifecycle;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.elements.ViewElement;
import com.soltefen.mobile.utils.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewStack implements ScreenTyped, AppLifecycle.PageListener, AppLifecycle.StateListener {

    /**
     * Singleton, created lazily under the class lock and cleared by reset.
     */
    public static ViewStack instance;
    public static final Logger logger = LogFactory.getLogger(ViewStack.class);
    /**
     * Copy-on-write, so listeners can be added while a notification is iterating over them.
     */
    public final List<AppLifecycle.BackgroundListener> backgroundListeners = new CopyOnWriteArrayList<>();
    /**
     * The deque's head is the top element, and it is seen first by every iteration.
     */
    public final Deque<ViewElement> viewStack = new ArrayDeque<>();
    public final ViewElement nullElement = new ViewElementFactory.NullViewElement();
    /**
     * Synchronized list whose first entry is reported as the current page name.
     */
    public final List<String> pageNames = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Changed through setPendingFlag, and cleared on each screen event and on onStopped.
     */
    public final AtomicBoolean pendingFlag = new AtomicBoolean(false);

    public final AtomicBoolean listenerFlag = new AtomicBoolean(false);

    public volatile boolean appInBackground;

    public volatile boolean activityAdded;

    /**
     * Drops all state of the shared instance and forgets it, so the next getInstance builds a
     * fresh one. listenerFlag is cleared on the old instance as well.
     */
    public static synchronized void reset() {
        if (instance == null) {
            return;
        }
        instance.viewStack.clear();
        instance.backgroundListeners.clear();
        instance.pageNames.clear();
        instance.setListenerFlag(false);
        instance = null;
    }

    /**
     * Duplicates are found by equals, which compares the wrapped window or view.
     */
    private boolean isNewElement(ViewElement element) {
        for (ViewElement representation : viewStack) {
            if (representation.equals(element)) {
                return false;
            }
        }
        return true;
    }

    private String resolveName(Class<?> clazz, PageEvent annotation) {
        String name = annotation.getPageName();
        if (TextUtils.isEmpty(name)) {
            name = clazz.getSimpleName();
        }
        return name;
    }

    public static synchronized ViewStack getInstance() {
        if (instance == null) {
            instance = new ViewStack();
        }
        return instance;
    }

    private void notifyOnBackground() {
        for (AppLifecycle.BackgroundListener listener : backgroundListeners) {
            listener.onBackground(this);
        }
    }

    private void notifyOnForeground() {
        for (AppLifecycle.BackgroundListener listener : backgroundListeners) {
            listener.onForeground(this);
        }
    }

    /**
     * Reads and clears the background flag in one locked step, so only one caller sees the return
     * to the foreground.
     */
    private synchronized boolean consumeBackgroundFlag() {
        boolean isInBackground = appInBackground;
        appInBackground = false;
        return isInBackground;
    }

    @Override
    public ScreenType getType() {
        // While in the background, Background is reported whatever the stack holds; an empty stack
        // gives Unknown through the null element.
        if (appInBackground) {
            return ScreenType.Background;
        }
        return getTopElement().getType();
    }

    /**
     * Removes only the first matching element from the top. Because hashes are fixed when elements
     * are created, a collected element can still be matched.
     */
    public synchronized void removeElementByHash(int elementHashCodeToRemove) {

        Iterator<ViewElement> elementIterator = viewStack.iterator();
        while (elementIterator.hasNext()) {
            ViewElement element = elementIterator.next();
            if (element.hashCode() == elementHashCodeToRemove) {
                elementIterator.remove();
                logger.log('d', "Removed view element from stack: %s", element);
                break;
            }
        }
    }

    @Override
    public void onEvent(ScreenEvent event) {
        pendingFlag.set(false);
    }


    public synchronized void pushElement(ViewElement element) {

        // Elements whose view is already gone are not stored.
        if (element == null || element.getRootView() == null) {
            return;
        }
        if (isNewElement(element)) {
            viewStack.push(element);
            logger.log('d', "Added new element to the view stack: %s", element);
        }
        // The type is read from the top after the push, so a duplicate push still sets
        // activityAdded when the top is a dialog or activity. In the background the type is
        // Background and the flag is left unchanged.
        ScreenType type = getType();
        if (type.equals(ScreenType.Dialog) || type.equals(ScreenType.Activity)) {
            activityAdded = true;
        }

    }

    public void addBackgroundListener(AppLifecycle.BackgroundListener listener) {
        if (listener != null) {
            logger.log('i', "New OnAppBackground listener %s added", listener);
            backgroundListeners.add(listener);
        }
    }

    @Override
    public void onPageStarted(Class<?> clazz) {
    }

    @Override
    public void onPageShown(Class<?> clazz, PageEvent annotation) {
        // Only the most recently shown page is kept.
        pageNames.clear();
        pageNames.add(resolveName(clazz, annotation));
    }

    public synchronized void setViewStack(Collection<ViewElement> elements) {
        viewStack.clear();
        viewStack.addAll(elements);
        logger.log('d', "Setting new view stack: %s", elements);
    }

    /**
     * The first call after enterBackground clears the flag and notifies onForeground, even when
     * activity is null. For a non-null activity, page names are cleared and true means the
     * activity differs from the topmost one on the stack.
     */
    public boolean isActivityChanged(Activity activity) {
        if (consumeBackgroundFlag()) {
            notifyOnForeground();
        }
        if (activity == null) {
            return false;
        }
        pageNames.clear();
        return !activity.equals(getTopActivity());
    }


    /**
     * Compare-and-set that returns true only if the flag changed; for example, with the flag
     * false, setListenerFlag(true) returns true and a second identical call returns false.
     */
    public boolean setListenerFlag(boolean flag) {
        return listenerFlag.compareAndSet(!flag, flag);
    }

    @Override
    public void onPageStopped(Class<?> clazz) {

    }

    @Override
    public void onPageHidden(Class<?> clazz, PageEvent annotation) {
        // Removes the page by the same resolved name that was used when it was shown.
        pageNames.remove(resolveName(clazz, annotation));
    }

    /**
     * Same changed-or-not result as setListenerFlag.
     */
    public boolean setPendingFlag(boolean flag) {
        return pendingFlag.compareAndSet(!flag, flag);
    }

    @Override
    public void onStarted() {

    }

    /**
     * Names are listed in getStackElements order, from bottom to top, and that call also prunes
     * dead elements.
     */
    public String describeStack() {
        Collection<ViewElement> stackElements = getStackElements();
        StringBuilder output = new StringBuilder(100);
        output.append("[");
        for (ViewElement next : stackElements) {
            output.append(" ").append(next.getName()).append(" ,");
        }
        output.append(" ]");
        return output.toString();
    }

    public synchronized Activity getTopActivity() {
        // Walks from the top and returns the activity of the first element that has one, so a
        // dialog or popup on top yields the activity it belongs to.
        for (ViewElement next : viewStack) {
            if (next.getActivity() != null) {
                return next.getActivity();
            }
        }
        return null;
    }

    public synchronized String getTopActivityName() {
        Activity activity = getTopActivity();
        return activity != null ? activity.getClass().getSimpleName() : null;
    }

    public synchronized View getTopView() {
        Activity activity = getTopActivity();
        return activity != null ? ViewUtils.getWindowView(activity.getWindow()) : null;
    }

    @Override
    public void onStopped() {
        pendingFlag.set(false);
    }

    public synchronized ViewElement getTopElement() {
        ViewElement ret = viewStack.peek();
        return ret == null ? nullElement : ret;
    }

    public String getCurrentPageName() {
        // Null when no page is currently shown.
        return pageNames.isEmpty() ? null : pageNames.get(0);
    }

    public List<String> getPageNames() {
        return pageNames;
    }

    /**
     * Returns whether pushElement set activityAdded since the last call, and clears the flag.
     */
    public synchronized boolean consumeActivityAdded() {
        boolean wasActivityAdded = activityAdded;
        activityAdded = false;
        return wasActivityAdded;
    }

    /**
     * Collects the elements from the top of the stack down to the first non-floating one,
     * dropping elements whose view is gone.
     */
    public synchronized Collection<ViewElement> getStackElements() {
        Deque<ViewElement> stackElements = new ArrayDeque<>();

        Iterator<ViewElement> elementIterator = viewStack.iterator();
        while (elementIterator.hasNext()) {
            ViewElement viewElement = elementIterator.next();
            // Dead elements are also removed from the real stack as a side effect.
            if (viewElement.getRootView() == null) {
                elementIterator.remove();
                continue;
            }
            // Pushing onto the head reverses the order, so the result runs from the non-floating
            // base up to the top; for example, a stack of popup, dialog, activity and older gives
            // activity, dialog, popup.
            stackElements.push(viewElement);
            // The first non-floating element is included and ends the walk.
            if (!viewElement.isFloating()) {
                break;
            }
        }
        return stackElements;
    }

    public boolean isInBackground() {
        return appInBackground;
    }

    public boolean isPendingFlag() {
        return pendingFlag.get();
    }

    public boolean isListenerFlag() {
        return listenerFlag.get();
    }

    public boolean hasElements() {
        return !viewStack.isEmpty();
    }

    public synchronized void popElement() {
        if (!viewStack.isEmpty()) {
            ViewElement element = viewStack.pop();
            logger.log('d', "Removed view element from stack: %s", element);
        }
    }

    public void enterBackground() {
        synchronized (this) {
            appInBackground = true;
        }
        // The flag is set under the lock, but listeners are notified after the lock is released.
        notifyOnBackground();
    }
}
