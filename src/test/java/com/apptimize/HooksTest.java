/*
 * Tests activity tracking and the method-hook registry under Robolectric. RecordingEngine takes
 * the engine's place, so tests can check which prepare, finish and register requests the registry
 * makes, while HookRegistry.invokeHooked plays the engine calling a hooked method with its
 * receiver, original result and arguments. engine() installs the recorder and marks hooking
 * installed. The registry's engine and its installed, attached, suspended and tracing flags are
 * static, so reset() puts all of them back and shuts the library down after every test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Activity tracking, the hook registry, the install stages and the dialog/popup hooks. */
@RunWith(RobolectricTestRunner.class)
public class HooksTest {
    /** The engine's part in a test: records what it is asked to patch, patches nothing. */
    static class RecordingEngine implements HookEngine {
        /**
         * Every request in order as text, so a test can assert the exact sequence, including
         * argument counts.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The methods passed to register, used to check which overrides of a hierarchy were
         * registered.
         */
        final List<Method> registered = new ArrayList<>();

        /**
         * Both report success, so install proceeds as it would where preparation works.
         */
        @Override public boolean prepare(boolean option) { calls.add("prepare " + option); return true; }
        @Override public boolean finishSetup() { calls.add("finish"); return true; }
        @Override public void register(Method method, int argCount, boolean needsResult) {
            registered.add(method);
            calls.add("register " + method.getName() + " " + argCount);
        }
    }

    public static class Base {
        public String step() { return "base"; }
    }

    public static class Target extends Base {
        public String run(String s) { return s; }
        public String other(String s) { return s; }
        @Override public String step() { return "target"; }
        /**
         * Six parameters, one more than the registry accepts, used to check that
         * addCallbackWithParams refuses it.
         */
        public void wide(int a, int b, int c, int d, int e, int f) { }
    }

    /** Methods the tests hand to the hooks as the hooked ones. */
    public static class Window {
        public void shown() { }
        public void hidden() { }
        public void laidOut(WindowManager.LayoutParams params) { }
        public void closed() { }
    }

    /** Hooking installed with a recording engine, as a device where it works. */
    private static RecordingEngine engine() {
        RecordingEngine engine = new RecordingEngine();
        HookRegistry.useEngine(engine);
        // Registration waits on readiness; registrationAndDispatchFollowTheReadinessFlags shows
        // that nothing reaches the engine while this flag is false.
        HookRegistry.setInstalled(true);
        return engine;
    }

    @After
    public void reset() {
        // Each static flag goes back to its idle value, or a later test would start hooked,
        // suspended or tracing.
        HookRegistry.useEngine(null);
        HookRegistry.setInstalled(false);
        HookRegistry.setAttached(false);
        HookRegistry.resume();
        HookRegistry.stopTracing();
        Apptimize.shutdown();
    }

    @Test
    public void trackerReportsEachActivityStepAndTheExperimentsCountBackToZero() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Setting up with a live activity makes the library use an ActivityTracker as its activity
        // source; idling the main looper lets any setup work posted there run before the checks.
        Apptimize.setup(first.get(), "app-key", new ApptimizeOptions());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Apptimize.activitySource instanceof ActivityTracker);
        final List<String> seen = new ArrayList<>();
        Apptimize.activitySource.addObserver(new ActivityObserver() {
            @Override public void onActivityCreated(Activity a) { seen.add("created"); }
            @Override public void onActivityStarted(Activity a) { seen.add("started"); }
            @Override public void onActivityResumed(Activity a) { seen.add("resumed"); }
            @Override public void onActivityPaused(Activity a) { seen.add("paused"); }
            @Override public void onActivityStopped(Activity a) { seen.add("stopped"); }
            @Override public void onActivityDestroyed(Activity a) { seen.add("destroyed"); }
        });

        // A second activity driven through its whole lifecycle must produce the six callbacks once
        // each, in order.
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("created", "started", "resumed", "paused", "stopped", "destroyed"), seen);

        // Stopping the first activity balances its start; the private runCount, read by
        // reflection, must then be zero, so each start and each stop was counted exactly once.
        first.pause().stop();
        Field runCount = ExperimentManager.class.getDeclaredField("runCount");
        runCount.setAccessible(true);
        assertEquals("every started activity was stopped", 0, runCount.getInt(Apptimize.experimentManager));
    }

    @Test
    public void trackerNeedsAnApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(ActivityTracker.create(app));
        // This wrapper returns itself as its application context, so it is no Application and
        // create gives null.
        assertNull(ActivityTracker.create(new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
        }));
    }

    @Test
    public void interceptorsSeeEachHookedCallAndAReplacementWinsOverThem() throws Exception {
        RecordingEngine engine = engine();
        Method run = Target.class.getMethod("run", String.class);
        final List<Object> seen = new ArrayList<>();
        MethodInterceptor spy = new MethodInterceptor() {
            @Override public void interceptWithResult(Method m, Object self, Object[] args, Object result) {
                // hasEntries is recorded from inside the callback, showing that the registry marks
                // a hooked call as in progress.
                seen.addAll(Arrays.asList(m, self, args[0], result, HookRegistry.hasEntries()));
            }
        };
        assertTrue(HookRegistry.addCallbackByName(spy, Target.class, "run", String.class));
        // A name with no matching method returns false, so engine.calls holds only the one
        // registration, with its argument count of 1.
        assertFalse(HookRegistry.addCallbackByName(spy, Target.class, "missing"));
        assertEquals(Arrays.asList("register run 1"), engine.calls);

        Target target = new Target();
        // The arguments are the receiver, the method, the result the original returns ("r"), then
        // the call's own arguments ("a").
        assertEquals("r", HookRegistry.invokeHooked(target, run, "r", "a"));
        assertEquals(Arrays.<Object>asList(run, target, "a", "r", true), seen);
        assertFalse("outside a hooked call again", HookRegistry.hasEntries());

        // A replacement's value is returned instead of the original result and the interceptors no
        // longer run, so seen keeps its five items; the method is not registered with the engine a
        // second time.
        HookRegistry.setReplacement(run, (m, self, result) -> "replaced");
        assertEquals("replaced", HookRegistry.invokeHooked(target, run, "r", "a"));
        assertEquals("the callbacks are skipped", 5, seen.size());
        assertEquals("registered with the engine once", 1, engine.registered.size());
    }

    @Test
    public void hierarchyHooksEveryOverrideAndAFailingInterceptorKeepsTheResult() throws Exception {
        RecordingEngine engine = engine();
        MethodInterceptor failing = new MethodInterceptor() {
            @Override public void intercept(Method m, Object self, Object[] args) {
                throw new IllegalStateException();
            }
        };
        // Hooking up the hierarchy registers step on both Target and Base, since Target overrides
        // it.
        HookRegistry.addCallbackUpHierarchy(Target.class, "step", failing);
        assertTrue(engine.registered.contains(Target.class.getMethod("step")));
        assertTrue(engine.registered.contains(Base.class.getMethod("step")));

        // The interceptor throws, yet the call still returns the original "target" and the in-call
        // mark is cleared.
        assertEquals("target", HookRegistry.invokeHooked(new Target(), Target.class.getMethod("step"), "target"));
        assertFalse(HookRegistry.hasEntries());
        try {
            // Six parameters exceed the limit of five, so this must throw
            // IllegalArgumentException.
            HookRegistry.addCallbackWithParams(Target.class.getMethod("wide", int.class, int.class, int.class, int.class,
                    int.class, int.class), failing);
            fail("more than five parameters");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void registrationAndDispatchFollowTheReadinessFlags() throws Exception {
        RecordingEngine engine = engine();
        Method other = Target.class.getMethod("other", String.class);
        final List<Object> seen = new ArrayList<>();
        MethodInterceptor spy = new MethodInterceptor() {
            @Override public void intercept(Method m, Object self, Object[] args) { seen.add(self); }
        };

        // Neither installed nor attached, nothing counts as ready or hooked, and a callback added
        // now reaches no engine.
        HookRegistry.setInstalled(false);
        assertFalse(HookRegistry.isReadyToHook());
        assertFalse(HookRegistry.isHooked());
        HookRegistry.addSimpleCallback(other, spy);
        assertTrue("not registered while not ready", engine.registered.isEmpty());

        // Attached while suspended counts as ready and hooked but not hookable; after resuming,
        // with installed still false, it is no longer ready.
        HookRegistry.suspend();
        HookRegistry.setAttached(true);
        assertTrue(HookRegistry.isReadyToHook());
        assertFalse(HookRegistry.isHookable());
        assertTrue(HookRegistry.isHooked());
        HookRegistry.resume();
        assertFalse(HookRegistry.isReadyToHook());

        // Installed and resumed, the registry is hookable, and the callback added now is
        // registered.
        HookRegistry.setInstalled(true);
        assertTrue(HookRegistry.isHookable());
        HookRegistry.addSimpleCallback(other, spy);
        View view = new View(RuntimeEnvironment.getApplication());
        // While tracing, interceptors are skipped for a View receiver but the original result
        // still comes back; after stopTracing the same call reaches the spy.
        HookRegistry.startTracing();
        assertEquals("r", HookRegistry.invokeHooked(view, other, "r", "a"));
        assertTrue("View receivers are muted while tracing", seen.isEmpty());
        HookRegistry.stopTracing();
        HookRegistry.invokeHooked(view, other, "r", "a");
        assertEquals(Arrays.<Object>asList(view), seen);
    }

    @Test
    public void installRunsItsStagesAndWithoutAWorkingEngineTheLibraryStaysUnhooked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkContext core = new SdkContext(app, new AppConfig(true));
        // With false as the last argument, install returns false and the registry stays unhooked.
        assertFalse("the payload is hidden: no engine loads", HookRegistry.install(app, core, false));
        assertFalse(HookRegistry.isHooked());

        // With the recorder set and installed cleared, install passes true to prepare and
        // registers resetJavaObjects with one argument as a probe; since nothing calls that probe,
        // install returns false and setup never finishes.
        RecordingEngine engine = engine();
        HookRegistry.setInstalled(false);
        assertFalse(HookRegistry.install(app, core, true));
        Method probe = StateResetHelper.class.getDeclaredMethod("resetJavaObjects", String.class);
        assertEquals(Arrays.asList("prepare true", "register resetJavaObjects 1"), engine.calls);
        assertFalse("the probes did not fire, so setup is not finished", HookRegistry.isHookable());

        // Calling the probe the way the engine would sets testHookCalled.
        HookRegistry.invokeHooked(null, probe, null, "");
        assertTrue("the probe hears its method when the engine calls it", HookRegistry.testHookCalled);
    }

    @Test
    public void dialogAndPopupHooksTellTheirListeners() throws Exception {
        engine();
        Application app = RuntimeEnvironment.getApplication();
        final List<ErrorType> errors = new ArrayList<>();
        final EventRecorder recorder = new EventRecorder() {
            @Override public void recordException(ErrorType name, Exception exc) { errors.add(name); }
        };
        SdkContext core = new SdkContext(app, new AppConfig(true)) {
            @Override public EventRecorder getErrorReporter() { return recorder; }
        };
        // Building the hooks looks up the window methods to patch by name; here both lookups fail,
        // and each failure goes once to the error reporter as HOOK_METHOD_MISSING.
        PopupDialogHooks hooks = new PopupDialogHooks(new MainThreadScheduler(), core);
        assertEquals("the hidden method names find nothing: both reported",
                Arrays.asList(ErrorType.HOOK_METHOD_MISSING, ErrorType.HOOK_METHOD_MISSING), errors);

        final List<String> heard = new ArrayList<>();
        hooks.addCallback(new PopupListener() {
            @Override public void onPopupShown(PopupWindow popup) { heard.add("popup shown"); }
            @Override public void onPopupDismissed(PopupWindow popup) { heard.add("popup dismissed"); }
            @Override public void onDialogShown(Dialog dialog) { heard.add("dialog shown"); }
            @Override public void onDialogDismissed(Dialog dialog) { heard.add("dialog dismissed"); }
        });
        Method shown = Window.class.getMethod("shown");
        Method hidden = Window.class.getMethod("hidden");
        Method laidOut = Window.class.getMethod("laidOut", WindowManager.LayoutParams.class);
        Method closed = Window.class.getMethod("closed");
        // The Window methods are hooked in their place so each hook class can be driven directly;
        // each hook takes the receiver as the dialog or popup and tells the listeners.
        HookRegistry.addSimpleCallback(shown, new DialogShowHook(hooks));
        HookRegistry.addSimpleCallback(hidden, new DialogDismissHook(hooks));
        HookRegistry.addSimpleCallback(laidOut, new PopupLayoutHook(hooks));
        HookRegistry.addSimpleCallback(closed, new PopupDismissHook(hooks));

        Dialog dialog = new Dialog(app);
        PopupWindow popup = new PopupWindow(app);
        HookRegistry.invokeHooked(dialog, shown, null);
        HookRegistry.invokeHooked(dialog, hidden, null);
        // A popup counts as shown when it is laid out with layout params, and as dismissed on the
        // closed call.
        HookRegistry.invokeHooked(popup, laidOut, null, new WindowManager.LayoutParams());
        HookRegistry.invokeHooked(popup, closed, null);
        // One listener call for each hooked call, in the order the calls were made.
        assertEquals(Arrays.asList("dialog shown", "dialog dismissed", "popup shown", "popup dismissed"), heard);
    }
}
