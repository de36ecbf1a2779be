package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleDefinition implements TargetedNode, EventNode {
    private final String identifier;
    private final String label;
    private final List<AttributeMap> entries;
    private final RuleSet targets;
    private final DeviceInfo settings;
    private static final String[] strings;

    RuleDefinition(String id, String title, RuleSet targeting, DeviceInfo deviceInfo, List<AttributeMap> mapList) {
        this.identifier = id;
        this.label = title;
        this.targets = targeting;
        this.settings = deviceInfo;
        this.entries = Collections.unmodifiableList(mapList);
    }

    public static RuleDefinition fromJson(JSONObject json, SdkContext environment) {
        try {
            String id = json.optString(strings[5]);
            if (id == null || "".equals(id)) {
                id = strings[6];
            }
            String title = json.optString(strings[3]);
            if (title == null || "".equals(title)) {
                title = strings[7];
            }
            RuleSet targeting = RuleSet.fromJson(json, environment);
            DeviceInfo deviceInfo = DeviceInfo.fromJson(json, environment);
            JSONArray array = json.optJSONArray(strings[8]);
            if (array != null) {
                return new RuleDefinition(id, title, targeting, deviceInfo, AttributeMap.fromJSONArray(array));
            }
            throw new ApiException(strings[4]);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            this.targets.writeTo(json);
            this.settings.writeTo(json);
            json.put(strings[2], this.identifier);
            json.put(strings[0], this.label);
            if (this.entries != null) {
                json.put(strings[1], AttributeMap.toJSONArray(this.entries));
            }
            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ExperimentDetails toGroup() {
        ArrayList list = new ArrayList();
        list.add(new NamedIdentifier(this.label, this.identifier));
        return new ExperimentDetails(list, this.entries);
    }

    @Override
    public List<Condition> getSettingConditions() {
        return this.settings.getConditions();
    }

    @Override
    public List<Condition> getTargetConditions() {
        return this.targets.getAllRules();
    }

    @Override
    public boolean accept(TypeMatcher visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<EventNode> getChildren() {
        return Collections.emptyList();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        String[] decoded = new String[9];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        nextString:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // Strings of exactly one character are decoded before the length check
            boolean decodeNow = length == 1;
            while (true) {
                if (decodeNow) {
                    int at = pos;
                    do {
                        chars[at] = (char) (chars[at] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? '\u0002' : '\u001b' : 'Z' : 'p' : '\n'));
                        pos++;
                        at = length;
                    } while (length == 0);
                    decodeNow = false;
                } else if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue nextString;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue nextString;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue nextString;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue nextString;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue nextString;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue nextString;
                        case 6:
                            target[slot] = value;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue nextString;
                        case 7:
                            target[slot] = value;
                            strings = decoded;
                            break nextString;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue nextString;
                    }
                } else {
                    decodeNow = true;
                }
            }
        }
    }
}
