package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * The view properties that visual changes set, registered when the library starts. Each is named as a change's
 * type names it, and its setter is hooked, so that a value the app sets over a change is replaced by the change.
 */
final class ViewProperties {
    private static final String TAG = ViewProperties.class.getSimpleName();

    static final String TEXT = "text";
    static final String TEXT_COLOR = "textColor";
    static final String VISIBILITY = "visibility";
    // a drawable property is named by one of the image loader's reserved names (ImagePropertyNames), which are hidden
    static final String BACKGROUND = "";

    private ViewProperties() {
    }

    /**
     * Registers the properties; the registry must know its binding manager first, or nothing is hooked. A drawable
     * property hands the drawables it shows to {@code images}, the image loader's request.
     */
    static void registerAll(PropertyRegistry registry, ValueContext images) {
        registry.registerAndHook(new ViewProperty<>(TEXT, new CharSequenceConverter(),
                new Accessor<CharSequence, TextView>(TextView.class, "setText", CharSequence.class) {
                    @Override
                    public void applyValue(TextView view, CharSequence value) {
                        view.setText(value);
                    }

                    @Override
                    public CharSequence getValueFor(TextView view) {
                        return view.getText();
                    }
                }));
        ViewProperty<JSONObject, ColorStateList, TextView> textColor = registry.registerAndHook(new ViewProperty<>(
                TEXT_COLOR, new ColorStateListJsonAdapter(),
                new Accessor<ColorStateList, TextView>(TextView.class, "setTextColor", ColorStateList.class) {
                    @Override
                    public void applyValue(TextView view, ColorStateList value) {
                        view.setTextColor(value);
                    }

                    @Override
                    public ColorStateList getValueFor(TextView view) {
                        return view.getTextColors();
                    }
                }));
        // the app sets a single colour through the other setter
        try {
            registry.attachMethod(textColor, TextView.class.getMethod("setTextColor", int.class));
        } catch (NoSuchMethodException e) {
            Log2.logWarning(TAG, TEXT_COLOR, e);
        }
        registry.registerAndHook(new ViewProperty<>(VISIBILITY, IdentityConverter.of(Integer.class),
                new Accessor<Integer, View>(View.class, "setVisibility", int.class) {
                    @Override
                    public void applyValue(View view, Integer value) {
                        view.setVisibility(value);
                    }

                    @Override
                    public Integer getValueFor(View view) {
                        return view.getVisibility();
                    }
                }));
        registry.registerAndHook(new ViewProperty<>(BACKGROUND, EntityJsonConverter.wrap(new DrawableJsonConverter()),
                new ViewPropertyAdapter<>(images, new Accessor<Drawable, View>(View.class, "setBackground", Drawable.class) {
                    @Override
                    public void applyValue(View view, Drawable value) {
                        view.setBackground(value);
                    }

                    @Override
                    public Drawable getValueFor(View view) {
                        return view.getBackground();
                    }
                })));
    }

    /** An accessor whose setter is the view class's public method of that name and argument type. */
    abstract static class Accessor<T, V> implements ViewPropertyAccessor<T, V> {
        private final Class<V> viewClass;
        private final String setter;
        private final Class<?> argument;

        Accessor(Class<V> viewClass, String setter, Class<?> argument) {
            this.viewClass = viewClass;
            this.setter = setter;
            this.argument = argument;
        }

        @Override
        public Class<V> getViewClass() {
            return viewClass;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            return viewClass.getMethod(setter, argument);
        }
    }
}
