/*
 * Aggregates, per screen, the deepest position at which each named view was seen and how often it
 * was seen, and turns the whole map into JSON. recordView works out a view name, finds or creates
 * the ScreenDepth for the screen and the ViewDepth for that name, then passes the position to
 * ViewDepth.recordOccurrence. recordOccurrence uses DepthComparator to keep only the deeper
 * position. toJson walks screens, then views, to build nested arrays, and clear drops every
 * recorded screen.
 */
package com.soltefen.mobile.screenmodel;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screenmodel.json.JsonConvertible;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenDepthTracker implements JsonConvertible {

    public static final Logger LOG = LogFactory.getLogger(ScreenDepthTracker.class);
    public static final DepthComparator DEPTH_COMPARATOR = new DepthComparator();

    /**
     * Keyed by screen name; recordView adds an entry the first time it sees a screen.
     */
    public final Map<String, ScreenDepth> screens;

    public ScreenDepthTracker() {
        screens = new HashMap<String, ScreenDepth>();
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static DepthComparator getComparator() {
        return DEPTH_COMPARATOR;
    }

    /**
     * On a JSONException the object keeps whatever was put before the failure, so a caller can get
     * an object with no screens key. The result is logged at debug level on each call.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonScreens = new JSONArray();
            for (ScreenDepth depth : screens.values()) {
                jsonScreens.put(depth.toJson());
            }

            json.put("screens", jsonScreens);

        } catch (JSONException e) {
            LOG.log('e', "failed parse screens depths to json", e);
        }

        LOG.log('d', "screenDepth %s ",json);
        return json;
    }

    /**
     * A null position makes the whole call a no-op, so no screen entry is created either. The name
     * prefers non-empty TextView text, then the content description. Two views showing the same
     * text on one screen therefore share one ViewDepth and their counts merge.
     */
    public void recordView(View view, ViewPosition positionInfo, String screenName) {

        if (positionInfo == null) {
            return;
        }

        String viewName = null;
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            viewName = ((TextView) view).getText().toString();
        }

        if (TextUtils.isEmpty(viewName)) {
            CharSequence contentDescription = view.getContentDescription();
            if (!TextUtils.isEmpty(contentDescription)) {
                viewName = contentDescription.toString();
            }
        }

        // Fall back to an identity-based name when the view has neither text nor a description
        if (TextUtils.isEmpty(viewName)) {
            // For example, a view whose hashCode is 4711 on screen Home becomes 4711_Home; hash
            // codes are not unique, so two unnamed views can end up with the same name.
            viewName = String.format("%d_%s", view.hashCode(), screenName);
        }
        if (!screens.containsKey(screenName)) {
            screens.put(screenName, new ScreenDepth(screenName));
        }
        ScreenDepth screenDepth = screens.get(screenName);
        LOG.log('d', "appendView %s.%s.%s ",viewName,positionInfo,screenName);
        screenDepth.getOrCreateView(viewName).recordOccurrence(positionInfo);
    }


    // Orders positions by vertical depth first, then by horizontal depth
    public static class DepthComparator implements Comparator<ViewPosition> {

        /**
         * A positive result means position1 is deeper: 2 for a larger depthY, 1 for an equal
         * depthY and larger depthX, 0 when both match, and -1 otherwise. Example: (x 9, y 4)
         * against (x 3, y 5) gives -1, because y is checked before x.
         */
        @Override
        public int compare(ViewPosition position1, ViewPosition position2) {
            if (position1.getDepthY() > position2.getDepthY()) {
                return 2;
            }

            if (position1.getDepthY() == position2.getDepthY()) {
                if (position1.getDepthX() > position2.getDepthX()) {
                    return 1;
                }
                if (position1.getDepthX() == position2.getDepthX()) {
                    return 0;
                }
            }

            return -1;
        }
    }

    public static class ScreenDepth implements JsonConvertible {
        public final Map<String, ViewDepth> views;
        public final String name;

        public ScreenDepth(String name) {
            this.name = name;
            views = new HashMap<String, ViewDepth>();
        }

        /**
         * Returns the same ViewDepth for a repeated id, so occurrence counts build up per id
         * within the screen.
         */
        public ViewDepth getOrCreateView(String id) {
            if (!views.containsKey(id)) {
                views.put(id, new ViewDepth(id));
            }
            return views.get(id);
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", name);

                JSONArray jsonViews = new JSONArray();
                for (ViewDepth viewDepth : views.values()) {
                    jsonViews.put(viewDepth.toJson());
                }

                json.put("views", jsonViews);
            } catch (JSONException e) {
                getLogger().log('e', "failed parse to json", e);
            }

            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || ScreenDepth.class != o.getClass()) return false;

            ScreenDepth other = (ScreenDepth) o;

            return TextUtils.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            // Every null or empty name hashes alike, as equals treats two of them as equal.
            return TextUtils.isEmpty(name) ? 0 : name.hashCode();
        }
    }

    public static class ViewDepth implements JsonConvertible {

        public final String viewName;

        /**
         * Null until the first recordOccurrence call.
         */
        public ViewPosition position;
        public int occurrences;
        public final boolean enabled = false;

        public ViewDepth(String viewName) {
            this.viewName = viewName;
            this.occurrences = 0;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", viewName);
                json.put("depthX", position.getDepthX());
                json.put("depthY", position.getDepthY());
                json.put("occurrence", occurrences);
            } catch (JSONException e) {
                getLogger().log('e', "failed parse to json", e);
            }
            return json;
        }

        // Keeps the deepest position seen so far and counts every occurrence
        public void recordOccurrence(ViewPosition newPosition) {
            // The stored position is replaced only when the new one is strictly deeper; an equal
            // position (compare returns 0) keeps the first one. Example: stored (3,5) and new
            // (1,6) gives 2, so (1,6) is kept. A later (7,6) gives 1 and replaces it again.
            if (position == null || getComparator().compare(newPosition, position) > 0) {
                position = newPosition;
            }

            ++occurrences;
        }
    }

    public void clear() {
        screens.clear();
    }
}
