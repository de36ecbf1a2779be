package com.apptimize;

/**
 * Converts between String and CharSequence without any special encoding; a
 * null CharSequence becomes an empty String.
 */
public class CharSequenceConverter implements TypeConverter<String, CharSequence> {
	@Override
	public String toJson(CharSequence v) {
		return (v == null) ? "" : v.toString();
	}

	@Override
	public CharSequence fromJson(String v) {
		return v;
	}

	@Override
	public Class<String> getJsonClass() { return String.class; }

	@Override
	public Class<CharSequence> getValueClass() { return CharSequence.class; }
}
