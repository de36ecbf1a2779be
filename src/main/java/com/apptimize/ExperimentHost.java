package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the experiments' visual changes on the app's activity in front, or, while the live editor shows a preview,
 * the preview's changes instead.
 */
class ExperimentHost {
    private static final String TAG = ExperimentHost.class.getSimpleName();

    final ActivityMonitor activityMonitor;
    final WysiwygSession wysiwygSession;
    final ViewEventSink eventProcessor;
    private final ViewBindingManager bindings;

    ExperimentHost(LifecycleSource source, SdkContext core) {
        this.activityMonitor = new ActivityMonitor(source);
        this.wysiwygSession = new WysiwygSession(this);
        this.eventProcessor = new ViewEventSink();
        PropertyRegistry properties = new PropertyRegistry();
        this.bindings = new ViewBindingManager(core.getContext().getClassLoader(), properties, new AgentConfig(),
                eventProcessor, core);
        properties.setViewTracker(bindings);
        ViewProperties.registerAll(properties);
        if (Apptimize.experimentManager != null) {
            Apptimize.experimentManager.addObserver(new ForegroundRefresher(this, null));
        }
    }

    /** Shows the current changes on the activity in front, now or once one is. */
    void refresh() {
        activityMonitor.register(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                JSONObject preview = wysiwygSession.getPreview();
                if (preview != null) {
                    applyWysiwygData(activity, preview);
                } else {
                    show(activity, configuredChanges(), version());
                }
            }
        });
    }

    /** The experiments changed: shows them, from the main thread. */
    private void update(boolean now) {
        if (now) {
            refresh();
            return;
        }
        activityMonitor.schedule(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** Shows the editor's changes on the activity. */
    void applyWysiwygData(Activity activity, JSONObject data) {
        List<ExperimentDetails> details;
        try {
            details = Collections.singletonList(ExperimentDetails.fromJson(data));
        } catch (RuntimeException e) {
            Log2.logWarning(TAG, "", e);
            return;
        }
        show(activity, ExperimentDetails.collectFields(details), null);
    }

    /** The editor hid its preview: the configuration's changes are shown again. */
    private void hidePreview() {
        wysiwygSession.reset();
    }

    private static List<ValueListener> configuredChanges() {
        ExperimentManager2 manager = Apptimize.experimentManager;
        if (manager == null) {
            return Collections.emptyList();
        }
        return ExperimentDetails.collectFields(manager.getExperiments());
    }

    private static Integer version() {
        ExperimentManager2 manager = Apptimize.experimentManager;
        AppInfo2 state = manager == null ? null : manager.getCurrentState();
        return state == null ? null : state.getTarget().getVersion();
    }

    /** Binds the activity's view tree to a state holding the changes, which applies them and restores the rest. */
    private void show(Activity activity, List<ValueListener> changes, Integer version) {
        View root = activity.getWindow().getDecorView();
        bindings.bindView(root, new TreeNode(new ViewState(version, changes)), null);
    }

    static void access$4000(ExperimentHost host, boolean now) {
        host.update(now);
    }

    static void executeMessage(ExperimentHost host, JSONObject message) {
        host.hidePreview();
    }
}
