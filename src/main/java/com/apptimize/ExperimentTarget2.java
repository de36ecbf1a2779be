package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public abstract class ExperimentTarget2 {
    private static final String[] strings;
    
    static {
        // Decode the obfuscated string table.
        final String[] encoded = { "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 26;
                        break;
                    default:
                        key = 88;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
    
    public static ExperimentTarget2 parse(final JSONObject jsonObject, final SdkContext sdkContext) {
        try {
            final int type = jsonObject.getInt(ExperimentTarget2.strings[1]);
            if (type == 4) {
                return ExperimentState.fromJson(jsonObject, sdkContext);
            }
            if (type == 3) {
                return ExperimentTarget.fromJson(jsonObject, sdkContext);
            }
            throw new ApiException(ExperimentTarget2.strings[0]);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    protected abstract JSONObject toJson();
    
    public abstract int getType();
    
    public abstract List<ExperimentDetails> getRules();
    
    public abstract List<String> getValues();
    
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
