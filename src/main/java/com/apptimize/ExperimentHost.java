package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shows the experiments' visual changes on the app's activity in front and on its dialogs and popup windows, or,
 * while the live editor shows a preview, the preview's changes instead.
 */
class ExperimentHost {
    private static final String TAG = ExperimentHost.class.getSimpleName();

    final ActivityMonitor activityMonitor;
    final WysiwygSession wysiwygSession;
    final ViewEventSink eventProcessor;
    private final ViewBindingManager bindings;
    final PopupDialogHooks popupHooks;
    /** The roots of the dialogs and popup windows on screen: they are shown the changes with the activity. */
    private final Set<View> windows = new HashSet<>();

    ExperimentHost(LifecycleSource source, SdkContext core) {
        // an activity that comes to the front is shown the current changes, which restores those no longer there
        this.activityMonitor = new ActivityMonitor(source) {
            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                refresh();
            }
        };
        this.wysiwygSession = new WysiwygSession(this);
        this.eventProcessor = new ViewEventSink();
        PropertyRegistry properties = new PropertyRegistry();
        MainThreadScheduler config = new MainThreadScheduler();
        this.bindings = new ViewBindingManager(core.getContext().getClassLoader(), properties, config,
                eventProcessor, core);
        properties.setBindingManager(bindings);
        ViewProperties.registerAll(properties, Apptimize.imageLoader.newRequest());
        this.popupHooks = new PopupDialogHooks(config, core);
        popupHooks.addCallback(new PopupListener() {
            @Override
            public void onPopupShown(PopupWindow popup) {
                windows.add(popup.getContentView());
                showCurrent(popup.getContentView());
            }

            @Override
            public void onPopupDismissed(PopupWindow popup) {
                windows.remove(popup.getContentView());
            }

            @Override
            public void onDialogShown(Dialog dialog) {
                windows.add(dialog.getWindow().getDecorView());
                showCurrent(dialog.getWindow().getDecorView());
            }

            @Override
            public void onDialogDismissed(Dialog dialog) {
                windows.remove(dialog.getWindow().getDecorView());
            }
        });
        if (Apptimize.experimentManager != null) {
            Apptimize.experimentManager.addObserver(new ForegroundRefresher(this, null));
        }
    }

    /** Shows the current changes on the activity in front, now or once one is. */
    void refresh() {
        activityMonitor.register(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                showCurrent(activity.getWindow().getDecorView());
                for (View window : windows) {
                    showCurrent(window);
                }
            }
        });
    }

    /** Shows the editor's preview, or else the configuration's changes, on a window's view tree. */
    private void showCurrent(View root) {
        JSONObject preview = wysiwygSession.getPreview();
        if (preview != null) {
            applyWysiwygData(root, preview);
        } else {
            show(root, configuredChanges(), version());
        }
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

    /** Shows the editor's changes on the view tree. */
    void applyWysiwygData(View root, JSONObject data) {
        List<ExperimentDetails> details;
        try {
            details = Collections.singletonList(ExperimentDetails.fromJson(data));
        } catch (RuntimeException e) {
            Log2.logWarning(TAG, "", e);
            return;
        }
        show(root, ExperimentDetails.collectFields(details), null);
    }

    /** The editor hid its preview: the configuration's changes are shown again. */
    private void hidePreview() {
        wysiwygSession.reset();
    }

    private static List<ValueListener> configuredChanges() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager == null) {
            return Collections.emptyList();
        }
        return ExperimentDetails.collectFields(manager.getExperiments());
    }

    private static Integer version() {
        ExperimentManager manager = Apptimize.experimentManager;
        ConfigRecord state = manager == null ? null : manager.getCurrentState();
        return state == null ? null : state.getTarget().getVersion();
    }

    /** Binds the view tree to a state holding the changes, which applies them and restores the rest. */
    private void show(View root, List<ValueListener> changes, Integer version) {
        bindings.bindView(root, new TreeNode(new ViewState(version, changes)), null);
    }

    static void onExperimentsChanged(ExperimentHost host, boolean now) {
        host.update(now);
    }

    static void executeMessage(ExperimentHost host, JSONObject message) {
        host.hidePreview();
    }
}
