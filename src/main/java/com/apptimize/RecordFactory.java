/*
 * Turns typed data sources into Records. Each Record wraps an Experiment with empty rules and
 * default device info, holding that source's values. buildValues maps each source type to its
 * value list, and buildExperiment and buildEntry wrap that list. The collect methods file the
 * results by source id or by value name. A source whose value is null yields no entry anywhere.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordFactory {
    /**
     * Filled by the static block at class load: entry 1 is the title prefix, entry 0 the exception
     * message for unknown source types.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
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
                        chars[at] = (char) (chars[at] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? '\u0018' : 'F' : '\'' : 'C' : 'P'));
                        pos++;
                        at = length;
                    } while (length == 0);
                    decodeNow = false;
                } else if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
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

    /**
     * Stores the record under the source's id. A source with no value leaves the map unchanged,
     * keeping any earlier record for that id.
     */
    public static void collectById(SourceRequest rq, Map<Long, Record> map) {
        long id = rq.source.getId();
        Record entry = buildEntry(rq);
        if (entry != null) {
            map.put(id, entry);
        }
    }

    /**
     * Only the experiment's first value counts, and only when it is a NamedValue. Both maps are
     * keyed by that value's name, so a later source with the same name replaces an earlier one.
     */
    public static void collectByKey(SourceRequest rq, Map<String, NamedValue> keyed, Map<String, Long> ids) {
        long id = rq.source.getId();
        Record entry = buildEntry(rq);
        if (!(entry == null || entry.experiment.getValues().isEmpty())) {
            Flags value = entry.experiment.getValues().get(0);
            if (value instanceof NamedValue) {
                NamedValue named = (NamedValue) value;
                keyed.put(named.getName(), named);
                ids.put(named.getName(), id);
            }
        }
    }

    /**
     * Null exactly when buildExperiment is null; otherwise the request's extra data is carried
     * into the record.
     */
    public static Record buildEntry(SourceRequest rq) {
        Experiment experiment = buildExperiment(rq.source, rq.key);
        if (experiment == null) {
            return null;
        }
        return new Record(experiment, rq.extra);
    }

    private static Experiment buildExperiment(DataSource ds, String key) {
        long id = ds.getId();
        // For id 42 the title is entry 1 of the table followed by "42".
        String title = strings[1] + String.valueOf(id);
        List<Flags> list = buildValues(ds, key);
        if (list == null) {
            return null;
        }
        return new Experiment(RuleSet.EMPTY, DeviceInfo.DEFAULT, id, null, key, title, list, null);
    }

    /**
     * Primitive, string, integer and double sources each give a one-element list named after key.
     * A null value gives null, and any other type throws.
     */
    public static List<Flags> buildValues(DataSource ds, String key) {
        int flag = DataSource.flowFlag;
        if (ds instanceof PrimitiveSource) {
            PrimitiveSource primitive = (PrimitiveSource) ds;
            if (primitive.getValue() == null) {
                return null;
            }
            return Collections.singletonList(new PrimitiveValue(key, primitive.getValue(), false, RuleSet.EMPTY, DeviceInfo.DEFAULT));
        } else if (ds instanceof StringSource) {
            String text = ((StringSource) ds).getValue();
            if (text == null) {
                return null;
            }
            return Collections.singletonList(new StringValue(key, text, false, RuleSet.EMPTY, DeviceInfo.DEFAULT));
        } else if (ds instanceof IntegerSource) {
            Integer number = ((IntegerSource) ds).getValue();
            if (number == null) {
                return null;
            }
            return Collections.singletonList(new IntegerValue(key, number, false, RuleSet.EMPTY, DeviceInfo.DEFAULT));
        } else if (ds instanceof DoubleSource) {
            Double decimal = ((DoubleSource) ds).getValue();
            if (decimal == null) {
                return null;
            }
            return Collections.singletonList(new DoubleValue(key, decimal, false, RuleSet.EMPTY, DeviceInfo.DEFAULT));
        } else if (!(ds instanceof ConfigListSource)) {
            throw new IllegalArgumentException(strings[0]);
        } else {
            // The list can be empty but is never null. When flowFlag is nonzero, only the first
            // details of the first holder that has any are added.
            List<Flags> list = new ArrayList<>();
            for (VersionedEntry holder : ((ConfigListSource) ds).getValue()) {
                for (ExperimentDetails details : holder.config.details) {
                    list.add(new DetailsValue(details, RuleSet.EMPTY, DeviceInfo.DEFAULT));
                    if (flag != 0) {
                        break;
                    }
                }
                if (flag != 0) {
                    return list;
                }
            }
            return list;
        }
    }

    /**
     * Collects the first named value of each entry whose key is asked for, from ExperimentTarget
     * records only, keyed by name. Any other target gives an empty map.
     */
    public static Map<String, NamedValue> collectAttributes(ConfigRecord info, Set<String> keys) {
        int flag = DataSource.flowFlag;
        Map<String, NamedValue> result = new HashMap<>();
        if (info.getTarget() instanceof ExperimentTarget) {
            Iterator<SourceRequest> it = ((ExperimentTarget) info.getTarget()).getEntries().iterator();
            // The continue statements jump to the while test. When flowFlag is zero this walks
            // every entry; a nonzero flag ends after the first entry.
            do {
                if (!it.hasNext()) {
                    return result;
                }
                SourceRequest entry = it.next();
                if (keys.contains(entry.key)) {
                    DataSource source = entry.source;
                    if (source != null) {
                        List<Flags> values = buildValues(source, entry.key);
                        // Sources without a value give no list
                        if (values == null || values.isEmpty()) {
                            continue;
                        }
                        Flags value = values.get(0);
                        if (value == null || !(value instanceof NamedValue)) {
                            continue;
                        }
                        NamedValue named = (NamedValue) value;
                        result.put(named.getName(), named);
                    }
                }
            } while (flag == 0);
        }
        return result;
    }
}
