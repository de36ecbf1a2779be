/*
 * Tracks whether method hooking can be used on this device and routes hooked calls to registered
 * interceptors or replacement handlers. install runs a chain of stages: it loads an engine class
 * from an embedded payload, lets the engine prepare and finish setup, and checks with probe hooks
 * that a hooked call reaches its interceptor; only then does it set ready. addCallback and
 * setReplacement ask the engine to register a method the first time either map sees it. At call
 * time, invokeHooked wraps each call in a HookInvocation handed to Config.call, and dispatchHook
 * resolves a call to a handler or an interceptor list. The maps and flags are static and shared
 * across threads, and most access to them holds the class lock.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Holds the static hooking state: which parts are installed or attached, and the interceptors
 * registered per {@link Method}. */
public class HookRegistry {
  /** Required for {@link #isReadyToHook} and {@link #isHookable} to return true. */
  private static boolean initialized;

  /** Returned by {@link #isRunning}. */
  private static boolean remoteFlag;

  /** Set by {@link #suspend}, cleared by {@link #resume}. */
  private static boolean suspended;

  /** True IfF {@link #setInstalled} was last called with 'true' as the argument. */
  private static boolean ready;

  /** True IfF {@link #setAttached} was last called with 'true' as the argument. */
  private static boolean attached;

  /** Set by {@link #startTracing}, cleared by {@link #stopTracing}; read from several threads. */
  private static volatile boolean hookingActive;

  /**
   * Acquired and released around each invokeHooked call; hasEntries reads its count.
   */
  private static final EntryStore hookLock;

  /**
   * Interceptors per hooked method; copy-on-write lists let dispatchHook iterate outside the class
   * lock while addCallback appends.
   */
  private static Map<Method, CopyOnWriteArrayList<MethodInterceptor>> callbacksByMethod;

  /**
   * Replacement handler per method; when one is present, dispatchHook uses it instead of the
   * interceptor list.
   */
  private static Map<Method, MethodHandler> handlersByMethod;

  /**
   * Engine class loaded from the payload; setLogLevel and callRemoteCheck also call its static
   * methods by reflection, so those depend on installAndLoad having succeeded.
   */
  private static Class<?> targetClass;

  /**
   * Makes setupOnce attempt loading at most once per process, even when the attempt fails.
   */
  private static boolean loaded;

  private static boolean busy;

  private static boolean dirty;

  static boolean debug;

  static boolean verbose;

  private static final String[] S = new String[101];

  private static boolean debugEnabled;

  private static boolean fallbackEnabled;

  /**
   * Set only through useEngine; install and addCallback call it without a null check, so they need
   * a successful installAndLoad first.
   */
  private static HookEngine hookEngine;

  /**
   * verifyHooks succeeds only when this and testHookPassed are both true after its probes run;
   * cleanupIfNotReady clears it.
   */
  static boolean testHookCalled;

  static boolean testHookPassed;

  static {
    Arrays.fill(S, "");
    hookLock = new EntryStore();
    callbacksByMethod = new HashMap<Method, CopyOnWriteArrayList<MethodInterceptor>>();
    handlersByMethod = new HashMap<Method, MethodHandler>();
  }

  /** Sets the flag that makes {@link #isReadyToHook} depend on {@link #attached}. */
  public static synchronized void suspend() {
    suspended = true;
  }

  /** Clears the flag set through {@link #suspend}. */
  public static synchronized void resume() {
    suspended = false;
  }

  /** Sets the "ready" flag, logging when it is cleared.
    * @param readyToHook the new value of the flag.
    * */
  public static void setInstalled(final boolean readyToHook) {
    ready = readyToHook;
    if (!ready) {
      Log2.forceInfo(S[0], S[1]);
    }
  }

  /** Sets the "attached" flag, logging when it is cleared. */
  public static void setAttached(final boolean readyToHook) {
    attached = readyToHook;
    if (!attached) {
      Log2.forceInfo(S[54], S[55]);
    }
  }

  /** While suspended, readiness follows the attached flag; otherwise it follows the ready flag. */
  public static synchronized boolean isReadyToHook() {
    return initialized && (suspended ? attached : ready);
  }

  /**
   * Unlike isReadyToHook, ignores suspension and the attached flag.
   */
  public static synchronized boolean isHookable() {
    return initialized && ready;
  }

  /**
   * Needs no engine: true if either flag was last set true, even before initialization.
   */
  public static synchronized boolean isHooked() {
    return ready || attached;
  }

  /**
   * Holds the result of the remote check made in setupOnce; it stays false before that check and
   * when the check fails.
   */
  public static boolean isRunning() {
    return remoteFlag;
  }

  /** Makes hooked calls on View receivers return their original result without dispatch. */
  public static void startTracing() {
    hookingActive = true;
  }

  /** Lets hooked calls on View receivers be dispatched again. */
  public static void stopTracing() {
    hookingActive = false;
  }

  /** Returns true IfF the {@link HookRegistry} has at least one entry in its local store. */
  public static boolean hasEntries() {
    return hookLock.count() > 0;
  }

  /**
  * Each stage runs only if the one before it succeeded, and ready becomes true only after
  * all of them pass, so any early return leaves it false.
  */
  public static synchronized boolean install(Context context, SdkContext sdkContext, boolean prepareOption) {
    // On Lollipop and later a debug switch can turn hooking off entirely, before any class is
    // loaded.
    if (isLollipopOrLater() && DebugFlags.lollipopHooksDisabled) {
      return false;
    }
    // Load failures are ignored here; the stages that follow decide success.
    preloadClasses();
    if (!installAndLoad(context, sdkContext)) {
      Log2.logDebugLocal(S[93], S[91]);
      return false;
    }
    if (!hookEngine.prepare(prepareOption)) {
      Log2.logDebugLocal(S[95], S[92]);
      return false;
    }
    // The probes run after the engine is prepared but before finishSetup.
    if (!verifyHooks()) {
      Log2.logDebugLocal(S[94], S[89]);
      return false;
    }
    if (!hookEngine.finishSetup()) {
      Log2.logDebugLocal(S[96], S[90]);
      return false;
    }
    InstallNotifier.notifyInstalled();
    ready = true;
    return true;
  }

  /**
   * When hooking is not usable, resets the probe result and, on Lollipop and later, requests a
   * garbage collection.
   */
  static void cleanupIfNotReady() {
    if (!isReadyToHook()) {
      if (isLollipopOrLater()) {
        Runtime.getRuntime().gc();
      }
      testHookCalled = false;
    }
  }

  /**
  * Installs probe hooks and triggers them to check that hooking works on this device.
  */
  private static boolean verifyHooks() {
    try {
      // First probe: hooks a helper that takes one String, registered with argCount 1 to match it,
      // then calls the helper directly so the hook fires.
      addCallback(StateResetHelper.class.getDeclaredMethod("resetJavaObjects", String.class), new HelperMethodProbe(), 1, false);
      StateResetHelper.resetJavaObjects(S[100]);

      // Below Nougat, a zero-argument calendar method is hooked and a calendar is created and
      // changed, and the second probe runs only if MethodInterceptor.haltFlag is set; from Nougat
      // on, the second probe always runs.
      boolean probeCalendarMethods = isNougatOrLater();
      if(!probeCalendarMethods) {
        addCallback(GregorianCalendar.class.getDeclaredMethod(S[98]), new GregorianChangeProbe(), 0, false);
        (new GregorianCalendar()).setGregorianChange(new Date());
        probeCalendarMethods = MethodInterceptor.haltFlag;
      }

      if(probeCalendarMethods) {
        // Looks up a method taking two ints to hook and a zero-argument method that is invoked
        // reflectively to trigger it; exceptions from the trigger are swallowed because only the
        // probe flags decide the result.
        Method hookedMethod = GregorianCalendar.class.getDeclaredMethod(S[97], int.class, int.class);
        Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(S[99]);

        if(hookedMethod != null && triggerMethod != null) {
          addCallback(hookedMethod, new CalendarMethodProbe(), 0, false);

          try {
            triggerMethod.invoke(new GregorianCalendar());
          } catch (Exception e) {
          }
        }
      }

      // A missing method anywhere above lands in the catch and fails verification.
      return testHookCalled && testHookPassed;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  static boolean isNougatRelease() {
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
  }

  static boolean isNougatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  /**
   * Returns the named class from the payload, or null on any reflective or I/O failure.
   */
  private static Class<?> loadClassFromJar(Context context, String magicString, String className) {
    try {
      byte[] classBytes = Base64Decoder.decode(magicString);
      File jarFile = new File(context.getCacheDir(), S[9] + className + S[15]);
      Object classLoader = jarFile;
      if(MethodInterceptor.flowCounter == 0) {
        if(!jarFile.exists()) {
          // The jar gets a single entry holding the decoded bytes; it is written to a temp file
          // and then renamed, so no partly written jar sits under the final name, and a jar that
          // already exists is reused.
          File tempFile = File.createTempFile(S[16], S[11], context.getCacheDir());
          try (JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(tempFile))) {
            jarStream.putNextEntry(new JarEntry(S[14]));
            jarStream.write(classBytes);
            jarStream.closeEntry();
          }
          tempFile.renameTo(jarFile);
        }

        // The loader is built reflectively from the jar path, the cache directory, a null third
        // argument and this class's loader as parent; the lookup method is then called on it by
        // name.
        classLoader = Class.forName(S[10]).getConstructor(new Class[]{String.class, String.class, String.class, ClassLoader.class}).newInstance(new Object[]{jarFile.getPath(), context.getCacheDir().getAbsolutePath(), null, HookRegistry.class.getClassLoader()});
      }

      Method lookupMethod = classLoader.getClass().getMethod(S[13], new Class[]{String.class});
      Class loadedClass = (Class)lookupMethod.invoke(classLoader, new Object[]{S[12]});
      return loadedClass;
    } catch (ClassNotFoundException e) {
      return null;
    } catch (InvocationTargetException e) {
      return null;
    } catch (InstantiationException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    } catch (IllegalAccessException e) {
      return null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
  * Loads the engine class from the payload and makes an instance of it the engine, once per process; a later call
  * after a success returns true at once.
  */
  private static synchronized boolean installAndLoad(Context context, SdkContext sdkContext) {
    if (initialized) {
      return true;
    }
    targetClass = loadClassFromJar(context, S[56], S[57]);
    if (targetClass == null) {
      return false;
    }
    try {
      // newInstance needs an accessible no-argument constructor; any failure, including a failed
      // cast to HookEngine, is logged and reported as hooks not running.
      useEngine((HookEngine) targetClass.newInstance());
      return true;
    } catch (Exception e) {
      Log2.forceError(S[58], S[59], e);
      sdkContext.getErrorReporter().report(ErrorType.HOOKS_NOT_RUNNING, e);
      return false;
    }
  }

  /** Makes this the engine that registrations go to; without one (null) nothing can be hooked. */
  static synchronized void useEngine(HookEngine engine) {
    hookEngine = engine;
    // initialized follows the engine, so useEngine(null) makes isReadyToHook and isHookable false
    // without changing ready or attached.
    initialized = engine != null;
  }

  /**
   * Loads and initializes a fixed list of classes before hooking starts; the first one that fails
   * ends the list silently, and the rest are skipped.
   */
  private static void preloadClasses() {
    try {
      Class.forName(S[32]);
      Class.forName(S[39]);
      Class.forName(S[30]);
      Class.forName(S[38]);
      Class.forName(S[26]);
      Class.forName(S[41]);
      Class.forName(S[40]);
      Class.forName(S[28]);
      Class.forName(S[27]);
      Class.forName(S[21]);
      Class.forName(S[22]);
      Class.forName(S[24]);
      Class.forName(S[37]);
      Class.forName(S[42]);
      Class.forName(S[36]);
      Class.forName(S[31]);
      Class.forName(S[43]);
      Class.forName(S[20]);
      Class.forName(S[25]);
      Class.forName(S[33]);
      Class.forName(S[29]);
      Class.forName(S[35]);
      Class.forName(S[19]);
      Class.forName(S[18]);
      Class.forName(S[23]);
      Class.forName(S[34]);
    } catch (Exception e) {
    }

  }

  /**
   * loaded is set before the attempt, so a failed load is never retried from here; below
   * Gingerbread nothing is loaded and remoteFlag stays false.
   */
  public static synchronized void setupOnce(SdkContext sdkContext, Context context, String appKey) {
    if(!loaded) {
      loaded = true;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        if(installAndLoad(context, sdkContext)) {
          remoteFlag = callRemoteCheck(sdkContext, appKey);
        }
      }
    }
  }

  /**
   * Calls a static method of the engine class with the app key and returns its Boolean result; the
   * reflective failures caught here are logged as events and give false.
   */
  private static boolean callRemoteCheck(SdkContext sdkContext, String appKey) {
    try {
      Method checkMethod = targetClass.getMethod(S[51], new Class[]{String.class});
      boolean enabled = ((Boolean)checkMethod.invoke((Object)null, new Object[]{appKey})).booleanValue();
      Log2.logDebugLocal(S[48], S[46] + enabled + S[44] + appKey);
      return enabled;
    } catch (NoSuchMethodException e) {
      sdkContext.getErrorReporter().logEvent(S[50], S[49], DeviceIdentity.describe(e));
    } catch (IllegalAccessException e) {
      sdkContext.getErrorReporter().logEvent(S[53], S[52], DeviceIdentity.describe(e));
    } catch (InvocationTargetException e) {
      sdkContext.getErrorReporter().logEvent(S[47], S[45], DeviceIdentity.describe(e));
    }

    return false;
  }

  public static void resetLogLevel() {
    setLogLevel(-1);
  }

  /**
   * Does nothing unless DebugFlags enables native logging; the engine's static method is found by
   * name and given the level, and any failure, including a missing engine class, is only logged.
   */
  public static void setLogLevel(int level) {
    if(DebugFlags.nativeLoggingEnabled) {
      Log2.forceError(S[8], S[5]);

      try {
        targetClass.getMethod(S[6], new Class[]{Integer.TYPE}).invoke((Object)null, new Object[]{Integer.valueOf(level)});
      } catch (Exception e) {
        Log2.forceError(S[4], S[7] + e);
      }
    }

  }

  /**
   * The engine registers the method only the first time either map holds it, so argCount and
   * needsReturnValue count only on that first registration; the callback is then appended, and
   * duplicates are kept.
   */
  static synchronized void addCallback(Method method, MethodInterceptor callback, int argCount, boolean needsReturnValue) {
    int flowCounter = MethodInterceptor.flowCounter;
    if(flowCounter == 0) {
      if(!callbacksByMethod.containsKey(method) && !handlersByMethod.containsKey(method)) {
        hookEngine.register(method, argCount, needsReturnValue);
      }

      if(!callbacksByMethod.containsKey(method)) {
        callbacksByMethod.put(method, new CopyOnWriteArrayList<MethodInterceptor>());
      }

      callbacksByMethod.get(method).add(callback);
      return;
    }

    Log2.enabled = !Log2.enabled;
  }

  public static synchronized void addSimpleCallback(Method method, MethodInterceptor callback) {
    // When hooking is not ready, the registration is skipped without notice.
    if(isReadyToHook()) {
      addCallback(method, callback, 0, false);
    }

  }

  public static synchronized void addCallbackWithParams(Method method, MethodInterceptor callback) {
    if(isReadyToHook()) {
      Class[] paramTypes = method.getParameterTypes();
      // The limit applies only when ready: a six-parameter method throws, while a five-parameter
      // one registers with argCount 5.
      if(paramTypes.length > 5) {
        throw new IllegalArgumentException(S[2]);
      }

      addCallback(method, callback, paramTypes.length, false);
    }

  }

  /**
   * Checks only the interceptor map, so a method that has only a replacement handler still gets
   * the callback.
   */
  public static synchronized void addSimpleCallbackIfAbsent(Method method, MethodInterceptor callback) {
    if(!callbacksByMethod.containsKey(method)) {
      addSimpleCallback(method, callback);
    }

  }

  public static synchronized void addCallbackIfAbsent(Method method, MethodInterceptor callback) {
    if(!callbacksByMethod.containsKey(method)) {
      addCallbackWithParams(method, callback);
    }

  }

  /**
   * Returns true whenever the method is found, even if registration is skipped because hooking is
   * not ready; the IllegalArgumentException for more than five parameters propagates.
   */
  public static boolean addCallbackByName(MethodInterceptor callback, Class<?> clazz, String methodName, Class<?> ... argTypes) {
    try {
      Method method = ReflectionUtils.findMethod(clazz, methodName, argTypes);
      addCallbackWithParams(method, callback);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * Walks from clazz up through getSuperclass, adding the callback to declared methods with that
   * name, overloads included, unless they already have interceptors; the recursion ends when the
   * superclass is null.
   */
  public static void addCallbackUpHierarchy(Class<?> clazz, String methodName, MethodInterceptor callback) {
    boolean halt = MethodInterceptor.haltFlag;
    if(clazz != null) {
      for(Method curr : clazz.getDeclaredMethods()) {
        if(curr.getName().equals(methodName)) {
          addSimpleCallbackIfAbsent(curr, callback);
        }

        if(halt) {
          break;
        }
      }

      addCallbackUpHierarchy(clazz.getSuperclass(), methodName, callback);
    }

  }

  /**
   * A new handler replaces any earlier one for the method; the engine registers the method only if
   * neither map held it before.
   */
  static synchronized void setReplacement(Method method, MethodHandler handler) {
    int flowCounter = MethodInterceptor.flowCounter;
    if(flowCounter == 0 && !handlersByMethod.containsKey(method) && !callbacksByMethod.containsKey(method)) {
      hookEngine.register(method, 0, false);
    }

    handlersByMethod.put(method, handler);
    if(Log2.enabled) {
      flowCounter++;
      MethodInterceptor.flowCounter = flowCounter;
    }

  }

  public static Object invokeHooked(Object thisArg, Method method, Object result, Object ... args) {
    // Reads the volatile flag without the lock; while tracing is active, calls on View receivers
    // skip the lock and dispatch and get the original result back.
    if(hookingActive && thisArg instanceof View) {
      return result;
    }

    try {
      // release sits in finally so the count stays balanced when the call throws.
      hookLock.acquire();
      return Config.call(S[3], result, new HookInvocation(method, thisArg, result, args));
    } finally {
      hookLock.release();
    }
  }

  static Object dispatchHook(Object thisArg, Method method, Object result, Object[] args) {
    boolean halt = MethodInterceptor.haltFlag;
    CopyOnWriteArrayList callbacks;
    MethodHandler handler;
    // Only the lookups hold the class lock; handlers and interceptors run outside it, so other
    // threads can register while they run.
    synchronized(HookRegistry.class) {
      handler = handlersByMethod.get(method);
      callbacks = callbacksByMethod.get(method);
    }

    if(handler != null) {
      // The handler's return value becomes the result, and no interceptor for the same method is
      // called.
      return handler.handle(method, thisArg, result);
    } else if(callbacks != null) {
      // Interceptors run in registration order over a snapshot; their return values are ignored,
      // so this branch always returns the original result.
      Iterator iterator = callbacks.iterator();

      do {
        if(!iterator.hasNext()) {
          return result;
        }

        MethodInterceptor interceptor = (MethodInterceptor)iterator.next();
        interceptor.interceptWithResult(method, thisArg, args, result);
      } while(!halt);

      return result;
    } else {
      return result;
    }
  }

  static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Above N_MR1 the SDK is supported and below M it is not. On M through N_MR1, a static
   * Build.VERSION field is read by name, a non-zero value means supported, and a failed lookup
   * also counts as supported.
   */
  static boolean isSupportedSdk(SdkContext context) {
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      return true;
    } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    } else {
      try {
        int fieldValue = Build.VERSION.class.getField(S[17]).getInt((Object)null);
        return fieldValue != 0;
      } catch (Exception e) {
        return true;
      }
    }
  }
}
