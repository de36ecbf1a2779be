package com.apptimize;

import java.lang.reflect.Method;

/**
 * Finds methods by name through a class and its superclasses.
 */
class ReflectionUtils {

    /** The method with this name and these parameters, declared by the class or one of its superclasses. */
    static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** True if the object's class or one of its superclasses declares a method with this name. */
    static boolean declaresMethod(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String describe(Class<?> clazz) {
        return clazz.getName();
    }

    static String tagFor(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
