/*
 * Builds a ColorStateList from selector XML. createFromXml moves the parser to the first start tag
 * and hands off to parseSelector. parseSelector walks the direct item children of the selector.
 * For each item it resolves a base color, applies an alpha multiplier, and turns the remaining
 * boolean attributes into a state spec. Colors and specs are gathered in parallel arrays that grow
 * together and are copied to exact length at the end. A color attribute that points to another
 * selector resource is inflated recursively through createFromXml, and only its default color is
 * used.
 */
package app.colorstate;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import in.pribelix.mdm.R;

import java.io.IOException;
import java.lang.reflect.Array;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inflates a ColorStateList from a selector XML resource, applying each item's alpha modifier.
 */
public final class ColorStateListInflater {

    /**
     * Holds one TypedValue per thread so each item with a resource reference reuses it instead of
     * allocating a new one; this relies on the value being read before the next item overwrites
     * it.
     */
    private static final ThreadLocal typedValueCache = new ThreadLocal();

    /**
     * The parser must be positioned on a start tag. Any tag other than selector is rejected with
     * its position in the message.
     */
    public static ColorStateList parseSelector(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        if (!name.equals("selector")) {
            StringBuilder message = new StringBuilder();
            message.append(parser.getPositionDescription());
            message.append(": invalid color state list tag ");
            message.append(name);
            throw new XmlPullParserException(message.toString());
        } else {
            // Item tags must sit exactly one level below the selector. An end tag above that depth
            // marks the end of the selector.
            int innerDepth = parser.getDepth() + 1;
            int count = 0;
            int[] colors = new int[20];
            int[][] stateSpecs = new int[20][];

            while (true) {
                int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                int depth = parser.getDepth();
                if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                    break;
                }

                // The depth test skips item tags nested deeper than the selector's direct
                // children, and all other tags are ignored.
                if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                    int[] itemAttrs = R.styleable.ColorStateListItem;
                    TypedArray array;
                    if (theme == null) {
                        array = resources.obtainAttributes(attrs, itemAttrs);
                    } else {
                        array = theme.obtainStyledAttributes(attrs, itemAttrs, 0, 0);
                    }

                    // Returns -1 when attribute 0 is not a resource reference, such as a literal
                    // color, so that case falls through to getColor.
                    int resourceId = array.getResourceId(0, -1);
                    int baseColor;
                    boolean isColorInt = false;
                    if (resourceId != -1) {
                        TypedValue value = (TypedValue) typedValueCache.get();
                        if (value == null) {
                            value = new TypedValue();
                            typedValueCache.set(value);
                        }

                        resources.getValue(resourceId, value, true);
                        // Types 28..31 are plain color ints; anything else may be a nested color state list
                        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                            isColorInt = true;
                        }

                        if (!isColorInt) {
                            try {
                                // The nested selector is inflated with the same theme, and its
                                // default color becomes this item's base. If parsing fails, the
                                // code falls back to the plain color read, which defaults to
                                // magenta.
                                ColorStateList nested = createFromXml(resources, resources.getXml(resourceId), theme);
                                baseColor = nested.getDefaultColor();
                            } catch (Exception e) {
                                baseColor = array.getColor(0, Color.MAGENTA);
                            }
                        } else {
                            baseColor = array.getColor(0, Color.MAGENTA);
                        }
                    } else {
                        baseColor = array.getColor(0, Color.MAGENTA);
                    }

                    float defaultAlpha = 1.0F;
                    float alphaMod = defaultAlpha;
                    // Styleable index 1 wins over index 2. If neither is present, the multiplier
                    // stays 1.0 and the alpha is unchanged.
                    if (array.hasValue(1)) {
                        alphaMod = array.getFloat(1, 1.0F);
                    } else {
                        alphaMod = defaultAlpha;
                        if (array.hasValue(2)) {
                            alphaMod = array.getFloat(2, 1.0F);
                        }
                    }

                    // The TypedArray is recycled here, after all reads from it and before the
                    // attribute loop, which reads only from attrs.
                    array.recycle();
                    int attributeCount = attrs.getAttributeCount();
                    int[] stateSpec = new int[attributeCount];
                    int specLength = 0;
                    int index = 0;

                    while (true) {
                        if (index >= attributeCount) {
                            stateSpec = StateSet.trimStateSet(stateSpec, specLength);
                            // Keeps the RGB bits and replaces alpha with the scaled alpha. For
                            // example, 0x80FF0000 has alpha 128; with a multiplier of 0.5 this
                            // gives round(64.0)=64, so the result is 0x40FF0000.
                            int color = baseColor & 16777215 | Math.round((float) Color.alpha(baseColor) * alphaMod) << 24;
                            int newCount = count + 1;
                            // Both arrays start at 20 entries. When the 21st item arrives (count
                            // 20), each grows to count*2=40 and the existing entries are copied
                            // over.
                            if (newCount > colors.length) {
                                int[] grownColors = new int[count <= 4 ? 8 : count * 2];
                                System.arraycopy(colors, 0, grownColors, 0, count);
                                colors = grownColors;
                            }

                            colors[count] = color;
                            if (newCount > stateSpecs.length) {
                                int newSize = count > 4 ? count * 2 : 8;
                                int[][] grownSpecs = (int[][]) Array.newInstance(stateSpecs.getClass().getComponentType(), newSize);
                                System.arraycopy(stateSpecs, 0, grownSpecs, 0, count);
                                stateSpecs = grownSpecs;
                            }

                            stateSpecs[count] = stateSpec;
                            count = newCount;
                            break;
                        }

                        int attributeName = attrs.getAttributeNameResource(index);
                        // Skip android:color, android:alpha and the app alpha attribute; the rest are states
                        if (attributeName != android.R.attr.color && attributeName != android.R.attr.alpha && attributeName != R.attr.alpha) {
                            // A true state is stored as the positive attribute id and a false one
                            // as its negation. So a state written as false becomes -id, which the
                            // list matches as "state not set".
                            int nextLength = specLength + 1;
                            if (!attrs.getAttributeBooleanValue(index, false)) {
                                attributeName = -attributeName;
                            }

                            stateSpec[specLength] = attributeName;
                            specLength = nextLength;
                        }

                        ++index;
                    }
                }
            }

            // Trims both arrays to count entries, because the ColorStateList constructor takes the
            // arrays as they are. With no items, the list is built from empty arrays.
            int[] resultColors = new int[count];
            int[][] resultSpecs = new int[count][];
            System.arraycopy(colors, 0, resultColors, 0, count);
            System.arraycopy(stateSpecs, 0, resultSpecs, 0, count);
            return new ColorStateList(resultSpecs, resultColors);
        }
    }

    /**
     * Skips text and other events until the first start tag. If the document ends first, it throws
     * "No start tag found". The AttributeSet is a view over the same parser, so it reflects
     * whichever tag the parser is on.
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

        if (type == XmlPullParser.START_TAG) {
            return parseSelector(resources, parser, attrs, theme);
        } else {
            throw new XmlPullParserException("No start tag found");
        }
    }
}
