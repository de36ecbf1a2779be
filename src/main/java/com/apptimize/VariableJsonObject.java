/*
 * A JSONObject describing one variable for an editor client: its name, type, optional details and
 * default value, each under a key taken from the decoded string table. The constructor fills the
 * object at once. The default is written in one of four shapes, depending on whether it is null
 * and which type string it matches. Normally the first matching shape ends construction; when
 * EditorClient.debugFlag is set, the later branches run too.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class VariableJsonObject extends JSONObject {
    final ApptimizeVar apptimizeVar;
    final EditorClient messageSender;
    final String type;
    final Object defaultValue;
    private static final String[] strings = new String[9];

    static {
        // The entries are decoded once at class load; the code below refers to them only by index.
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    VariableJsonObject(EditorClient messageSender, ApptimizeVar apptimizeVar, String type, Object defaultValue) {
        // The flag is read once into a local. While it is false, each matched case below returns
        // right after writing its key, so only one default shape is written.
        boolean flag = EditorClient.debugFlag;
        this.messageSender = messageSender;
        this.apptimizeVar = apptimizeVar;
        this.type = type;
        this.defaultValue = defaultValue;

        this.put(strings[7], VariableUtils.getName(apptimizeVar));
        this.put(strings[4], type);
        if (VariableUtils.getDetails(apptimizeVar) != null) {
            this.put(strings[2], VariableUtils.getDetails(apptimizeVar));
        }
        if (defaultValue == null) {
            // A null default is stored as JSONObject.NULL because put with a Java null would
            // remove the key instead of storing it.
            this.put(strings[8], NULL);
            if (!flag) {
                return;
            }
        }
        if (strings[0].equals(type)) {
            // This branch casts the default to List, so a default of another kind for this type
            // throws ClassCastException.
            this.put(strings[6], new JSONArray((List) defaultValue));
            if (!flag) {
                return;
            }
        }
        if (strings[5].equals(type)) {
            Map<String, Object> dict = (Map<String, Object>) defaultValue;
            JSONObject dictJson = new JSONObject();
            // Null map values are stored as NULL so their keys survive in the JSON; non-null
            // values are put as they are.
            for (Map.Entry<String, Object> entry : dict.entrySet()) {
                if (entry.getValue() != null) {
                    dictJson.put(entry.getKey(), entry.getValue());
                    if (flag) {
                        dictJson.put(entry.getKey(), NULL);
                    }
                } else {
                    dictJson.put(entry.getKey(), NULL);
                }
                if (flag) {
                    break;
                }
            }
            this.put(strings[1], dictJson);
            if (!flag) {
                return;
            }
        }
        // Reached for any other type, or whenever the flag is set; it stores the raw default under
        // its own key.
        this.put(strings[3], defaultValue);
    }
}
