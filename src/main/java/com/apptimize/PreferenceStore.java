/*
 * Keeps a single process-wide instance for reading and writing typed values in one
 * shared-preferences file per app package. Each getter and setter wraps its work in a small task
 * object and hands it to runWithStorage, which holds the storage lock while the task runs. Getters
 * read back an AtomicReference seeded with the default, so a load that fails before storing a
 * value yields the default. initialize must run before getInstance returns anything but null.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads and writes values in the app's shared preferences.
 */
public class PreferenceStore {
    private static final String tag = PreferenceStore.class.getSimpleName();

    /**
     * Only the first call creates the instance; later calls keep the original settings.
     */
    public static void initialize(SdkContext settings) {
        if (instance == null) {
            instance = new PreferenceStore(settings);
        }
    }
    public static PreferenceStore getInstance() {
        return instance;
    }
    private PreferenceStore(SdkContext settings) {
        this.settings = settings;
        storage = new MemoryStorageLock();
    }

    private static PreferenceStore instance = null;

    private SdkContext settings = null;

    final SharedPreferences getPreferences(Context c) {
        int mode = 0;
        // MULTI_PROCESS is added only on Honeycomb and later; older versions open the file with
        // mode 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode |= StorageMode.MULTI_PROCESS;
        }
        // A fixed prefix plus the package name gives each app package its own file.
        return c.getSharedPreferences(resourceStrings[1] + c.getPackageName(), mode);
    }
    
    public synchronized boolean getBoolean(Context c, String key, boolean defaultValue) {
        // Uses the application context so the task keeps no reference to a shorter-lived context
        // such as an activity.
        Context app = c.getApplicationContext();
        final AtomicReference<Boolean> value = new AtomicReference<>(defaultValue);
        runWithStorage(new PreferenceBooleanLoader(this, value, app, key, defaultValue));
        return value.get();
    }
    
    public synchronized void putBoolean(Context c, String key, boolean value) {
        // Writes go through execute, which wraps the writer in an edit task so it runs under the
        // same lock as reads.
        execute(c.getApplicationContext(), new PreferenceBooleanWriter(this, key, value));
    }

    public synchronized long getLong(Context c, String key, long defaultValue) {
        Context app = c.getApplicationContext();
        final AtomicReference<Long> value = new AtomicReference<>(defaultValue);
        runWithStorage(new PreferenceLongLoader(this, value, app, key, defaultValue));
        return value.get();
    }
    
    public synchronized void putLong(Context c, String key, long value) {
        execute(c.getApplicationContext(), new PreferenceLongWriter(this, key, value));
    }
    
    public synchronized String getString(Context c, String key, String defaultValue) {
        Context app = c.getApplicationContext();
        final AtomicReference<String> value = new AtomicReference<>(defaultValue);
        runWithStorage(new PreferenceStringLoader(this, value, app, key, defaultValue));
        return value.get();
    }
    
    public synchronized void putString(Context c, String key, String value) {
        execute(c.getApplicationContext(), new PreferenceStringWriter(this, key, value));
    }
    
    public synchronized void execute(Context c, PreferenceEditor editor) {
        Context app = c.getApplicationContext();
        runWithStorage(new PreferenceEditTask(this, app, editor));
    }

    public synchronized void clear(Context c) {
        execute(c.getApplicationContext(), new PreferenceClearer(this));
    }
    
    /**
     * Set to a MemoryStorageLock by the constructor and replaced by a file-based lock in
     * initStorage; runWithStorage reads it on each call.
     */
    private StorageLock storage;
    
    public void initStorage(Context c) {
        storage = new FileStorageLock(new File(c.getFilesDir(), resourceStrings[2]));
    }
    
    private void runWithStorage(Runnable task) {
        try { 
            // Acquire sits outside the inner try, so release runs only after a successful acquire;
            // a failed acquire skips the task and is logged below.
            this.storage.acquire();
            try {
                task.run();
            } finally {
                this.storage.release();
            }
        } catch (IOException | ClassCastException ioe) {
            Log2.logError(tag, resourceStrings[0], ioe);
        }
    }
    
    private static final String[] resourceStrings = { decode(""), decode(""), decode("") };

    // Reverses the XOR applied to the string constants of this class.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
