/*
 * Describes one piece of displayed text: colour, line count, pixel size, location, alignment and
 * the text itself, with an optional encrypted text and transformation set after creation. fromView
 * reads these values from a TextView, and alignmentOf maps the view's text alignment or gravity to
 * left, right or center. toJson writes the encrypted text in place of the plain text when one is
 * set. equals and hashCode cover every field, including the mutable ones.
 */
package com.soltefen.mobile.events.user;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.utils.JsonUtils;
import com.soltefen.mobile.utils.TrackedJsonObject;
import com.soltefen.mobile.screenmodel.json.JsonConvertible;

import org.json.JSONObject;

public class TextInfo implements JsonConvertible {

    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_LEFT = "left";

    public final Integer color;
    public final Integer numberOfLines;
    public final Integer size;
    public final Rect loc;
    public final String alignment;
    public final String text;
    /**
     * Set by the constructor and recomputed by setTransformation, which makes it true exactly when
     * a transformation is set.
     */
    public boolean isRender;
    public String encryptedText;
    public String transformation;

    /**
     * Every other field is null and isRender is false; getColor throws on such an instance because
     * color is null.
     */
    public TextInfo(String text) {
        this(text, null, null, null, null, null, false);
    }

    public TextInfo(String text, Integer color, Integer numberOfLines, Integer size, Rect loc, String alignment, boolean isRender) {
        this.color = color;
        this.numberOfLines = numberOfLines;
        this.size = size;
        this.loc = loc;
        this.alignment = alignment;
        this.text = text;
        this.isRender = isRender;
    }

    /**
     * Returns null for a null view. The text size is the pixel size rounded to the nearest int, so
     * 14.6 becomes 15; the text comes from the argument and is not read from the view.
     */
    public static TextInfo fromView(TextView view, String text, Rect location) {
        Integer color;
        Integer numberOfLines;
        Integer textSize;
        if (view != null) {
            color = view.getCurrentTextColor();
            numberOfLines = view.getLineCount();
            textSize = Math.round(view.getTextSize());//Pixel size, rounded
            return new TextInfo(text, color, numberOfLines, textSize, location, alignmentOf(view), false);
        }
        return null;
    }

    /**
     * Substitutes the string NULL for absent values in toString.
     */
    public static Object toLogValue(Object object) {
        if (object == null) return "NULL";
        return object;
    }

    /**
     * Below API 17, every view reports left.
     */
    public static String alignmentOf(TextView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (view.getTextAlignment()) {
                case View.TEXT_ALIGNMENT_CENTER:
                    return ALIGN_CENTER;

                //View.GRAVITY is the default, so the gravity flag decides
                case View.TEXT_ALIGNMENT_GRAVITY:
                    // Gravity is compared as a whole value, so combined flags such as TOP|RIGHT
                    // match no case and yield left.
                    switch (view.getGravity()) {
                        case Gravity.CENTER:
                        case Gravity.CENTER_HORIZONTAL:
                            return ALIGN_CENTER;
                        case Gravity.RIGHT:
                        case Gravity.END:
                            return ALIGN_RIGHT;
                        case Gravity.LEFT:
                        case Gravity.START:
                        default:
                            return ALIGN_LEFT;
                    }
                case View.TEXT_ALIGNMENT_VIEW_START:
                case View.TEXT_ALIGNMENT_TEXT_START:
                    return ALIGN_LEFT;
                case View.TEXT_ALIGNMENT_VIEW_END:
                case View.TEXT_ALIGNMENT_TEXT_END:
                    return ALIGN_RIGHT;
            }
        }
        // Reached below API 17 and for alignments the switch does not list, such as inherit.
        return ALIGN_LEFT;
    }

    @Override
    public JSONObject toJson() {
        TrackedJsonObject json = new TrackedJsonObject();

        JsonUtils.put(json, "color", JsonUtils.formatColor(color));
        JsonUtils.put(json, "numberOfLines", numberOfLines);
        JsonUtils.put(json, "size", size);
        // When encrypted text is set, it replaces the plain text, which is then not written.
        String textToSet = encryptedText != null ? encryptedText : text;
        JsonUtils.put(json, "text", textToSet);
        JsonUtils.put(json, "loc", JsonUtils.rectToJson(loc));
        JsonUtils.put((JSONObject) json, "alignment", (Object) alignment);
        JsonUtils.put((JSONObject) json, "transformation", (Object) transformation);
        JsonUtils.put(json, "isRender", Boolean.valueOf(isRender));
        return json;
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    /**
     * Returns this for chaining; a null transformation turns rendering off.
     */
    public TextInfo setTransformation(String transformation) {
        isRender = transformation != null;
        this.transformation = transformation;
        return this;
    }

    public String getAlignment() {
        return alignment;
    }

    /**
     * Unboxes color, so this throws NullPointerException when color is null.
     */
    public int getColor() {
        return color;
    }

    public Rect getLoc() {
        return loc;
    }

    public Integer getNumberOfLines() {
        return numberOfLines;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || TextInfo.class != object.getClass()) return false;

        TextInfo textInfo = (TextInfo) object;

        if (isRender != textInfo.isRender) return false;
        // text is dereferenced here and in hashCode, so both require non-null text.
        if (!text.equals(textInfo.text)) return false;
        if (encryptedText != null ? !encryptedText.equals(textInfo.encryptedText) : textInfo.encryptedText != null)
            return false;
        if (color != null ? !color.equals(textInfo.color) : textInfo.color != null) return false;
        if (numberOfLines != null ? !numberOfLines.equals(textInfo.numberOfLines) : textInfo.numberOfLines != null)
            return false;
        if (size != null ? !size.equals(textInfo.size) : textInfo.size != null) return false;
        if (loc != null ? !loc.equals(textInfo.loc) : textInfo.loc != null) return false;
        if (alignment != null ? !alignment.equals(textInfo.alignment) : textInfo.alignment != null)
            return false;
        return transformation != null ? transformation.equals(textInfo.transformation) : textInfo.transformation == null;
    }

    public Integer getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public String getTransformation() {
        return transformation;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so changing the encrypted text or transformation after
        // storing the object in a hash-based collection changes its hash.
        int result = text.hashCode();
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (isRender ? 1 : 0);
        return result;
    }

    public boolean isRender() {
        return isRender;
    }

    @Override
    public String toString() {
        // isRender is left out of this string.
        return "TextInfo{" +
                "text='" + text + '\'' +
                ", encryptedText='" + toLogValue(encryptedText) + '\'' +
                ", color=" + toLogValue(color) +
                ", numberOfLines=" + toLogValue(numberOfLines) +
                ", size=" + toLogValue(size) +
                ", loc=" + toLogValue(loc) +
                ", alignment='" + toLogValue(alignment) + '\'' +
                ", transformation='" + toLogValue(transformation) + '\'' +
                '}';
    }
}
