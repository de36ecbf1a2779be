/*
 * Hooks view classes so the SDK is called back about views. On construction it checks that a
 * dependency class is present. It then loads up to four named classes through the given
 * ClassLoader and hooks a method taking (ViewGroup, int) on each through HookRegistry. hookView
 * adds an attach callback up the class hierarchy of supported views. viewIds maps view objects to
 * integers through weak keys, so entries do not keep views alive.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewTracker {
  ViewBindingManager manager;
  MainThreadScheduler scheduler;

  private boolean warned = false;
  private boolean classesLoaded = false;

  final Map<Object, Integer> viewIds = new WeakHashMap<Object, Integer>();
  /**
   * Copy-on-write lets listeners be iterated while another thread adds one.
   */
  final List<ValueCallback> listeners = new CopyOnWriteArrayList<ValueCallback>();
  private static final String[] strings = new String[11];
  static final String logTag;

  static {
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
    logTag = ViewTracker.class.getSimpleName();
  }

  // Strings are stored XOR-encoded with a five-value key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 84;
          break;
        case 1:
          key = 43;
          break;
        case 2:
          key = 84;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 51;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private static void verifyDependencies(SdkContext context) {
    try {
      // Only the class's presence matters. A missing class is reported as MISSING_DEPENDENCY
      // through the context's error reporter rather than thrown, so construction continues.
      Class.forName(strings[1]);
      Log2.logDebug(logTag, strings[2]);
    } catch (ClassNotFoundException e) {
      context.getErrorReporter().report(ErrorType.MISSING_DEPENDENCY);
    }
  }

  public static boolean isViewSupported(View v) {
    // A view is supported when its class declares the method named by this entry; the result
    // decides whether hookView installs anything.
    return ReflectionUtils.declaresMethod(v, strings[9]);
  }

  /**
   * Synchronized, so concurrent calls register their callbacks one at a time.
   */
  public synchronized void hookView(View newView) {
    if (isViewSupported(newView)) {
      HookRegistry.addCallbackUpHierarchy(newView.getClass(), strings[10], new ViewAttachCallback(this));
    }
  }

  public ViewTracker(ViewBindingManager manager, ClassLoader cl, SdkContext sdkContext) {
    this.manager = manager;
    this.scheduler = this.manager.getScheduler();
    verifyDependencies(sdkContext);
    loadTargetClasses(cl);
  }

  private void loadTargetClasses(ClassLoader cl) {
    // When ViewBindingManager.instanceCount is nonzero, the loop below stops after the first class
    // name.
    int flag = ViewBindingManager.instanceCount;
    String[] classNames = new String[] {strings[4],
        strings[6],
        strings[5],
        strings[3]};

    // Guards against loading and hooking the classes twice on the same tracker.
    if (classesLoaded) { return; }
    classesLoaded = true;

    for (String className : classNames) {
      try {
        hookViewGroup(cl.loadClass(className));
      } catch (ClassNotFoundException e) {}
      if (flag != 0) { break; }
    }
  }

  private void hookViewGroup(Class<?> adapterClass) {
    try {
      final Method m = ReflectionUtils.findMethod(adapterClass, strings[7], ViewGroup.class, int.class);
      HookRegistry.addCallbackIfAbsent(m, new ViewGroupHookCallback(this));
    } catch (NoSuchMethodException e) {
      // A missing method logs an error every time, but the general warning appears only once per
      // tracker, tracked by warned.
      warnOnce();
      Log2.logError(logTag, strings[8], e);
    }
  }

  public void addListener(ValueCallback callback) {
    this.listeners.add(callback);
  }

  public Integer getViewId(Object view) {
    return viewIds.get(view);
  }

  private void warnOnce() {
    if (!warned) {
      Log2.forceWarning(logTag, strings[0]);
      warned = true;
    }
  }
}
