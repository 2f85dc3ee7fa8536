/*
 * Visitor for a view-tree walk that gathers ViewArea entries (selector, label and on-screen
 * bounds) for visible views that are clickable or lie under the last DatePicker or TimePicker
 * seen. Views whose visibility flags ask to omit analytics are not collected, but their children
 * are still visited, while a view that is not VISIBLE cuts off its whole subtree. Collected items
 * and picker state build up across visits, and nothing here resets them.
 */
package com.soltefen.mobile.struggle;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.events.processing.ViewArea;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.traversal.TreeWalker;
import com.soltefen.mobile.view.traversal.ViewVisitor;
import com.soltefen.mobile.view.traversal.VisitResult;
import com.soltefen.mobile.viewtree.NodeContext;
import com.soltefen.mobile.visibility.VisibilityMatch;
import com.soltefen.mobile.visibility.VisibilityResolver;

import java.util.ArrayList;
import java.util.Collection;

public class ViewCollector implements ViewVisitor {

    /**
     * Placeholder picker selector; pickerSeen keeps it from being used for matching before a real
     * picker is found.
     */
    public static final String DEFAULT_SELECTOR = "selectorNotSet";
    public final TreeWalker treeWalker;
    public Collection<ViewArea> collectedItems;
    public Rect screenBounds;
    public boolean pickerSeen = false;
    public String lastPickerSelector = DEFAULT_SELECTOR;
    public VisibilityResolver visibilityResolver;
    public final ProcessorContext parent;

    public ViewCollector(VisibilityResolver visibilityResolver, DisplayMetrics screen, ProcessorContext parent) {
        collectedItems = new ArrayList<>();
        // The screen rect spans the display's pixel size from the origin and is used to clip
        // collected bounds.
        screenBounds = new Rect(0,0,screen.widthPixels, screen.heightPixels);
        this.visibilityResolver = visibilityResolver;
        this.parent = parent;
        treeWalker = TreeWalker.Builder.create().withDefaults().build();
    }

    private boolean isPicker(View view){
        return (view instanceof DatePicker || view instanceof TimePicker);
    }

    @Override
    public VisitResult visit(String selector, String label, View view, NodeContext node) {
        // visibility check.
        boolean isVisible = view.getVisibility() == View.VISIBLE;
        // INVISIBLE and GONE views return IgnoreChildren, so none of their descendants are
        // visited.
        if (!isVisible) return VisitResult.IgnoreChildren;
        // only visible views are of interest.
        Pair<String, VisibilityFlags> viewMatch = visibilityResolver.resolve(view, selector);
        // A view is handled when the resolver gives no valid match, or gives a match whose flags
        // do not ask to omit analytics; omitted views still return Continue.
        if (!VisibilityMatch.isValid(viewMatch) || !viewMatch.second.isOmitAnalytics()) {
            // collect clickable views and views under the last seen picker
            if ((pickerSeen && selector.contains(lastPickerSelector)) || ViewUtils.isClickable(view)) {
                Rect bounds = ViewUtils.getBounds(view);
                // Rect.intersect replaces bounds with the overlap when it returns true, so stored
                // bounds are clipped. For example, a view at (-50,100)-(200,300) is stored as
                // (0,100)-(200,300).
                boolean boundsIntersectScreenBounds = bounds.intersect(screenBounds);
                // keep only views that are on screen
                if (boundsIntersectScreenBounds) {
                    collectedItems.add(new ViewArea(selector, label, bounds));
                }

            }
            // remember the picker's selector so that the views under it are collected
            if (isPicker(view)) {
                // Only the latest picker's selector is remembered, and pickerSeen stays true for
                // the rest of the walk.
                pickerSeen = true;
                lastPickerSelector = selector;
            }

        }
        return VisitResult.Continue;
    }

    @Override
    public ProcessorContext getParent(){
        return parent;
    }

    @Override
    public TreeWalker getWalker() {
        return treeWalker;
    }

    /**
     * Returns the live list that visit keeps adding to.
     */
    public Collection<ViewArea> getCollected(){
        return collectedItems;
    }
}
