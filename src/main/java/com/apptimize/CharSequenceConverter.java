package com.apptimize;

/**
 * Converts between String and CharSequence without any special encoding; a
 * null CharSequence becomes an empty String.
 */
public class CharSequenceConverter implements TypeConverter<String, CharSequence> {
	@Override
	public String fromCharSequence(CharSequence v) {
		return (v == null) ? "" : v.toString();
	}

	@Override
	public CharSequence toCharSequence(String v) {
		return v;
	}

	@Override
	public Class<String> getStringClass() { return String.class; }

	@Override
	public Class<CharSequence> getCharSequenceClass() { return CharSequence.class; }
}
