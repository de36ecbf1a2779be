/*
 * Under Apptimize.lock, installs the hooks unless they are already in and the flow mode is 0,
 * attaches and sets up the core, then picks the activity source by platform level and builds the
 * init hook and the experiment host on it. Its three log and check strings come from XOR-masked
 * literals in the static block.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Build;

/**
 * The start's hook part, run by {@link MainThreadSetup}: installs the hooks, runs the start's setup checks and sets up
 * the activity source that the experiments and the editor follow.
 */
class HookSetup implements Runnable {
    final MainThreadSetup setup;

    HookSetup(MainThreadSetup outer) {
        this.setup = outer;
    }

    @Override
    public void run() {
        // Read once, before the lock; this value decides both whether the install is skipped and
        // which source is chosen below, and it is the base of the increment at the end.
        int mode = Apptimize.flowFlag;
        // Debug mode is on when the debug flag is set or the app's properties ask for it, and it
        // is passed to the install.
        boolean enabled = DebugFlags.debug || ApptimizeRuntime.isDebugMode(this.setup.properties);
        synchronized (Apptimize.lock) {
            check: {
                if (Apptimize.hooksInstalled()) {
                    Log2.logWarning(Apptimize.logTag, STRINGS[2]);
                    // With mode 0 an existing install is kept and the install step is skipped; any
                    // other mode tries to install again.
                    if (mode == 0) {
                        break check;
                    }
                }
                // The || short-circuits, so install is not called when the start disables it;
                // either failure only logs a warning, and the setup below still runs.
                if (!Apptimize.start.isEnabled(STRINGS[1]) || !HookRegistry.install(this.setup.context, Apptimize.core, enabled)) {
                    Log2.logWarning(Apptimize.logTag, STRINGS[0]);
                }
            }
            Apptimize.start.attach(Apptimize.core);
            HookRegistry.setupOnce(Apptimize.core, this.setup.context, Apptimize.start.getAppKey(this.setup.context));
            // Reported, not thrown, so a device without running hooks still gets an activity
            // source.
            if (!HookRegistry.isRunning()) {
                Apptimize.core.getErrorReporter().report(ErrorType.HOOKS_NOT_RUNNING);
            }
            Apptimize.start.finish();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Before Ice Cream Sandwich, the lifecycle is followed through a hook loaded with
                // the context's class loader; a context that is itself an activity is registered
                // so that its events are reported.
                Apptimize.activitySource = new ActivityLifecycleHook(this.setup.context.getClassLoader());
                if (this.setup.context instanceof Activity) {
                    Apptimize.activitySource.registerActivity((Activity) this.setup.context);
                    if (mode != 0) {
                        // With a nonzero mode, the hook-based source is then replaced by the
                        // tracker.
                        Apptimize.activitySource = ActivityTracker.create(this.setup.context);
                    }
                }
            } else {
                Apptimize.activitySource = ActivityTracker.create(this.setup.context);
            }
            // If no source was made, the init hook and the experiment host are left as they were.
            if (Apptimize.activitySource != null) {
                Apptimize.initHook = new InitHook(Apptimize.activitySource);
                Apptimize.experimentHost = new ExperimentHost(Apptimize.activitySource, Apptimize.core);
            }
        }
        if (Log2.sequence != 0) {
            // The flow mode advances, to one past the value read at the start, only when
            // Log2.sequence is nonzero.
            Apptimize.flowFlag = mode + 1;
        }
    }

    private static final String[] STRINGS;

    static {
        String encoded = "";
        int next = -1;
        String[] strings = new String[3];
        String[] target = strings;
        int index = 0;
        decoding:
        while (true) {
            int current = next;
            // XOR every character with a repeating five-value key
            char[] chars = encoded.toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 32;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            String decoded = new String(chars).intern();
            switch (current) {
                case 0:
                    target[index] = decoded;
                    encoded = "";
                    target = strings;
                    index = 2;
                    next = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    STRINGS = strings;
                    break decoding;
                default:
                    target[index] = decoded;
                    encoded = "";
                    target = strings;
                    next = 0;
                    index = 1;
                    continue;
            }
        }
    }
}
