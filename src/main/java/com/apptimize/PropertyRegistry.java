/*
 * Indexes view properties by view class name and property name, and can hook a property's method
 * so that calls reach the ViewBindingManager through a PropertySetterInterceptor. Lookups walk
 * from a view's runtime class up through its superclasses. A property registered on a base class
 * therefore applies to subclasses, unless a subclass registers the same name. setBindingManager
 * must be called before registerAndHook or attachMethod; otherwise no hook is installed and an
 * error is logged.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry which handles and stores all the view properties for tracking or
 * changing.
 */
public class PropertyRegistry {
    private static final String[] strings = {""/** 0 */, ""/** 1 */, ""/** 2 */, ""/** 3 */, ""/** 4 */, ""/** 5 */, ""/** 6 */};
    public static final String TAG = PropertyRegistry.class.getSimpleName();

    private ViewBindingManager manager;

    /**
     * The outer key is Class.getName of the view class and the inner key is the property name.
     * Registering the same name again for a class replaces the earlier entry.
     */
    private final Map<String, Map<String, ViewProperty<?, ?, ?>>> propertiesByClass =
            new HashMap<String, Map<String, ViewProperty<?, ?, ?>>>();

    /**
     * This check only logs: a Drawable- or PropertyValue-typed property whose name ImageLoader
     * does not reserve is still registered by the caller.
     */
    private static void checkPropertyType(ViewProperty<?, ?, ?> property) {
        Class<?> valueClass = property.getValueConverter().getValueClass();
        if ((Drawable.class.isAssignableFrom(valueClass) || PropertyValue.class.isAssignableFrom(valueClass))
                && !ImageLoader.isReserved(property.getName())) {
            Log2.logError(TAG, strings[6] + property.getName() + strings[5]);
        }
    }

    /**
     * Registers a view property.
     *
     * @param property The property to register.
     * @return the provided ViewProperty object.
     */
    public ViewProperty register(ViewProperty<?, ?, ?> property) {
        boolean logged = ControlFlags.state != 0;
        String className = property.getAccessor().getViewClass().getName();
        checkPropertyType(property);
        if (!propertiesByClass.containsKey(className)) {
            propertiesByClass.put(className, new HashMap<String, ViewProperty<?, ?, ?>>());
        }
        propertiesByClass.get(className).put(property.getName(), property);
        if (logged) {
            Log2.flags++;
        }
        return property;
    }

    /**
     * Without a manager, the method is neither hooked nor recorded on the property, and only an
     * error is logged.
     */
    private void bindMethod(final ViewProperty<?, ?, ?> property, Method method) {
        if (manager != null) {
            HookRegistry.addSimpleCallback(method, new PropertySetterInterceptor(manager, property, method));
            property.setHookedMethod(method);
            if (ControlFlags.state == 0) {
                return;
            }
        }

        Log2.logError(TAG, strings[4]);
    }

    public <S, T, V> ViewProperty<S, T, V> registerAndHook(ViewProperty<S, T, V> property) {
        register(property);
        try {
            bindMethod(property, property.getAccessor().getMethod());
        } catch (NoSuchMethodException e) {
            Log2.logWarning(TAG, strings[0] + property.getName(), e);
        }
        return property;
    }

    public void attachMethod(ViewProperty<?, ?, ?> property, Method method) {
        bindMethod(property, method);
    }

    /**
     * The most specific class wins: for a Button the search checks Button, then TextView, View and
     * Object, and returns null if none of them has the name.
     */
    public ViewProperty<?, ?, ?> findProperty(Object view, String name) {
        return findInHierarchy(view.getClass(), name);
    }

    private ViewProperty<?, ?, ?> findInHierarchy(Class<?> viewClass, String name) {
        if (viewClass == null) {
            return null;
        }
        Map<String, ViewProperty<?, ?, ?>> map = propertiesByClass.get(viewClass.getName());
        if (map != null && map.containsKey(name)) {
            return map.get(name);
        }
        return findInHierarchy(viewClass.getSuperclass(), name);
    }

    public JSONArray collectViewProperties(View view) {
        boolean flag = ControlFlags.state != 0;
        Class<? extends View> viewclass = view.getClass();
        JSONArray result = new JSONArray();
        // Every level from the runtime class up to Object is serialized. Subclass properties come
        // first, and a name registered at two levels appears twice in the array.
        for (Class<?> curClass = viewclass; curClass != null; curClass = curClass.getSuperclass()) {
            Map<String, ViewProperty<?, ?, ?>> map = propertiesByClass.get(curClass.getName());
            if (map == null && !flag) {
                continue;
            }
            for (ViewProperty<?, ?, ?> viewProperty : map.values()) {
                try {
                    JSONObject json = viewProperty.toJson(view);
                    // A property whose JSON form is null is logged and left out of the result.
                    if (json == null) {
                        Log2.logInfo(
                                PropertyRegistry.TAG,
                                String.format(strings[3], viewProperty.getName(), view));
                        if (!flag) {
                            continue;
                        }
                    }
                    result.put(json);
                } catch (JSONException e) {
                    Log2.logInfo(
                            PropertyRegistry.TAG,
                            String.format(strings[1], viewProperty.getName(), view), e);
                } catch (PropertyException e) {
                    // Without tracing, SkippableException failures are dropped silently. Other
                    // property failures are logged at debug level, and the loop moves on to the
                    // next property.
                    if (e instanceof SkippableException && (!TraceFlags.TRACE && !flag)) {
                        continue;
                    }
                    Log2.logDebug(
                            PropertyRegistry.TAG,
                            String.format(strings[2], viewProperty.getName(), view), e);
                }
                if (flag) {
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        return result;
    }

    public void setBindingManager(ViewBindingManager manager) {
        this.manager = manager;
    }
}
