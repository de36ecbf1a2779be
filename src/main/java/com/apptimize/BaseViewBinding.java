/*
 * Binds one Android View into the config tree: its ViewState is derived from the parent node's
 * state plus a snapshot of the view's class and position, then pushed to child bindings, whose
 * value-listener payloads are dispatched and whose actions are kept for the start and stop
 * triggers. Child bindings come from the factory for each accepted child of a ViewGroup;
 * refreshChildren rebuilds them and syncs the old ones, so those no longer in the tree restore
 * their original property values. toJson exports geometry, snapshots, properties and children for
 * the editor. The view is held weakly, and the methods that touch it stop or return an empty
 * result once it has been collected.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseViewBinding implements ViewBinding {

    @Override
    public void initialize() {
        refresh();
    }

    @Override
    public void refresh() {
        // The state is applied before the children are collected, so setState reaches only the
        // previous child list (empty on the first initialize); the newly collected bindings get no
        // applyState call here.
        applyState();
        children = collectChildren();
    }

    /**
     * Updates parent node and position unless frozen, then reapplies the state
     */
    @Override
    public void update(ViewNode parentNode, Integer position) {
        // A frozen binding keeps the parent and position it had when frozen, but still rebuilds
        // its state, so changes in the parent's state still reach it.
        if (!frozen) {
            this.parentNode = parentNode;
            this.position = position;
        }

        applyState();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private ViewState buildState() {
        // A collected view yields ViewState.empty(), which setState treats as no change when the
        // current state is also empty.
        View view = this.viewRef.get();
        if (view == null)
            return ViewState.empty();

        final AttributeMap attributeMap = createSnapshot(view);
        // parentNode must be set here; the value source reads properties through the registry and
        // sees the recorded original values.
        return parentNode.getState().derive(attributeMap, new ViewValueSource(propertyResolver, view, originalValues));
    }

    @Override
    public void applyState() {
        ViewState newState = buildState();
        setState(newState);
    }

    private void setState(ViewState newState) {
        // a non-zero mode stops the loops below after their first pass
        int mode = ViewBindingManager.instanceCount;
        // Returning early when both states are empty skips dispatching, the action update and
        // observer registration, so a binding that never matched does no work.
        if (currentState.isEmpty() && newState.isEmpty())
            return;

        // The trace reports the listener count of the outgoing state, read before currentState is
        // replaced.
        Events.trace(strings[22] + position + strings[24] + currentState.getValueListeners().size(), viewRef.get());
        currentState = newState;

        // Children rebuild their own states from this node, so currentState must already hold the
        // new state when they run.
        for (ViewBinding child : children) {
            child.applyState();
            if (mode != 0)
                break;
        }

        for (ValueListener listener : currentState.getValueListeners()) {
            Events.traceValue(strings[23], listener);
            eventSink.dispatch(listener.getPayload());
            if (mode != 0)
                break;
        }

        // fireStartActions and fireStopActions read this list, so they always act on the latest
        // applied state.
        actions = currentState.getActions();

        registerListener();

        lastVersion = newState.getVersion();
    }

    @Override
    public JSONObject getJson() {
        return toJson();
    }

    /**
     * Returns a fresh list: empty for a collected view or one that is not a ViewGroup, otherwise a
     * binding for each child the factory accepts, with this binding as its parent.
     */
    protected List<ViewBinding> collectChildren() {
        int mode = ViewBindingManager.instanceCount;
        List<ViewBinding> bindings = new ArrayList<>();
        View view = viewRef.get();
        if (view == null)
            return bindings;

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
                // only children accepted by the factory are bound
                if (!factory.shouldBind(viewGroup.getChildAt(i)) && mode == 0) {
                    continue;
                }

                bindings.add(factory.bindView(viewGroup.getChildAt(i), this, childPosition(viewGroup.getChildAt(i), i)));
                if (mode != 0)
                    break;
            }
        }

        return bindings;
    }

    /** The position a child is bound at: its index, unless a binding kind knows better. */
    protected Integer childPosition(View child, int index) {
        return Integer.valueOf(index);
    }

    @Override
    public void refreshChildren() {
        int mode = ViewBindingManager.instanceCount;
        // The old list is kept so that its bindings can be synced against the nodes reachable from
        // the new list.
        List<ViewBinding> oldChildren = children;
        children = collectChildren();

        final HashSet<ViewNode> viewNodes = new HashSet<>();
        collectNodes(viewNodes);
        for (ViewBinding child : oldChildren) {
            // ignoreFrozen is false, so frozen old bindings keep their values; the others restore
            // their originals when they are absent from viewNodes.
            child.sync(false, viewNodes);
            if (mode != 0)
                break;
        }
    }

    @Override
    public void collectNodes(Set<ViewNode> viewNodes) {
        int mode = ViewBindingManager.instanceCount;
        for (ViewBinding child : children) {
            viewNodes.add(child);
            child.collectNodes(viewNodes);
            if (mode != 0)
                break;
        }
    }

    private JSONObject toJson() {
        int mode = ViewBindingManager.instanceCount;

        // beforeExport is called before the view is checked, so it runs even when the export comes
        // back empty.
        scheduler.beforeExport();

        JSONObject viewJson;

        final View view = viewRef.get();
        if (view == null)
            return new JSONObject();

        viewJson = buildJson(view);

        JSONArray jsonArray = propertyResolver.collectViewProperties(view);
        // Each property entry is given a stored value before the log check; an empty array means
        // the registry knows no properties for this class.
        applyStoredValues(view, jsonArray);
        if (jsonArray.length() == 0) {
            Log2.forceVerbose(TAG, strings[2] + view.getClass().getName());
        }
        JSONArray childJson = new JSONArray();

        for (ViewBinding child : children) {
            childJson.put(child.getJson());
            if (mode != 0)
                break;
        }

        viewJson.put(strings[1], childJson);
        viewJson.put(strings[0], jsonArray);
        return viewJson;
    }

    /**
     * For each exported property, looks up its ViewProperty by name and writes the value it had
     * before the library changed it, or, when no original was recorded, the entry's current value,
     * so the editor can show both.
     */
    private void applyStoredValues(View view, JSONArray jsonArray) {
        int mode = ViewBindingManager.instanceCount;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ViewProperty vp = this.propertyResolver.findProperty(view, jsonObject.getString(strings[20]));

            Object value;

            // containsKey rather than a null check, so a recorded null original is reported as
            // null and not replaced by the current value.
            if (this.originalValues.containsKey(vp)) {
                value = this.originalValues.get(vp);
                if (mode != 0)
                    value = jsonObject.get(strings[19]);
            } else {
                value = jsonObject.get(strings[19]);
            }

            jsonObject.put(strings[21], value);
            if (mode != 0)
                break;
        }
    }

    @Override
    public ViewState getState() {
        return currentState;
    }

    /**
     * Snapshots of the ancestors followed by this view
     */
    @Override
    public List<AttributeMap> getSnapshots() {
        // A collected view returns an empty list, dropping the ancestors' snapshots as well.
        View view = this.viewRef.get();
        if (view == null)
            return new ArrayList<>();

        // The parent's list must be mutable; the result is ordered root first, with this view's
        // snapshot last.
        final List<AttributeMap> snapshots = parentNode.getSnapshots();
        snapshots.add(createSnapshot(view));
        return snapshots;
    }

    protected AttributeMap createSnapshot(View view) {
        // The position may be null, for instance when the binding was created without one.
        return AttributeMaps.create(view.getClass(), strings[25], position);
    }

    private JSONObject buildJson(View view) {
        // Left and top are shifted by the view's offset, so the exported coordinates are not
        // parent-relative.
        Point p = ViewMetrics.getOffset(view);
        JSONObject viewJson = new JSONObject();

        viewJson.put(strings[4], view.getLeft() + p.x);
        viewJson.put(strings[11], view.getClass().getName());
        viewJson.put(strings[3], AttributeMap.toJSONArray(getSnapshots()));
        viewJson.put(strings[10], buildTags(view));
        viewJson.put(strings[8], buildExtra(view));
        viewJson.put(strings[7], view.getWidth());
        viewJson.put(strings[6], view.getTop() + p.y);
        viewJson.put(strings[9], view.getHeight());
        viewJson.put(strings[5], ViewMetrics.isVisibleOnScreen(view));

        if (view instanceof ViewGroup) {
            // Clipping is reported only for ViewGroups on API 18 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                viewJson.put(strings[12], ClipChildrenHelper.clipsChildren((ViewGroup) view));
            }
        }

        return viewJson;
    }

    private JSONObject buildExtra(View view) {
        return new ScrollJson(this, view);
    }

    /**
     * Subclasses extend this; the base class adds one tag, for clickable views.
     */
    protected JSONArray buildTags(View view) {
        JSONArray tags = new JSONArray();

        if (view.isClickable())
            tags.put(strings[14]);

        return tags;
    }

    @Override
    public void sync(boolean ignoreFrozen, Set<ViewNode> viewNodes) {
        int mode = ViewBindingManager.instanceCount;
        // Recursion below passes false, so frozen descendants are skipped even when this call
        // ignores the frozen flag.
        if (frozen && !ignoreFrozen)
            return;

        if (!viewNodes.contains(this)) {
            restoreAll();
        }

        for (ViewNode child : children) {
            child.sync(false, viewNodes);
            if (mode != 0)
                break;
        }
    }

    private void restoreAll() {
        restoreOriginals(Collections.<ViewProperty>emptySet());
    }

    /**
     * Writes back each recorded original value except those of properties in updated, touching a
     * property only when its current value differs by jsonEquals.
     */
    void restoreOriginals(Collection<ViewProperty> updated) {
        int mode = ViewBindingManager.instanceCount;
        scheduler.beforeApply();

        View view = viewRef.get();
        if (view == null)
            return;

        final boolean wasUpdating = updating;
        // While updating is true, trackMethod ignores the setter calls these writes cause; the
        // previous value is restored in finally, so a nested call leaves it as it was.
        updating = true;
        try {
            if (!originalValues.isEmpty()) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> entry : originalValues.entrySet()) {
                    ViewProperty vp = entry.getKey();

                    if (updated.contains(vp) && mode == 0)
                        continue;

                    boolean changed = true;

                    try {
                        changed = !JsonUtils.jsonEquals(vp.getValue(view), entry.getValue());

                        if (changed) {
                            vp.setValue(view, entry.getValue());
                        }
                    } catch (PropertyException e) {
                        Log2.logWarning(TAG, strings[16] + vp.getName(), e);
                    } catch (JSONException e) {
                        Log2.logWarning(TAG, strings[15] + vp.getName(), e);
                    }

                    if (mode != 0)
                        return;
                }
            }
        } finally {
            updating = wasUpdating;
        }
    }

    private void scheduleUpdate(final ViewProperty property) {
        if (!SetupChecks.isMainThread()) {
            throw new IllegalStateException(strings[17]);
        }

        // Only properties with a recorded original value are scheduled for update.
        if (!originalValues.containsKey(property)) {
            return;
        }

        final View view = viewRef.get();
        if (view == null)
            return;

        scheduler.post(new PropertyUpdateTask(this, property, view));
    }

    private void registerListener() {
        View view = viewRef.get();
        if (view == null)
            return;

        scheduler.observe(view, new ViewStateUpdateTask(this, view));
    }

    @Override
    public void trackMethod(final ViewProperty property, final Method method) {
        // Skips calls caused by restoreOriginals writing to the view.
        if (updating)
            return;

        // applyState may call the tracked method again for the same property; the inProgress set
        // stops that recursion, and finally clears the entry so later calls are tracked.
        if (inProgress.contains(property))
            return;

        try {
            inProgress.add(property);

            if (DebugFlags.traceMethods) {
                MethodTracer.trace(property, method);
            }

            scheduleUpdate(property);
            applyState();
        } finally {
            inProgress.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void fireStartActions() {
        int mode = ViewBindingManager.instanceCount;
        for (ViewAction a : actions) {
            // Only actions whose trigger equals the start trigger string are dispatched;
            // fireStopActions does the same with the stop trigger.
            if (a.getTrigger().equals(strings[13])) {
                eventSink.dispatch(a.getPayload());
            }
            if (mode != 0)
                break;
        }
    }

    @Override
    public void fireStopActions() {
        int mode = ViewBindingManager.instanceCount;
        for (ViewAction a : actions) {
            if (a.getTrigger().equals(strings[18])) {
                eventSink.dispatch(a.getPayload());
            }
            if (mode != 0)
                break;
        }
    }

    static final String TAG = BaseViewBinding.class.getSimpleName();

    /**
     * Filled once at class load by the block below; the trace texts, JSON keys and trigger names
     * above are read from it by index.
     */
    private static final String[] strings;
    static {
        // each character is XOR-ed with a rolling five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        String[] sa = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] ca = encoded[n].toCharArray();
            int i = 0;
            while (i < ca.length) {
                switch (i % 5) {
                    case 0:
                        ca[i] = ((char) (ca[i] ^ 75));
                        break;
                    case 1:
                        ca[i] = ((char) (ca[i] ^ 113));
                        break;
                    case 2:
                        ca[i] = ((char) (ca[i] ^ 18));
                        break;
                    case 3:
                        ca[i] = ((char) (ca[i] ^ 11));
                        break;
                    default:
                        ca[i] = ((char) (ca[i] ^ 98));
                        break;
                }
                i++;
            }

            sa[n] = new String(ca).intern();
        }
        strings = sa;
    }

    /**
     * Replaced as a whole by refresh and refreshChildren, never changed in place.
     */
    private List<ViewBinding> children;
    private Integer position;
    private ViewNode parentNode;
    private boolean frozen;
    ViewState currentState;
    private Integer lastVersion;
    private List<ViewAction> actions;

    /**
     * The value each property had before the library changed it, used for restoring, for export
     * and by the value source.
     */
    Map<ViewProperty<?, ?, ?>, Object> originalValues;

    private final ViewBindingManager factory;
    boolean updating = false;

    private final Set<ViewProperty<?, ?, ?>> inProgress = new HashSet<>();

    /**
     * A weak reference, so the binding does not keep a detached view alive.
     */
    private final WeakReference<View> viewRef;
    final PropertyRegistry propertyResolver;
    private final MainThreadScheduler scheduler;
    private final PayloadSink eventSink;

    public BaseViewBinding(View view, ViewNode parent, Integer position, ViewBindingManager factory) {
        int mode = ViewBindingManager.instanceCount;
        actions = new ArrayList<>();
        viewRef = new WeakReference<>(view);
        parentNode = parent;
        this.position = position;
        originalValues = new HashMap<>();
        this.factory = factory;
        this.propertyResolver = factory.getPropertyRegistry();
        this.scheduler = factory.getScheduler();
        this.eventSink = factory.getEventSink();
        children = new ArrayList<>();
        // Starting from an empty state with no children means a first applyState that also builds
        // an empty state changes nothing.
        currentState = ViewState.empty();
        if (mode != 0) {
            Log2.counter++;
        }
    }
}
