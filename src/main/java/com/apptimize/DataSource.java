package com.apptimize;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A typed source of one value, with its id: the id of the variant the value came from.
 */
public abstract class DataSource {
    // Opaque flag: it stays 0.
    static int flowFlag;

    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    // The types in this order: PrimitiveSource, StringSource, IntegerSource, DoubleSource, ConfigListSource
    private static final List<String> TYPES = Arrays.asList("boolean", "string", "int", "double", "list");

    private final long id;
    private final int type;

    DataSource(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    /** The value, or null when the source has none. */
    abstract Object getValue();

    static DataSource fromJson(JSONObject json) {
        long id = json.getLong(ID);
        String type = json.getString(TYPE);
        Object value = json.isNull(VALUE) ? null : json.get(VALUE);
        switch (TYPES.indexOf(type)) {
            case 0:
                return new PrimitiveSource(id, value == null ? null : json.getBoolean(VALUE));
            case 1:
                return new StringSource(id, value == null ? null : json.getString(VALUE));
            case 2:
                return new IntegerSource(id, value == null ? null : json.getInt(VALUE));
            case 3:
                return new DoubleSource(id, value == null ? null : json.getDouble(VALUE));
            case 4:
                return new ConfigListSource(id, VersionedEntry.listFromJson(json.getJSONArray(VALUE)));
            default:
                throw new ApiException(type);
        }
    }

    JSONObject toJson() {
        Object value = getValue();
        if (this instanceof ConfigListSource) {
            value = VersionedEntry.listToJson(((ConfigListSource) this).getValue());
        }
        return new JSONObject().put(ID, id).put(TYPE, TYPES.get(type)).put(VALUE, value);
    }
}
