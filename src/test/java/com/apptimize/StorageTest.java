/*
 * Exercises the persistence layer directly: PreferenceStore over shared preferences,
 * FileStorageLock, LongValueStore with its JSON round trip, PersistedSettings driven by a test
 * Setting and SyncedStore, and the first install time read from PackageInfo. Tests build their own
 * stores against the Robolectric application context. A second PreferenceStore is made through its
 * private constructor, so a test can check what another instance reads back from the same storage.
 * Several tests pin down how values under the blank key share one slot.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built with true, so settings saved through it persist; the non-persistent test builds a
     * second context with false.
     */
    private final SdkContext sdk = new SdkContext(app, new AppConfig(true));

    private PreferenceStore newPreferenceStore() throws Exception {
        // The constructor is private; setAccessible lets the test make an instance apart from the
        // singleton, over the same preferences.
        Constructor<PreferenceStore> ctor = PreferenceStore.class.getDeclaredConstructor(SdkContext.class);
        ctor.setAccessible(true);
        return ctor.newInstance(sdk);
    }

    @Test
    public void preferencesComeBackInTheNextCallAndInANewStore() throws Exception {
        PreferenceStore.initialize(sdk);
        PreferenceStore store = PreferenceStore.getInstance();
        store.putBoolean(app, "b", true);
        store.putLong(app, "l", 42L);
        store.putString(app, "s", "text");
        // execute hands over both the preferences and an editor, so a read-modify-write happens in
        // one call: 42 read back, 43 written.
        store.execute(app, new PreferenceEditor() {
            @Override
            public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
                editor.putLong("l", prefs.getLong("l", 0) + 1);
            }
        });
        assertTrue(store.getBoolean(app, "b", false));
        assertEquals("text", store.getString(app, "s", null));

        PreferenceStore other = newPreferenceStore();
        // A separate instance reads 43, so the edit reached the shared storage and was not held
        // inside the first store.
        assertEquals(43L, other.getLong(app, "l", 0));
        // Clearing through one instance affects the other as well: "l" falls back to the default 7
        // and "s" to null.
        other.clear(app);
        assertEquals(7L, store.getLong(app, "l", 7));
        assertNull(store.getString(app, "s", null));
    }

    @Test
    public void valuesUnderOneBlankKeyShareOneSlotAndAClashGivesTheDefault() throws Exception {
        PreferenceStore store = newPreferenceStore();
        store.putString(app, "", "[\"1\"]");
        // Writing a boolean under the same key replaces the string stored there a line earlier.
        store.putBoolean(app, "", true);
        assertTrue(store.getBoolean(app, "", false));
        // The string was replaced; reading the boolean slot as a string fails and gives the default.
        assertEquals("none", store.getString(app, "", "none"));
    }

    @Test
    public void fileLockOnTheBlankFileNameFailsSoReadsGiveDefaultsAndWritesAreDropped() throws Exception {
        PreferenceStore store = newPreferenceStore();
        store.putLong(app, "kept", 5L);
        // Once initStorage has run, every read returns the caller's default and every write is
        // dropped, so even "kept", stored beforehand, reads as -1.
        store.initStorage(app);
        store.putLong(app, "lost", 9L);
        assertEquals(-1L, store.getLong(app, "lost", -1L));
        assertEquals(-1L, store.getLong(app, "kept", -1L));
        // Boolean and string reads also return their defaults, true and "none".
        assertTrue(store.getBoolean(app, "b", true));
        assertEquals("none", store.getString(app, "s", "none"));
    }

    @Test
    public void fileStorageLocksAndUnlocksAFile() throws Exception {
        File file = new File(app.getFilesDir(), "lock");
        FileStorageLock storage = new FileStorageLock(file);
        // Two rounds show that a released lock can be taken again by the same object; the lock
        // file is left on disk afterwards.
        for (int i = 0; i < 2; i++) {
            storage.acquire();
            storage.release();
        }
        assertTrue(file.isFile());
    }

    @Test
    public void longValuesPerIdRefreshAndSurviveATextRoundTrip() throws Exception {
        LongValueStore store = new LongValueStore();
        // refreshValues returns true only when the id set changes: the first call adds ids 1 and 2
        // at base -1, and the identical second call returns false. addIfAbsent keeps the first
        // value per id: 1 to 10 is kept, 11 is refused, and 3 to 30 is added. The base map holds
        // only the refreshed ids.
        assertTrue(store.refreshValues(new HashSet<>(Arrays.asList(1L, 2L)), -1L));
        assertFalse(store.refreshValues(new HashSet<>(Arrays.asList(1L, 2L)), -1L));
        assertTrue(store.addIfAbsent(1L, 10L));
        assertFalse(store.addIfAbsent(1L, 11L));
        assertTrue(store.addIfAbsent(3L, 30L));
        Map<Long, Long> base = new HashMap<>();
        base.put(1L, -1L);
        base.put(2L, -1L);
        assertEquals(base, store.getBaseValues());

        // Refreshing to {1} drops id 2 and the extra for id 3, leaving only 1 to 10 in the extras.
        assertTrue(store.refreshValues(Collections.singleton(1L), -1L));
        assertEquals(Collections.singletonMap(1L, 10L), store.getExtraValues());

        // The JSON is turned into a string and parsed again, so the round trip goes through text.
        LongValueStore read = LongValueStore.fromJson(new JSONObject(store.toJson().toString()));
        assertEquals(Collections.singletonMap(1L, 10L), read.getExtraValues());
        // Both maps are written under the one blank key, so the extras are read back as the base too.
        assertEquals(read.getExtraValues(), read.getBaseValues());
    }

    /**
     * Test setting stored under "counter". value is what save writes, loaded records what load
     * passes to setValue, and remove makes shouldRemove true; keeping written and loaded values
     * apart lets a test tell a fresh load from a stale value.
     */
    private static class Holder implements Setting<Long> {
        Long value;
        Long loaded;
        boolean remove;

        @Override
        public String getKey() {
            return "counter";
        }

        @Override
        public void setValue(Long value) {
            loaded = value;
        }

        @Override
        public Long getValue() {
            return value;
        }

        @Override
        public boolean shouldRemove() {
            return remove;
        }
    }

    /**
     * Does nothing on refresh, reports a constant checksum and counts onSaved calls. The count is
     * volatile so awaitSaves, sleeping on the test thread, sees increments from delayed flushes.
     */
    private static class CountingStore implements SyncedStore {
        volatile int saves;

        @Override
        public void refresh() {
        }

        @Override
        public long computeChecksum() {
            return 0;
        }

        @Override
        public void onSaved() {
            saves++;
        }
    }

    /**
     * A new PersistedSettings and a new Holder load from storage, so the result shows what is
     * stored and not what any other instance holds in memory.
     */
    private Holder load(SdkContext context) {
        Holder holder = new Holder();
        PersistedSettings settings = new PersistedSettings(new CountingStore(), new StorageProvider(context), context);
        settings.register(PersistedSettings.longParser, holder);
        settings.load();
        return holder;
    }

    /**
     * Waits up to 200 × 20 ms, four seconds, then returns silently and leaves the following
     * assertion to fail.
     */
    private static void awaitSaves(CountingStore synced, int saves) throws InterruptedException {
        for (int i = 0; i < 200 && synced.saves < saves; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void settingsAreSavedLoadedRemovedAndFlushedAfterADelay() throws Exception {
        CountingStore synced = new CountingStore();
        Holder holder = new Holder();
        PersistedSettings settings = new PersistedSettings(synced, new StorageProvider(sdk), sdk);
        settings.register(PersistedSettings.longParser, holder);
        holder.value = 12L;
        // A direct save writes 12 and calls onSaved once, before returning.
        settings.save();
        assertEquals(1, synced.saves);
        assertEquals(Long.valueOf(12L), load(sdk).loaded);

        // Removing by key deletes the stored entry, so a fresh load never calls setValue.
        settings.remove("counter");
        assertNull(load(sdk).loaded);

        holder.value = 13L;
        // flushAfter saves after a 50 ms delay and scheduleFlush after its own delay; each raises
        // the save count by one.
        settings.flushAfter(50);
        awaitSaves(synced, 2);
        assertEquals(Long.valueOf(13L), load(sdk).loaded);
        holder.value = 14L;
        settings.scheduleFlush();
        awaitSaves(synced, 3);
        assertEquals(Long.valueOf(14L), load(sdk).loaded);

        // With shouldRemove true, save deletes the entry instead of writing 14.
        holder.remove = true;
        settings.save();
        assertNull(load(sdk).loaded);
    }

    @Test
    public void disabledOrNonPersistentSettingsNeitherLoadNorSave() {
        CountingStore synced = new CountingStore();
        Holder holder = new Holder();
        PersistedSettings settings = new PersistedSettings(synced, new StorageProvider(sdk), sdk);
        settings.register(PersistedSettings.longParser, holder);
        holder.value = 5L;
        settings.save();

        // Shares the counting store but uses a non-persistent context: its save of 6 reaches
        // neither storage nor the count, and a fresh load still reads 5.
        SdkContext noPersistence = new SdkContext(app, new AppConfig(false));
        PersistedSettings unsaved = new PersistedSettings(synced, new StorageProvider(noPersistence), noPersistence);
        unsaved.register(PersistedSettings.longParser, holder);
        holder.value = 6L;
        unsaved.save();
        assertEquals(Long.valueOf(5L), load(sdk).loaded);

        // Once disabled, save and load do nothing: loaded stays null, storage keeps 5, and the
        // count stays at the single save from the start.
        settings.disable();
        holder.value = 7L;
        holder.loaded = null;
        settings.save();
        settings.load();
        assertNull(holder.loaded);
        assertEquals(Long.valueOf(5L), load(sdk).loaded);
        assertEquals(1, synced.saves);
    }

    @Test
    public void unparsableStoredSettingIsSkipped() {
        Holder holder = new Holder();
        holder.loaded = 1L;
        // Writes an unparsable value under "counter" straight through the storage writer,
        // committing before closing it.
        StorageWriter writer = new StorageProvider(sdk).getStorage().openWriter();
        writer.write("counter", "not a number");
        writer.commit();
        writer.close();
        PersistedSettings settings = new PersistedSettings(new CountingStore(), new StorageProvider(sdk), sdk);
        settings.register(PersistedSettings.longParser, holder);
        // The parse fails, so load skips the entry and never calls setValue; loaded keeps its 1.
        settings.load();
        assertEquals(Long.valueOf(1L), holder.loaded);
    }

    @Test
    public void packageInstallTimeComesFromThePackageManager() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
        // Reinstalls the package through the shadow with a known firstInstallTime, which
        // getFirstInstallTime must return.
        info.firstInstallTime = 1234L;
        shadowOf(pm).installPackage(info);
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), 0);
        assertEquals(1234L, PackageInstallTimes.getFirstInstallTime(installed));
    }
}
