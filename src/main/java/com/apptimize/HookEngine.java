package com.apptimize;

import java.lang.reflect.Method;

/**
 * The method-hooking engine, loaded at run time: it patches the registered methods so that their calls reach
 * {@link HookRegistry#invokeHooked}.
 */
public interface HookEngine {
    /** Readies the engine; false when this device can't be hooked. */
    boolean prepare(boolean option);

    /** Completes the setup once the probes have passed. */
    boolean finishSetup();

    /** Patches the method, passing its first argCount arguments (and its result, if asked) to the registry. */
    void register(Method method, int argCount, boolean needsResult);
}
