/*
 * Drives ViewBindingManager directly on a Robolectric activity whose layout holds two TextViews,
 * "Hello" and "World". Each test builds a TreeNode of changes and binds it to a view. It then
 * idles the main looper so queued work runs, and checks the views. Calling update() with a new
 * tree applies the new changes and restores the originals of any property the new tree lacks.
 * Other tests go through Apptimize.setup and configure() to reach activities, dialogs and popups,
 * or test ImageLoader, the converters and the fragment tasks on their own. Global hook and SDK
 * state is reset after each test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Visual changes on an activity's views: binding, apply/restore, re-apply, values, images, tracking. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    private LinearLayout layout;
    private TextView first;
    /**
     * Receives what the manager dispatches; root() adds a "shown" listener, so a change that is
     * applied shows up here.
     */
    private final List<Object> sink = new ArrayList<>();
    private PropertyRegistry registry;
    private ViewBindingManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        first = new TextView(activity);
        first.setText("Hello");
        TextView second = new TextView(activity);
        second.setText("World");
        layout.addView(first);
        layout.addView(second);
        activity.setContentView(layout);
        // Lets the main-thread work queued by setting the content view run before anything is
        // bound.
        idle();
        registry = new PropertyRegistry();
        // The registry and the manager refer to each other: the manager is built with the registry
        // and then handed back to it, both before the properties are registered.
        manager = new ViewBindingManager(activity.getClassLoader(), registry, new MainThreadScheduler(), sink::add,
                new SdkContext(activity, new AppConfig(false)));
        registry.setBindingManager(manager);
        ViewProperties.registerAll(registry, images().newRequest());
    }

    @After
    public void tearDown() {
        // Hooks are static, so the engine and installed flag that one test sets are reset here,
        // and later tests run unhooked.
        HookRegistry.useEngine(null);
        HookRegistry.setInstalled(false);
        Apptimize.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AttributeMap select(String... keyValue) {
        // No arguments give an empty selector; otherwise only the first key and value are used,
        // and a single argument would throw.
        return new AttributeMap(keyValue.length == 0 ? Collections.<String, Object>emptyMap()
                : Collections.<String, Object>singletonMap(keyValue[0], keyValue[1]));
    }

    /** A root whose changes set properties of the layout's children whose text is "Hello", and dispatch "shown". */
    private static TreeNode root(Object... propertyValues) {
        return root(select("text", "Hello"), propertyValues);
    }

    private static TreeNode root(AttributeMap child, Object... propertyValues) {
        // The path has two levels: an empty selector for the bound view itself and the given
        // selector for its child.
        List<AttributeMap> path = Arrays.asList(select(), child);
        List<ValueListener> changes = new ArrayList<>();
        // Arguments come in name/value pairs: ("text", "Bye", "visibility", 4) makes two changes.
        // An odd count throws when i + 1 is read, and a name that is not a String fails the cast.
        for (int i = 0; i < propertyValues.length; i += 2) {
            changes.add(new TypedValueListener(path, (String) propertyValues[i], propertyValues[i + 1]));
        }
        // The "shown" listener goes last, after every property change.
        changes.add(new ValueListener(path, "shown"));
        return new TreeNode(new ViewState(1, changes));
    }

    /** With blank keys a snapshot is {"": position}. */
    private static AttributeMap at(int position) {
        return new AttributeMap(Collections.<String, Object>singletonMap("", position));
    }

    @Test
    public void bindsEachViewOnceWithItsKindAndExportsWithBlankKeys() {
        ListView list = new ListView(activity);
        layout.addView(list);
        // The layout gets a group binding, a plain TextView a base binding and the ListView an
        // adapter binding; binding the same view again returns the existing binding rather than a
        // new one.
        ViewBinding top = manager.bindView(layout, root(), 0);
        assertEquals(ViewGroupBinding.class, top.getClass());
        assertEquals(BaseViewBinding.class, manager.getBinding(first).getClass());
        assertEquals(AdapterBinding.class, manager.getBinding(list).getClass());
        assertSame(top, manager.bindView(layout, root(), 0));
        // every key is blank: the last one written (the properties) is all that is left
        JSONObject json = manager.getBinding(first).getJson();
        assertEquals(1, json.length());
        assertEquals("Hello", json.getJSONArray("").getJSONObject(0).get(""));
    }

    @Test
    public void appliesStateAndRestoresWhatANewStateLacks() {
        // a colour has one blank key, which sets every channel (and exports alpha only, so 1.0 would read as set)
        ViewBinding top = manager.bindView(layout, root("text", "Bye", "visibility", View.INVISIBLE,
                "textColor", new JSONObject().put("", 0.5)), 0);
        idle();
        assertEquals(Collections.singletonList("shown"), sink);
        assertEquals("Bye", first.getText().toString());
        // 0.5 of 255 is 127.5, kept as 127 = 0x7F, and this value fills all four channels of the
        // colour.
        assertEquals(0x7F7F7F7F, first.getCurrentTextColor());
        assertEquals(View.INVISIBLE, first.getVisibility());
        // The second child does not match the text selector and is left alone.
        assertEquals("World", ((TextView) layout.getChildAt(1)).getText().toString());
        // the selector still matches the original text; visibility is restored
        top.update(root("text", "Bye"), 0);
        idle();
        assertEquals("Bye", first.getText().toString());
        assertEquals(View.VISIBLE, first.getVisibility());
        // an original that cannot be set back does not stop the restore of the others
        ((BaseViewBinding) manager.getBinding(first)).originalValues.put(registry.findProperty(first, "visibility"), "bad");
        top.update(root(), 0);
        idle();
        assertEquals("Hello", first.getText().toString());
    }

    @Test
    public void reappliesTheVariantWhenTheAppOverwritesAProperty() throws Exception {
        // hooking as on a device where it works: the engine records what it is asked to patch
        HookRegistry.useEngine(new HooksTest.RecordingEngine());
        HookRegistry.setInstalled(true);
        // Registers the text property and has the recording engine hook its setter, so a write by
        // the app is reported back to the binding.
        registry.registerAndHook(registry.findProperty(first, "text"));
        ViewBinding top = manager.bindView(layout, root(at(0), "text", "Bye"), 0);
        idle();
        first.setText("App");
        // Calls the hook as the patched setText would after the app's write, so the binding sees
        // the overwrite and puts the variant's text back.
        HookRegistry.invokeHooked(first, TextView.class.getMethod("setText", CharSequence.class), null, "App");
        idle();
        assertEquals("Bye", first.getText().toString());
        top.update(root(at(0)), 0);
        idle();
        // Once the change is removed, the restored value is the app's latest write, "App", not the
        // "Hello" recorded at binding.
        assertEquals("App", first.getText().toString());
    }

    private static TextView label(Context context) {
        TextView label = new TextView(context);
        label.setText("Hello");
        return label;
    }

    /** The label's text change; one level per view from the window's root down to the label, selected by its text. */
    private static JSONObject change(TextView label) {
        JSONArray path = new JSONArray();
        // Walks up the parents while they are Views and adds one empty level for each, so the path
        // length matches the window's real hierarchy, whatever the decor adds.
        for (ViewParent parent = label.getParent(); parent instanceof View; parent = parent.getParent()) {
            path.put(new JSONObject());
        }
        path.put(new JSONObject().put("text", "Hello"));
        return new JSONObject().put("path", path).put("type", "text").put("value", "Bye");
    }

    /** Hands in, as the server's answer, the configuration whose experiment makes these changes. */
    private static void configure(JSONObject... changes) throws Exception {
        JSONObject config = new JSONObject(StartTest.CONFIG);
        // Copies the shared configuration and appends to its first experiment a "details" value
        // that carries the changes.
        config.getJSONArray("experiments").getJSONObject(0).getJSONArray("values").put(new JSONObject()
                .put("kind", "details").put("value", new JSONObject().put("changes", new JSONArray(Arrays.asList(changes)))));
        StartTest.configure(config);
    }

    @Test
    public void aChangeReachesTheActivityInFrontAndARemovedOneIsRestoredOnAScreenReturnedTo() throws Exception {
        // each screen's content is there when it comes to the front, as an app's onCreate sets it
        TextView a = label(activity);
        ActivityController<Activity> screenA = Robolectric.buildActivity(Activity.class).setup();
        screenA.get().setContentView(a);
        // Setup is done with screen A, which is in front when the configuration arrives.
        Apptimize.setup(screenA.get(), "app-key", new ApptimizeOptions());
        idle();
        configure(change(a));
        StartTest.await(() -> "Bye".contentEquals(a.getText()));
        // With A paused and B brought to the front, B's label, selected by the same text, gets the
        // change too.
        screenA.pause();
        TextView b = label(activity);
        ActivityController<Activity> screenB = Robolectric.buildActivity(Activity.class).create();
        screenB.get().setContentView(b);
        screenB.start().resume();
        StartTest.await(() -> "Bye".contentEquals(b.getText()));
        StartTest.configure(new JSONObject(StartTest.CONFIG).put("version", 2)); // a new version without the change
        // Version 2 lacks the change, so B, which is in front, is restored; A is restored once it
        // resumes.
        StartTest.await(() -> "Hello".contentEquals(b.getText()));
        screenA.resume();
        StartTest.await(() -> "Hello".contentEquals(a.getText()));
    }

    @Test
    public void dialogsAndPopupsShownAreShownTheChangesUntilDismissed() throws Exception {
        // The context that StartTest.start() returns is what the dialog is built on.
        Dialog dialog = new Dialog(StartTest.start());
        TextView inDialog = label(activity);
        dialog.setContentView(inDialog);
        TextView inPopup = label(activity);
        PopupWindow popup = new PopupWindow(inPopup);
        configure(change(inDialog), change(inPopup));
        // the listener, called as the show and dismiss hooks (unbound: their method names are blank) would call it
        PopupListener listener = Apptimize.experimentHost.popupHooks.callbacks.get(0);
        listener.onDialogShown(dialog);
        listener.onPopupShown(popup);
        StartTest.await(() -> "Bye".contentEquals(inDialog.getText()) && "Bye".contentEquals(inPopup.getText()));
        // After dismissal the popup is no longer tracked, so the later restore reaches only the
        // dialog and the popup keeps "Bye".
        listener.onPopupDismissed(popup);
        StartTest.configure(new JSONObject(StartTest.CONFIG).put("version", 2)); // the dialog on screen is restored
        StartTest.await(() -> "Hello".contentEquals(inDialog.getText()));
        assertEquals("Bye", inPopup.getText().toString());
    }

    @Test
    public void convertersShareOneShape() {
        TypeConverter<JSONObject, ColorStateList> colors = new ColorStateListJsonAdapter();
        // one blank key holds every channel: alpha is what comes back, in every channel
        assertEquals(0x80808080, colors.fromJson(colors.toJson(ColorStateList.valueOf(0x80FF4020))).getDefaultColor());
        // A null text exports as an empty string.
        assertEquals("", new CharSequenceConverter().toJson(null));
        assertEquals(Integer.valueOf(7), new IntegerValueConverter().toJson(new IntegerValueConverter().fromJson(7)));
        // Whatever value it is given, the null converter exports JSONObject.NULL.
        assertSame(JSONObject.NULL, new JsonNullConverter().toJson(new JsonNullConverter().fromJson("x")));
        // The wrapped converter ignores its input and exports an empty object, so any id seen
        // after the round trip can only come from the wrapper.
        TypeConverter<JSONObject, PropertyValue> plain = new TypeConverter<JSONObject, PropertyValue>() {
            @Override public PropertyValue fromJson(JSONObject json) { return DrawableValue.of(new ColorDrawable(Color.RED)); }
            @Override public JSONObject toJson(PropertyValue value) { return new JSONObject(); }
            @Override public Class<JSONObject> getJsonClass() { return JSONObject.class; }
            @Override public Class<PropertyValue> getValueClass() { return PropertyValue.class; }
        };
        TypeConverter<JSONObject, PropertyValue> entities = EntityJsonConverter.wrap(plain);
        JSONObject exported = entities.toJson(entities.fromJson(new JSONObject().put("", new JSONObject().put("id", 3))));
        assertEquals(3, exported.getJSONObject("").getInt("id"));
    }

    @Test
    public void theBackgroundPropertyAppliesAColourAndRestoresTheViewsOwnStateList() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE));
        first.setBackground(states);
        // the background (named blank, as the image loader's reserved names are): a state list keeping the view's own
        // pressed drawable fails to merge, as blank method names leave state lists unreadable
        JSONObject pressed = new JSONObject().put("state", new JSONArray().put(android.R.attr.state_pressed));
        // The property named "" is the background; the first state offers only a pressed-state
        // list.
        ViewBinding top = manager.bindView(layout, root("", new JSONObject().put("states", new JSONArray().put(pressed))), 0);
        idle();
        // The merge failed, so the view keeps its own drawable instance.
        assertSame(states, first.getBackground());
        top.update(root("", new JSONObject().put("color", new JSONObject().put("", 0.5))), 0);
        idle();
        // A colour of 0.5 gives 0x7F in every channel, as with the text colour.
        assertEquals(0x7F7F7F7F, ((ColorDrawable) first.getBackground()).getColor());
        top.update(root(), 0);
        idle();
        // Dropping all changes puts back the very state list the view had, not a copy.
        assertSame(states, first.getBackground());
    }

    private ImageLoader images() {
        // Each call builds a fresh loader with its own single-thread executor.
        return new ImageLoader(activity, new MainThreadScheduler(), Executors.newSingleThreadExecutor(),
                new ConnectivityMonitor(activity), new SdkContext(activity, new AppConfig(false)));
    }

    /** Details whose one change sets an image property (with blank names: "") to {"": uri}. */
    private static List<ExperimentDetails> imageChange(URI uri) {
        JSONObject change = new JSONObject().put("path", new JSONArray()).put("type", "")
                .put("value", new JSONObject().put("", uri.toString()));
        return Collections.singletonList(ExperimentDetails.fromJson(new JSONObject().put("changes", new JSONArray().put(change))));
    }

    @Test
    public void prefetchAlwaysCallsBackEveryCaller() throws Exception {
        ImageLoader loader = images();
        List<String> called = new ArrayList<>();
        // An empty list of details still calls back.
        loader.prefetch(Collections.<ExperimentDetails>emptyList(), () -> called.add("none"));
        // no scheme name matches, so nothing is fetched; a later request keeps an earlier callback
        List<ExperimentDetails> remote = imageChange(new URI("http://127.0.0.1:9/a.png"));
        loader.prefetch(remote, () -> called.add("first"));
        loader.prefetch(imageChange(new URI("nothing")), () -> called.add("second"));
        idle();
        // After idling, each callback has run once, in the order the requests were made.
        assertEquals(Arrays.asList("none", "first", "second"), called);
        // Nothing was fetched, so the remote image is not reported as cached.
        assertFalse(loader.isAllCached(remote));
    }

    /**
     * Native graphics mode lets Robolectric really encode and decode the PNG, so the sizes read
     * back are real.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesLoadFromTheDiskCacheAndUnusedOnesAreTrimmed() throws Exception {
        ImageLoader loader = images();
        URI uri = new URI("http://127.0.0.1:9/a.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4×3 PNG is stored in the disk cache under the URI, so no download is needed.
        loader.diskCache.store(uri, png.toByteArray());
        // A file the loader did not write, placed in its cache directory, which the trim is
        // expected to delete.
        File leftover = new File(new File(activity.getCacheDir(), "ImageLoader"), "left-by-an-earlier-run");
        assertTrue(leftover.createNewFile());
        List<ExperimentDetails> details = imageChange(uri);
        // A one-element array lets the lambda set the flag.
        boolean[] loaded = new boolean[1];
        // The anonymous configuration only supplies its rules; runInline loads their images and
        // has called back by the time it returns.
        loader.runInline(new Configuration(new JSONObject()) {
            @Override protected JSONObject toJson() { return null; }
            @Override public int getType() { return 0; }
            @Override public List<ExperimentDetails> getRules() { return details; }
        }, () -> loaded[0] = true);
        assertTrue(loaded[0]);
        assertTrue(loader.isAllCached(details));
        // The decoded drawable keeps the stored width, 4.
        assertEquals(4, ((BitmapDrawable) loader.drawableCache.get(uri)).getBitmap().getWidth());
        // a completed request trims the cache, keeping the image in use
        loader.prefetch(details, () -> { });
        idle();
        assertFalse(leftover.exists());
        // The image in use survives the trim: it still loads, with its height of 3.
        assertEquals(3, loader.downloader.loadBitmap(uri).getHeight());
    }

    @Test
    public void listBindingsFollowAdapterPositionsAsTheListScrolls() {
        List<String> items = new ArrayList<>();
        // Sixty items make the list scroll, so adapter positions and child indices differ.
        for (int i = 0; i < 60; i++) {
            items.add("Item " + i);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        idle();
        manager.bindView(list, new TreeNode(new ViewState(1, Collections.singletonList(
                new TypedValueListener(Arrays.asList(select(), at(40)), "text", "Picked")))), 0);
        idle();
        list.setSelection(38);
        idle();
        assertEquals(38, list.getFirstVisiblePosition());
        // After scrolling to 38, child index 2 shows position 40 (38 + 2) and gets the text, while
        // index 1, at position 39, is left as it was.
        assertEquals("Picked", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals("Item 39", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void nodeTaskBindsViewsAddedSinceTheLastRefresh() {
        ViewBinding top = manager.bindView(layout, root("text", "Bye"), 0);
        TextView added = new TextView(activity);
        added.setText("Hello");
        layout.addView(added);
        // The added child did not exist at bind time; running a node task over the top binding
        // binds it and applies the change.
        new NodeTask(null, top).run();
        idle();
        assertEquals("Bye", added.getText().toString());
    }

    @Test
    public void fragmentTasksAttachOneRootPerNameClassAndPosition() {
        TreeNode root = new TreeNode(ViewState.empty());
        ViewState state = new ViewState(2, Collections.<ValueListener>emptyList());
        // Two tasks at position 1, one named by the String "fragment", the other by the Integer 5.
        new FragmentTask(new FragmentCallback(state), "fragment", 1, root).run();
        new FragmentTask(new FragmentCallback(state), 5, 1, root).run();
        TreeNode strings = root.attach(new ClassPairKey("", String.class, null, 1), null);
        assertSame(state, strings.getState());
        // A key with the String class reaches the first task's node; the Integer class leads to a
        // different node.
        assertNotSame(strings, root.attach(new ClassPairKey("", Integer.class, null, 1), null));
        // No task was run for position 2, so attaching makes a new node with no state.
        assertSame(null, root.attach(new ClassPairKey("", String.class, null, 2), null).getState());
    }
}
