package com.apptimize;

import java.lang.reflect.Method;

/**
 * Replaces the result of a hooked method.
 */
interface MethodHandler {
    Object handle(Method method, Object thisArg, Object result);
}
