/*
 * Wraps a JSON object that describes one user interaction on a view, with a fluent builder that
 * fills it in. Top-level keys such as action, touch coordinates and the segment and first-tap
 * flags go straight into the event object. View attributes go into a nested control object, which
 * the builder creates lazily and attaches in build. ViewEvent's getters read that control object
 * back. A builder can start empty, share an existing event's JSON, or work on a deep copy made by
 * TrackedJsonObject.
 */
package com.soltefen.mobile.screenmodel;

import android.graphics.Point;

import com.soltefen.mobile.events.UserAction;
import com.soltefen.mobile.events.path.PointList;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.screenmodel.json.JsonConvertible;
import com.soltefen.mobile.utils.JsonUtils;
import com.soltefen.mobile.utils.TrackedJsonObject;

import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewEvent implements JsonConvertible {
    public static final String IS_SENSITIVE = "isSensitive";
    public static final String IS_SEGMENT = "isSegment";
    public static final String IS_FIRST_TAP = "isFirstTap";
    public static final String COORDINATE = "coordinate";
    public static final String TOUCH_START = "touchStart";
    public static final String TOUCH_END = "touchEnd";
    public static final String COORDINATES = "coordinates";
    public static final String VIEW_CONTENT = "viewContent";
    public static final String CONTROL = "control";
    public static final String DESCRIPTION = "description";
    public static final String ACC_LABEL = "accLabel";
    public static final String CLASS_NAME = "className";
    public static final String SESSION_AGGREGATION = "sessionAggregation";
    public static final String NATIVE_CLASS_NAME = "nativeClassName";
    public static final String INPUT = "input";
    public static final String PARENT = "parent";
    public static final String NATIVE_SCREEN = "nativeScreen";
    public static final String LOCATION = "location";
    public static final String BEACON_VALUE = "beaconValue";
    public static final String APPLICATION_PAGE = "applicationPage";
    public static final String COMPONENT_ID = "componentId";
    public static final String SELECTOR = "selector";
    public static final String VIEW_ID = "viewId";
    public static final String ACTION = "action";
    public static final String VISUAL_NAME = "visualName";
    public static final String SELECTED_IDX = "selectedIdx";
    /**
     * Shared by every event whose control object is missing or unreadable. ViewEvent only reads
     * from it, and a write would be seen by all such events.
     */
    public static final JSONObject EMPTY_JSON = new JSONObject();
    public JSONObject json_;

    public ViewEvent(JSONObject json) {
        json_ = json;
    }

    /**
     * Starts a fresh builder with the action set, and with parent written into control under both
     * parent and applicationPage.
     */
    public static ViewEvent.ViewEventBuilder builderForAction(UserAction action, String parent) {
        return builder().setAction(action).setParent(parent);
    }

    /**
     * The builder keeps the event's own JSON object rather than a copy, so every setter called on
     * it also changes the given ViewEvent.
     */
    public static ViewEvent.ViewEventBuilder copyBuilder(ViewEvent viewEvent) {
        return new ViewEvent.ViewEventBuilder(viewEvent.json_);
    }

    public static ViewEvent.ViewEventBuilder builder() {
        return new ViewEvent.ViewEventBuilder();
    }

    /**
     * Copies the event's JSON through TrackedJsonObject.deepCopy, passing the control key list.
     * The Raw setters write only when the resulting control object is a TrackedJsonObject.
     */
    public static ViewEvent.ViewEventBuilder deepCopyBuilder(ViewEvent viewEvent) throws JSONException {
        JSONObject json = viewEvent.json_;
        return new ViewEvent.ViewEventBuilder(TrackedJsonObject.deepCopy(json, ViewEvent.ViewEventBuilder.getControlKeys()));
    }

    /**
     * Any JSONException, including a missing control key, yields EMPTY_JSON, so the getters below
     * read from an empty object instead of throwing.
     */
    private JSONObject getControl() {
        try {
            return this.json_.getJSONObject(CONTROL);
        } catch (JSONException e) {
            return EMPTY_JSON;
        }
    }

    /**
     * Returns the backing object itself, so changes made by the caller show up in this event and
     * in any builder that shares it.
     */
    @Override
    public JSONObject toJson() {
        return this.json_;
    }

    public String getAccLabel() {
        return JsonUtils.getString(this.getControl(), ACC_LABEL);
    }

    public String getBeaconValue() {
        return JsonUtils.getString(this.getControl(), BEACON_VALUE);
    }

    public String getClassName() {
        return JsonUtils.getString(this.getControl(), CLASS_NAME);
    }

    public String getDescription() {
        return JsonUtils.getString(this.getControl(), DESCRIPTION);
    }

    public String getInput() {
        return JsonUtils.getString(this.getControl(), INPUT);
    }

    public String getNativeClassName() {
        return JsonUtils.getString(this.getControl(), NATIVE_CLASS_NAME);
    }

    public String getParent() {
        return JsonUtils.getString(this.getControl(), PARENT);
    }

    public String getVisualName() {
        return JsonUtils.getString(this.getControl(), VISUAL_NAME);
    }

    /**
     * Reads the top-level isSegment flag, not a key inside control.
     */
    public Boolean isSegment() {
        return JsonUtils.getBoolean(this.json_, IS_SEGMENT);
    }

    @Override
    public String toString() {
        return this.json_.toString();
    }

    public static class ViewEventBuilder {
        public static final Collection<String> CONTROL_KEYS = Collections.singletonList(CONTROL);
        public final JSONObject json_;
        /**
         * Lazily created control object. It is attached to json_ only in build, and only when
         * json_ has no control key yet.
         */
        public JSONObject controlObject;

        public ViewEventBuilder() {
            this(new JSONObject());
        }

        public ViewEventBuilder(JSONObject json) {
            this.json_ = json;
        }

        public static Collection getControlKeys() {
            return CONTROL_KEYS;
        }

        /**
         * Converts each point in list order via JsonUtils.pointToJson; an empty list gives an
         * empty array.
         */
        public static JSONArray pointsToJson(PointList path) {
            JSONArray points = new JSONArray();

            for(int i = 0; i < path.size(); ++i) {
                points.put(JsonUtils.pointToJson(path.get(i)));
            }

            return points;
        }

        /**
         * When json_ already holds a control object, it is read again on every call, so setters
         * write straight into the embedded object. Otherwise the same cached object is reused
         * across calls until build attaches it. If reading an existing control value fails, the
         * exception is dropped and the cached or a new object is used instead.
         */
        private JSONObject getControl() {
            if(this.json_.has(CONTROL)) {
                try {
                    this.controlObject = this.json_.getJSONObject(CONTROL);
                } catch (JSONException e) {
                }
            }

            if(this.controlObject == null) {
                this.controlObject = new JSONObject();
            }

            return this.controlObject;
        }

        // Only written when the control object is a tracked copy
        private ViewEvent.ViewEventBuilder setControlString(String key, String value) {
            JSONObject control = this.getControl();
            // A builder started from builder() or copyBuilder on untracked JSON gets a plain
            // JSONObject here, so Raw setters leave its control object unchanged.
            if(control instanceof TrackedJsonObject) {
                JsonUtils.putTracked((TrackedJsonObject)control, key, value);
            }

            return this;
        }

        public ViewEvent.ViewEventBuilder setSelectedIndex(int index) {
            JsonUtils.put(this.getControl(), SELECTED_IDX, Integer.valueOf(index));
            return this;
        }

        public ViewEvent.ViewEventBuilder setLocation(Point point) {
            // A null point and the NO_POINT sentinel, compared by identity, both leave location
            // unset.
            if(point != null && point != TouchEvent.NO_POINT) {
                JsonUtils.put(this.getControl(), LOCATION, JsonUtils.pointToJson(point));
            }

            return this;
        }

        /**
         * Works like setLocation, but the point is shifted by xOff and yOff through
         * JsonUtils.offsetPointToJson before it is stored.
         */
        public ViewEvent.ViewEventBuilder setLocationWithOffset(Point point, int xOff, int yOff) {
            if(point != null && point != TouchEvent.NO_POINT) {
                JsonUtils.put(this.getControl(), LOCATION, JsonUtils.offsetPointToJson(point, xOff, yOff));
            }

            return this;
        }

        public ViewEvent.ViewEventBuilder setAction(UserAction value) {
            JsonUtils.put(this.json_, ACTION, value != null?value.toString():null);
            return this;
        }

        /**
         * A starting point takes priority over the cursor path. A non-null starting point yields a
         * one-element coordinates array, and the path is used only when the starting point is
         * null. NO_POINT, or a null path with no starting point, returns without writing touchEnd.
         */
        public ViewEvent.ViewEventBuilder setTouchEnd(TouchEvent touchEvent) {
            PointList cursorPath = touchEvent.getCursorPath();
            Point startingPoint = touchEvent.getStartingPoint();
            JSONObject touchEndJSON = new JSONObject();
            if(startingPoint != null) {
                if(startingPoint == TouchEvent.NO_POINT) {
                    return this;
                }

                JSONArray coordinates = new JSONArray();
                coordinates.put(JsonUtils.pointToJson(startingPoint));
                JsonUtils.put(touchEndJSON, COORDINATES, coordinates);
            } else {
                if(cursorPath == null) {
                    return this;
                }

                JsonUtils.put(touchEndJSON, COORDINATES, pointsToJson(cursorPath));
            }

            JsonUtils.put(this.json_, TOUCH_END, touchEndJSON);
            return this;
        }

        /**
         * Embeds a snapshot taken now, because toJson builds new objects; later recordView calls
         * do not change the stored value.
         */
        public ViewEvent.ViewEventBuilder setSessionAggregation(ScreenDepthTracker sessionAggregation) {
            if(sessionAggregation != null) {
                JsonUtils.put(this.getControl(), SESSION_AGGREGATION, sessionAggregation.toJson());
            }

            return this;
        }

        public ViewEvent.ViewEventBuilder setAccLabel(String value) {
            JsonUtils.put(this.getControl(), ACC_LABEL, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setViewContent(Collection<String> value) {
            if(value != null) {
                // The JSONArray holds the strings in the collection's iteration order.
                JsonUtils.put(this.json_, VIEW_CONTENT, new JSONArray(value));
            }

            return this;
        }

        /**
         * Only true is written; false leaves any earlier isFirstTap in place. setSegment, by
         * contrast, writes either value.
         */
        public ViewEvent.ViewEventBuilder setFirstTap(boolean value) {
            if(value) {
                JsonUtils.put(this.json_, IS_FIRST_TAP, Boolean.TRUE);
            }

            return this;
        }

        /**
         * Mirrors setTouchEnd, but reads getTouches instead of the cursor path and also sets the
         * top-level coordinate. That coordinate is the starting point itself, or
         * touches.getCoordinate() when there is no starting point. Example: a null starting point
         * and three touches give touchStart.coordinates with three entries plus one coordinate.
         */
        public ViewEvent.ViewEventBuilder setTouchStart(TouchEvent touchEvent) {
            Point starting = touchEvent.getStartingPoint();
            Point coordinate = starting;
            JSONArray coordinates;
            if(starting != null) {
                if(starting == TouchEvent.NO_POINT) {
                    return this;
                }

                coordinates = new JSONArray();
                coordinates.put(JsonUtils.pointToJson(starting));
            } else {
                PointList touches = touchEvent.getTouches();
                if(touches == null) {
                    return this;
                }

                coordinates = pointsToJson(touches);
                coordinate = touches.getCoordinate();
            }

            JsonUtils.put(this.json_, COORDINATE, JsonUtils.pointToJson(coordinate));
            JSONObject touchStartJSON = new JSONObject();
            JsonUtils.put(touchStartJSON, COORDINATES, coordinates);
            JsonUtils.put(this.json_, TOUCH_START, touchStartJSON);
            return this;
        }

        public ViewEvent.ViewEventBuilder setNativeScreen(String value) {
            JsonUtils.put(this.getControl(), NATIVE_SCREEN, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setSegment(boolean value) {
            JsonUtils.put(this.json_, IS_SEGMENT, Boolean.valueOf(value));
            return this;
        }

        /**
         * If json_ already had control, setters wrote into it directly and nothing more is needed.
         * If no control setter was ever called, controlObject is null and the event has no control
         * key.
         */
        public ViewEvent build() {
            if(!this.json_.has(CONTROL) && this.controlObject != null) {
                JsonUtils.put(this.json_, CONTROL, this.controlObject);
            }

            return new ViewEvent(this.json_);
        }

        public ViewEvent.ViewEventBuilder setBeaconValue(String value) {
            JsonUtils.put(this.getControl(), BEACON_VALUE, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setSensitive(boolean value) {
            JsonUtils.put(this.getControl(), IS_SENSITIVE, Boolean.valueOf(value));
            return this;
        }

        public ViewEvent.ViewEventBuilder setClassName(String value) {
            JsonUtils.put(this.getControl(), CLASS_NAME, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setDescription(String value) {
            JsonUtils.put(this.getControl(), DESCRIPTION, value);
            return this;
        }

        /**
         * Unlike setDescription, this goes only through setControlString, so it writes only when
         * control is a TrackedJsonObject; setInputRaw and setVisualNameRaw work the same way.
         */
        public ViewEvent.ViewEventBuilder setDescriptionRaw(String value) {
            return this.setControlString(DESCRIPTION, value);
        }

        public ViewEvent.ViewEventBuilder setInput(String value) {
            JsonUtils.put(this.getControl(), INPUT, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setInputRaw(String value) {
            return this.setControlString(INPUT, value);
        }

        public ViewEvent.ViewEventBuilder setNativeClassName(String value) {
            JsonUtils.put(this.getControl(), NATIVE_CLASS_NAME, value);
            return this;
        }

        /**
         * The same value is stored under both parent and applicationPage, and getParent reads the
         * first.
         */
        public ViewEvent.ViewEventBuilder setParent(String value) {
            JsonUtils.put(this.getControl(), PARENT, value);
            JsonUtils.put(this.getControl(), APPLICATION_PAGE, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setSelector(String value) {
            JsonUtils.put(this.getControl(), SELECTOR, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setViewId(String value) {
            JsonUtils.put(this.getControl(), VIEW_ID, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setComponentId(String value) {
            JsonUtils.put(this.getControl(), COMPONENT_ID, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setVisualName(String value) {
            JsonUtils.put(this.getControl(), VISUAL_NAME, value);
            return this;
        }

        public ViewEvent.ViewEventBuilder setVisualNameRaw(String value) {
            return this.setControlString(VISUAL_NAME, value);
        }
    }
}
