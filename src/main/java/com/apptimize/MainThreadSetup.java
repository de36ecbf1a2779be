package com.apptimize;

import android.app.Activity;
import android.content.Context;

import java.util.Properties;

/**
 * The start's main-thread part: runs {@link HookSetup}, then lets the experiments, the editor link and the editor's
 * callbacks follow the app's activities.
 */
class MainThreadSetup implements Runnable {
    final Context context;
    final Properties properties;

    MainThreadSetup(Context context, Properties configurableProperties) {
        this.context = context;
        this.properties = configurableProperties;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // The library may have been stopped before its main-thread part ran.
            if (Apptimize.core == null) {
                return;
            }
        }
        Config.run(Apptimize.logTag, new HookSetup(this));
        InitHook hook;
        ExperimentHost host;
        synchronized (Apptimize.lock) {
            if (Apptimize.experimentManager == null) {
                return;
            }
            hook = Apptimize.initHook;
            host = Apptimize.experimentHost;
            if (hook != null) {
                Apptimize.experimentManager.registerHook(hook);
                Apptimize.editor.register(hook);
            }
            if (host != null) {
                Apptimize.editor.setHandler(new WysiwygEventHandler(host));
            }
        }
        // The activity the app started the library from was created, started and resumed before these followed it.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            Activity activity = (Activity) context;
            if (hook != null) {
                hook.onActivityCreated(activity);
                hook.onActivityStarted(activity);
            }
            if (host != null) {
                host.activityMonitor.onActivityResumed(activity);
            }
        }
    }
}
