package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements TypeConverter<Object, JsonPlaceholder> {
  @Override
  public Object toJsonNull(JsonPlaceholder jsonWrapper) {
    return JSONObject.NULL;
  }

  @Override
  public JsonPlaceholder wrap(Object value) {
    return new JsonPlaceholder();
  }

  @Override
  public Class<Object> getValueType() {
    return Object.class;
  }

  @Override
  public Class<JsonPlaceholder> getWrapperType() {
    return JsonPlaceholder.class;
  }
}
