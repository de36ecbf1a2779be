package com.apptimize;

/**
 * Implementation of {@link ValueLookup} that always returns null
 */
public class NullValueProvider implements ValueLookup {
  @Override
  public Object get(final String key) {
    return null;
  }
}
