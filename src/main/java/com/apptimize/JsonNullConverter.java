/*
 * Converts between EmptyMarker and JSON: any EmptyMarker becomes JSONObject.NULL, and any JSON
 * value, whatever it holds, reads back as a new EmptyMarker.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements TypeConverter<Object, EmptyMarker> {
  @Override
  public Object toJson(EmptyMarker jsonWrapper) {
    return JSONObject.NULL;
  }

  @Override
  public EmptyMarker fromJson(Object value) {
    return new EmptyMarker();
  }

  @Override
  public Class<Object> getJsonClass() {
    return Object.class;
  }

  @Override
  public Class<EmptyMarker> getValueClass() {
    return EmptyMarker.class;
  }
}
