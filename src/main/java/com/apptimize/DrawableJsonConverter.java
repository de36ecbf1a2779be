package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON form of a drawable property's value: a colour, {"color": colour}; a state list, {"states": [entries]},
 * where an entry {"state": [attributes], "color": colour} is its own and an entry without a colour takes the view's
 * own drawable for that state; or a view's value, kept to be restored, {"drawable": the drawable itself}.
 */
class DrawableJsonConverter implements TypeConverter<JSONObject, PropertyValue> {
    private static final String COLOR = "color";
    private static final String STATES = "states";
    private static final String STATE = "state";
    private static final String DRAWABLE = "drawable";

    private final ColorStateListJsonAdapter colors = new ColorStateListJsonAdapter();

    @Override
    public PropertyValue fromJson(JSONObject json) {
        JSONArray states = json.optJSONArray(STATES);
        if (states == null) {
            return DrawableValue.of(json.has(COLOR) ? color(json) : (Drawable) json.opt(DRAWABLE));
        }
        StateListDrawable own = new StateListDrawable();
        List<int[]> kept = new ArrayList<int[]>();
        for (int i = 0; i < states.length(); i++) {
            JSONObject entry = states.getJSONObject(i);
            JSONArray attributes = entry.getJSONArray(STATE);
            int[] state = new int[attributes.length()];
            for (int j = 0; j < state.length; j++) {
                state[j] = attributes.getInt(j);
            }
            if (entry.has(COLOR)) {
                own.addState(state, color(entry));
            } else {
                own.addState(state, new ColorDrawable()); // holds the entry's place, which the view's drawable takes
                kept.add(state);
            }
        }
        return new StateListDrawableValue(new PropertyContext(), own, kept);
    }

    private Drawable color(JSONObject json) {
        return new ColorDrawable(colors.fromJson(json.getJSONObject(COLOR)).getDefaultColor());
    }

    /** Writes a view's value (a {@link DrawableValue#of}), which is its drawable whatever it is merged with. */
    @Override
    public JSONObject toJson(PropertyValue value) {
        return new JSONObject().put(DRAWABLE, value.mergeWith(null));
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<PropertyValue> getValueClass() {
        return PropertyValue.class;
    }
}
