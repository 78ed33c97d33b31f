/*
 * Reads one custom attribute from XML into a typed value, then applies stored attributes to a view
 * by calling a setter found through reflection. parseAttributes builds a ViewAttribute keyed by
 * setter name. setValue stores the value in the field for its type code, and applyToView looks up
 * a setter whose parameter matches that code and invokes it. Type codes run from 1 to 8, and both
 * switches test type - 1, so case n handles type n + 1.
 */
package view.attributes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

import uk.nimbl.hackneyvs.R;

public final class ViewAttribute {

    /**
     * Type code set by parseAttributes: 1 int, 2 float, 3 color, 4 color drawable, 5 string, 6
     * boolean, 7 dimension (stored as float), 8 reference (stored as int).
     */
    public int type;
    public String name;
    public int intValue;
    public float floatValue;
    public int colorValue;
    public String stringValue;
    public boolean boolValue;
    /**
     * True when the name came from methodName and is called as written; false means "set" is
     * prefixed to it.
     */
    public boolean useRawName;

    public ViewAttribute(String name, int type, Object value, boolean useRawName) {
        this.name = name;
        this.type = type;
        this.useRawName = useRawName;
        setValue(value);
    }

    /**
     * Copies the name and type but takes a new value; the copy always uses set-prefixed lookup.
     */
    public ViewAttribute(ViewAttribute other, Object value) {
        useRawName = false;
        name = other.name;
        type = other.type;
        setValue(value);
    }

    public static void applyToView(View view, HashMap<String, ViewAttribute> map) {
        Class viewClass = view.getClass();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            ViewAttribute viewAttribute = map.get(key);
            // For example, key "Alpha" with useRawName false calls setAlpha, while a raw key
            // "setFoo" calls exactly setFoo.
            String methodName = (viewAttribute.useRawName) ? key : "set" + key;
            try {
                // The setter's parameter comes from the type: ints and references take int, floats
                // and dimensions take float, colors take int, color drawables take a Drawable,
                // strings take a CharSequence and booleans take a boolean. An unknown type does
                // nothing.
                switch (viewAttribute.type - 1) {
                    case 0:
                    case 7:
                        Method intSetter = viewClass.getMethod(methodName, Integer.TYPE);
                        intSetter.invoke(view, viewAttribute.intValue);
                        break;
                    case 1:
                    case 6:
                        Method floatSetter = viewClass.getMethod(methodName, Float.TYPE);
                        floatSetter.invoke(view, viewAttribute.floatValue);
                        break;
                    case 2:
                        Method colorSetter = viewClass.getMethod(methodName, Integer.TYPE);
                        colorSetter.invoke(view, viewAttribute.colorValue);
                        break;
                    case 3:
                        Method drawableSetter = viewClass.getMethod(methodName, Drawable.class);
                        // The stored color is wrapped in a new ColorDrawable so that a setter
                        // taking a Drawable can receive it.
                        ColorDrawable colorDrawable = new ColorDrawable();
                        colorDrawable.setColor(viewAttribute.colorValue);
                        drawableSetter.invoke(view,colorDrawable);
                        break;
                    case 4:
                        Method textSetter = viewClass.getMethod(methodName, CharSequence.class);
                        textSetter.invoke(view, viewAttribute.stringValue);
                        break;
                    case 5:
                        Method booleanSetter = viewClass.getMethod(methodName, Boolean.TYPE);
                        booleanSetter.invoke(view, viewAttribute.boolValue);
                        break;
                    default:
                }
            } catch (NoSuchMethodException e) {
                // A view without a matching setter just skips this attribute, and the loop goes on
                // to the next key.
                e.getMessage();
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

    public static void parseAttributes(Context context, XmlPullParser parser, HashMap<String, ViewAttribute> map) {
        // Values are read through the CustomAttribute styleable, so only its attributes are seen.
        TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(parser), R.styleable.CustomAttribute);
        int count = a.getIndexCount();
        String name = null;
        Object value = null;
        int type = 0;
        boolean raw = false;
        // If several name or value attributes appear, the last one read wins, so each call adds at
        // most one ViewAttribute.
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CustomAttribute_attributeName:
                    name = a.getString(attr);
                    // capitalise the first letter for the setter name
                    if (name != null && name.length() > 0)
                        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    break;

                case R.styleable.CustomAttribute_methodName:
                    name = a.getString(attr);
                    raw = true;
                    break;

                case R.styleable.CustomAttribute_customBoolean:
                    value = a.getBoolean(attr, false);
                    type = 6;
                    break;

                case R.styleable.CustomAttribute_customColorValue:
                    value = a.getColor(attr, Color.TRANSPARENT);
                    type = 3;
                    break;

                case R.styleable.CustomAttribute_customColorDrawableValue:
                    // Reads the same kind of color as the plain color case, but type 4 makes
                    // applyToView wrap it in a drawable.
                    value = a.getColor(attr, Color.TRANSPARENT);
                    type = 4;
                    break;

                case R.styleable.CustomAttribute_customPixelDimension:
                    // density dependent conversion from dips
                    value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getDimension(attr, 0), context.getResources().getDisplayMetrics());
                    type = 7;
                    break;

                case R.styleable.CustomAttribute_customDimension:
                    value = a.getDimension(attr, 0);
                    type = 7;
                    break;

                case R.styleable.CustomAttribute_customFloatValue:
                    value = a.getFloat(attr, Float.NaN);
                    type = 2;
                    break;

                case R.styleable.CustomAttribute_customIntegerValue:
                    value = a.getInteger(attr, -1);
                    type = 1;
                    break;

                case R.styleable.CustomAttribute_customStringValue:
                    value = a.getString(attr);
                    type = 5;
                    break;

                case R.styleable.CustomAttribute_customReference:
                    int id = a.getResourceId(attr, -1);
                    // not a resource reference: read the value as a plain integer
                    if(id == -1){
                        id = a.getInt(attr, -1);
                    }
                    value = id;
                    type = 8;
                    break;

            }
        }
        // Nothing is added unless both a name and a value were found. The key is the capitalised
        // or raw name, and applyToView builds the setter name from it.
        if (name != null && value != null) {
            ViewAttribute att = new ViewAttribute(name, type, value, raw);
            map.put(name, att);
        }
        // Returns the TypedArray for reuse, so it must not be read after this line.
        a.recycle();


    }

    /**
     * Casts value to the field that matches type, so the runtime class must fit: type 7 needs a
     * Float and type 8 an Integer, otherwise a ClassCastException is thrown. An unknown type
     * leaves every field unchanged.
     */
    public void setValue(Object value) {
        switch(type - 1) {
            case 0:
            case 7:
                 intValue = (Integer) value;
                break;
            case 1:
            case 6:
                floatValue = (float) value;
                break;
            case 2:
            case 3:
                colorValue = (int) value;
                break;
            case 4:
                stringValue = (String) value;
                break;
            case 5:
                boolValue = (boolean) value;
                break;
        }
    }
}
