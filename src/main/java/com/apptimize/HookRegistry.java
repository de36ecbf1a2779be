package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the static hooking state: which parts are installed or attached, and the interceptors
 * registered per {@link Method}. */
public class HookRegistry {
  /** Required for {@link #isReadyToHook} and {@link #isHookable} to return true. */
  private static boolean initialized;

  /** Returned by {@link #isRunning}. */
  private static boolean remoteFlag;

  /** Set by {@link #suspend}, cleared by {@link #resume}. */
  private static boolean enabled;

  /** True IfF {@link #setInstalled} was last called with 'true' as the argument. */
  private static boolean ready;

  /** True IfF {@link #setAttached} was last called with 'true' as the argument. */
  private static boolean attached;

  /** Set by {@link #startTracing}, cleared by {@link #stopTracing}; read from several threads. */
  private static volatile boolean hookingActive;

  private static final EntryStore hookLock;

  private static Map<Method, CopyOnWriteArrayList<MethodInterceptor>> callbacksByMethod;

  private static Map<Method, MethodHandler> handlersByMethod;

  private static Class<?> targetClass;

  private static boolean loaded;

  private static boolean busy;

  private static boolean dirty;

  static boolean debug;

  static boolean verbose;

  private static final String[] strings;

  /** Sets the flag that makes {@link #isReadyToHook} depend on {@link #attached}. */
  public static synchronized void suspend() {
    // Only isReadyToHook reads this flag; isHookable and isHooked give the same result whatever it
    // holds.
    enabled = true;
  }

  /** Clears the flag set through {@link #suspend}. */
  public static synchronized void resume() {
    enabled = false;
  }

  /** Sets the "ready" flag, logging when it is cleared.
    * @param readyToHook the new value of the flag.
    * */
  public static void setInstalled(final boolean readyToHook) {
    ready = readyToHook;
    if (!ready) {
      Log2.forceInfo(strings[0], strings[1]);
    }
  }

  /** Sets the "attached" flag, logging when it is cleared. */
  public static void setAttached(final boolean readyToHook) {
    attached = readyToHook;
    if (!attached) {
      Log2.forceInfo(strings[54], strings[55]);
    }
  }

  /** While suspended, readiness follows the attached flag; otherwise it follows the ready flag. */
  public static synchronized boolean isReadyToHook() {
    // While initialized is false, this returns false whatever the other flags hold.
    return initialized && (enabled ? attached : ready);
  }

  public static synchronized boolean isHookable() {
    // This ignores the suspend state and the attached flag, so it can be false while isReadyToHook
    // is true during suspension.
    return initialized && ready;
  }

  public static synchronized boolean isHooked() {
    // Unlike the other readiness checks, this ignores initialized and the suspend state, so either
    // flag alone makes it true.
    return ready || attached;
  }

  public static boolean isRunning() {
    return remoteFlag;
  }

  /** Enables the method registration subsystem. */
  public static void startTracing() {
    // The field is volatile, so other threads see this write without taking the class lock.
    hookingActive = true;
  }

  /** Disables the method registration subsystem. */
  public static void stopTracing() {
    hookingActive = false;
  }

  /** Returns true IfF the {@link HookRegistry} has at least one entry in its local store. */
  public static boolean hasEntries() {
    return hookLock.count() > 0;
  }
}
