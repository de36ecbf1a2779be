/*
 * Loads and caches image drawables whose URIs come from typed values in experiment details.
 * resolveUris sends each typed value through a converter for its type, and all converters feed one
 * BatchQueue that collects the URIs. requestAll raises a version counter and starts a load for
 * each URI that is not in memory, using a method chosen by its scheme, and records each URI in
 * pendingUris. Loads finish through onBitmapLoaded, onLoadFailed or handleResponse. Each removes
 * its URI, and checkComplete posts a VersionCompleteTask once nothing is pending for the current
 * version. Shared state is guarded by synchronizing on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements Lifecycle, SyncedStore {
    /**
     * Text looked up by index, used for log messages, URI scheme names, a data prefix and JSON
     * keys.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Strings are stored XOR-masked and unmasked once at class load.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, so index 6 uses 6 % 5 = 1, giving mask 75.
            switch (index % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    final static String TAG = ImageLoader.class.getSimpleName();

    final Context context;
    private final MainThreadScheduler poster;
    final SdkContext sdkContext;
    CaptureSession listener;
    final DownloadManager downloader;

    RetryPolicy pollPolicy;
    CounterReporter fetcher;

    Map<URI, Drawable> drawableCache = new HashMap<>();
    /**
     * Maps each drawable back to its URI; WeakHashMap holds keys weakly, so this lookup does not
     * keep a drawable alive.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<>();
    /**
     * URIs still awaited for the current version; once it is empty, checkComplete treats that
     * version as done.
     */
    private Set<URI> pendingUris = new HashSet<>();

    /**
     * Version recorded for each URI sent to the listener, so handleResponse can pass the right
     * version to checkComplete.
     */
    private Map<URI, Integer> requestVersions = new HashMap<>();

    /**
     * Completion runnables keyed by request version; requestAll folds every earlier entry into the
     * newest version.
     */
    Map<Integer, List<Runnable>> callbacks = new ConcurrentHashMap<>();

    final DiskCache diskCache = new DiskCache(this);

    private BatchQueue batchQueue;
    private Map<String, TypeConverter<?, ?>> parsers;

    /**
     * Raised by each requestAll; checkComplete ignores any version other than the latest.
     */
    private int version = 0;

    private static final Set<String> reservedKeys = Collections.unmodifiableSet(
            new ImagePropertyNames());

    public static boolean isReserved(String key) {
        return reservedKeys.contains(key);
    }

    @Override
    public void onPause() {}

    private void removeFromDiskCache(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Log2.forceWarning(TAG, STRINGS[17], e);
        }

        // A malformed string is only logged; touch runs just for a URI that parses.
        if (uri != null) {
            diskCache.touch(uri);
        }
    }

    private void fetchUri(String uriString) {
        // Must be called on the dispatcher's owning thread; it requests a single URI with a
        // CompletionCallback.
        sdkContext.getDispatcher().assertOwner();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Log2.forceWarning(TAG, STRINGS[3], e);
        }

        if (uri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);

            requestAll(uris, new CompletionCallback(this));
        }
    }

    @Override
    public long computeChecksum() {
        // Always reports 0, so the checksum never reflects cached images.
        return 0l;
    }

    @Override
    public void onResume() {
    }

    /** The images are read from the disk cache when they are needed: there is nothing to re-read. */
    @Override
    public void refresh() {
    }

    @Override
    public void onStop() {
    }


    public ImageLoader(Context context, final MainThreadScheduler poster, ExecutorService executor, ConnectivityMonitor monitor, final SdkContext sdkContext) {
        // Keeps the application context rather than the caller's, so the loader does not hold an
        // activity-scoped context.
        this.context = context.getApplicationContext();
        this.poster = poster;
        this.sdkContext = sdkContext;

        // If either reflective method lookup fails, the error is logged and pollPolicy and fetcher
        // stay null.
        try {
            pollPolicy = new RetryPolicyBuilder(this)
                    .method(STRINGS[9], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(sdkContext.getDispatcher());

            fetcher = new CounterReporterBuilder(this)
                    .method(STRINGS[8], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(sdkContext.getDispatcher());
        } catch (NoSuchMethodException e) {
            Log2.forceError(TAG, STRINGS[10], e);
        }

        downloader = new DownloadManager(new ResponseHandler(this), context, executor, monitor, diskCache);

        // Parsers
        batchQueue = new BatchQueue();
        parsers = new HashMap<>();

        // Each reserved type gets its own converter, but all share batchQueue, so every parsed
        // value adds its URIs to one list.
        for (String type : reservedKeys) {
            parsers.put(type, ConverterFactory.create(batchQueue));
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setListener(CaptureSession listener) {
        this.listener = listener;
    }

    private static <S, T> void deliver(TypeConverter<S, T> converter, Object o) throws JSONException {
        // Checks the value's runtime type against the converter's JSON class before casting; a
        // mismatch throws JSONException.
        if (converter.getJsonClass().isInstance(o)) {
            converter.fromJson(converter.getJsonClass().cast(o));
        } else {
            throw new JSONException(STRINGS[0] + o);
        }
    }

    private synchronized List<URI> resolveUris(List<ExperimentDetails> experimentDetailsList) {
        List<ValueListener> fields = ExperimentDetails.collectFields(experimentDetailsList);

        // Resetting first clears URIs from an earlier call. The first exception stops the loop,
        // but URIs gathered before it are still returned.
        batchQueue.reset();
        try {
            for (ValueListener field : fields) {
                if (field instanceof TypedValueListener) {
                    TypedValueListener fd = (TypedValueListener) field;
                    if (parsers.containsKey(fd.getType())) {
                        deliver(parsers.get(fd.getType()), fd.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            Log2.forceWarning(TAG, STRINGS[1], e);
        } catch (PropertyException e) {
            Log2.forceWarning(TAG, STRINGS[2], e);
        }

        return batchQueue.getUris();
    }

    public void prefetch(List<ExperimentDetails> experimentDetailsList, final Runnable callback) {
        List<URI> uris = resolveUris(experimentDetailsList);

        // With no URIs the callback runs at once on the calling thread, and no version is started.
        if (uris.isEmpty()) {
            callback.run();
            return;
        }

        requestAll(uris, callback);
    }

    private synchronized void requestAll(List<URI> uris, final Runnable callback) {
        version++;
        // Clearing pendingUris drops tracking of the previous version's loads; their later
        // completions carry an old version and checkComplete ignores them.
        pendingUris.clear();
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Callbacks of superseded versions move into the new one. For example, if version 3 holds
        // A and a new request with B makes version 4, version 4 holds [A, B] and both run when it
        // completes.
        for (List<Runnable> earlier : callbacks.values()) {
            waiting.addAll(earlier);
        }
        callbacks.clear();

        for (URI uri : uris) {
            if (!drawableCache.containsKey(uri)) {
                Log2.forceDebug(TAG, STRINGS[14] + uri);
                pendingUris.add(uri);

                String scheme = uri.getScheme();
                if (STRINGS[11].equals(scheme)) {
                    // Without a listener, a URI with this scheme is dropped, so it cannot hold
                    // completion back.
                    if (listener != null) {
                        requestVersions.put(uri, version);
                        listener.request(uri);
                    } else {
                        pendingUris.remove(uri);
                    }
                    continue;
                }
                if (STRINGS[13].equals(scheme) || STRINGS[15].equals(scheme)) {
                    // The downloader receives the version so its result can be checked against the
                    // current one.
                    downloader.download(uri, version);
                    continue;
                }
                if (STRINGS[12].equals(scheme)) {
                    // URIs with this scheme are skipped without loading anything.
                    pendingUris.remove(uri);
                    continue;
                }
                // Any other scheme is logged and dropped.
                Log2.logWarning(TAG, STRINGS[16] + uri);
                pendingUris.remove(uri);
            }
        }

        callbacks.put(version, waiting);
        callbacks.get(version).add(callback);

        // Checking immediately completes the version when every URI was already cached or was
        // dropped above.
        checkComplete(version);
    }

    private synchronized void checkComplete(int version) {
        // A stale version returns without acting, so callbacks run only for the latest request.
        if (version != this.version) {
            return;
        }

        if (pendingUris.isEmpty()) {
            poster.post(new VersionCompleteTask(this, version));

            // The disk cache is trimmed only after a version completes.
            DiskCache.trimUnused(diskCache);
        }
    }

    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        // Refreshes the disk entry, caches the drawable in both maps and clears the pending mark;
        // checking for completion is left to the caller.
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        diskCache.touch(uri);
        drawableCache.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /* default */ final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int version) {
        Log2.forceInfo(TAG, STRINGS[4] + uri);
        storeBitmap(uri, bitmap);
        checkComplete(version);
    }

    /* default */ final synchronized void onLoadFailed(URI uri, int version) {
        // A failed load still clears its URI, so one bad image cannot block completion.
        pendingUris.remove(uri);
        checkComplete(version);
    }

    private byte[] decodeDataUri(String uriString) throws IOException {
        byte[] data;
        // The string must start with the STRINGS[5] prefix; that prefix is removed and the rest is
        // decoded as Base64.
        if(!uriString.startsWith(STRINGS[5])) {
            throw new IOException(STRINGS[7] + uriString);
        }
        String value = uriString.substring(STRINGS[5].length());

        data = Base64Decoder.decode(value);

        return data;
    }

    public void handleResponse(JSONObject info) {
        try {
            // The payload and the URI come from two fields of the response object.
            String data = info.getString(STRINGS[21]);
            byte[] rawBytes = decodeDataUri(data);

            // BitmapFactory returns null for bytes it cannot decode, which is handled as a failed
            // load below.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
            final URI uri = new URI(info.getString(STRINGS[18]));
            // Raw bytes go to disk before the request check, so even a response that was never
            // requested is cached.
            diskCache.store(uri, rawBytes);
            // Only URIs that went out through the listener have a recorded version; any other
            // response is just logged.
            if (requestVersions.containsKey(uri)) {
                if (bitmap == null) {
                    onLoadFailed(uri, requestVersions.get(uri));
                    return;
                }
                onBitmapLoaded(uri, bitmap, requestVersions.get(uri));
                return;
            }
            Log2.forceInfo(TAG, STRINGS[20] + uri);
        } catch (JSONException e) {
            Log2.logError(TAG, STRINGS[19], e);
        } catch (IOException e) {
            Log2.logError(TAG, STRINGS[23], e);
        } catch (URISyntaxException e) {
            Log2.logError(TAG, STRINGS[22], e);
        }
    }

    /**
     * Asynchronous: the callback runs once the started version completes.
     */
    @Override
    public void dispatch(Configuration target, Runnable callback) {
        prefetch(target.getRules(), callback);
    }

    /**
     * Synchronous: each URI is loaded from the downloader in turn, and the first null bitmap stops
     * the loop; the callback runs either way, without any version bookkeeping.
     */
    @Override
    public void runInline(Configuration target, Runnable callback) {
        List<URI> uris = resolveUris(target.getRules());
        for (URI uri : uris) {
            Bitmap bitmap = downloader.loadBitmap(uri);
            if (bitmap == null) {
                Log2.logWarning(TAG, String.format(STRINGS[24], uri));
                break;
            }
            storeBitmap(uri, bitmap);
        }
        callback.run();
    }

    public ValueContext newRequest() {
        return new ImageRequest(this);
    }

    /**
     * Checks only the in-memory cache; an empty URI list counts as all cached.
     */
    public synchronized boolean isAllCached(List<ExperimentDetails> experimentDetailsList) {
        List<URI> uris = resolveUris(experimentDetailsList);
        for (URI uri : uris) {
            if (!drawableCache.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }
}
