/*
 * Converts a color to and from a JSON object of four channel fractions. Subclasses split a color
 * into red, green, blue and alpha integers and rebuild it from them. This class divides each
 * integer by 255 when writing and multiplies by 255 when reading; alpha is optional on input.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract class AbstractColorJsonAdapter<T> implements TypeConverter<JSONObject, T> {

    @Override
    public JSONObject toJson(T color) {
        boolean flag = RuntimeFlags.enabled;
        int[] rgba = toRgbaComponents(color);
        JSONObject json = new JSONObject();
        json.put("", 1.0D * rgba[0] / 255.0D);
        json.put("", 1.0D * rgba[1] / 255.0D);
        json.put("", 1.0D * rgba[2] / 255.0D);
        json.put("", 1.0D * rgba[3] / 255.0D);
        if (flag) {
            int counter = Log2.counter;
            counter++;
            Log2.counter = counter;
        }
        return json;
    }

    @Override
    public T fromJson(JSONObject json) {
        // Adding 0.01 before truncating absorbs floating-point error. For example, 128/255*255 may
        // come out as 127.9999, and +0.01 casts to 128. A missing alpha defaults to 1.0, which
        // gives 255.
        return createFromRgb(
                (int)(json.getDouble("") * 255.0D + 0.01D),
                (int)(json.getDouble("") * 255.0D + 0.01D),
                (int)(json.getDouble("") * 255.0D + 0.01D),
                (int)(json.optDouble("", 1.0D) * 255.0D + 0.01D));
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    protected abstract T createFromRgb(int r, int g, int b, int a);

    /**
     * Must return red, green, blue and alpha in that order, each 0..255.
     */
    protected abstract int[] toRgbaComponents(T color);
}
