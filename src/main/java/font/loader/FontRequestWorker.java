/*
 * Loads downloadable typefaces keyed by provider identifier plus weight, and keeps successful ones
 * in a shared typeface cache. requestFontAsync deduplicates concurrent requests: under a lock it
 * queues each caller's reply for the key, runs one fetch on an executor, then hands that fetch's
 * result to every queued reply. requestFontWithTimeout either fetches on the calling thread
 * (timeout -1) or submits the fetch to the default executor and waits. Both paths end in
 * fetchAndCache, which re-checks the cache, fetches through FontFetcher, maps the status to a
 * result code and builds the typeface.
 */
package font.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import function.Consumer;

import graphics.TypefaceFactory;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class FontRequestWorker {
    /**
     * Maps each cache key to the replies waiting on its in-flight fetch. It is only read or
     * changed while holding lock. An entry exists from the first async request for a key until
     * that fetch completes.
     */
    static final androidx.collection.g_2<String, ArrayList<Consumer<TypefaceResult>>> pendingRequests = new androidx.collection.g_2<>();
    static final Object lock = new Object();
    static final androidx.collection.e_2<String, Typeface> typefaceCache = new androidx.collection.e_2<>(16);
    /**
     * Used when requestFontAsync gets a null executor, and always by requestFontWithTimeout.
     */
    private static final ExecutorService executor = RequestExecutor.createDefaultExecutor("fonts-androidx", 10, 10000);

    /**
     * Identifier "abc" with weight 400 gives "abc-400", so each weight of a family is cached and
     * deduplicated separately.
     */
    private static String createCacheKey(AttendeeWriter callback, int weight) {
        return callback.getIdentifier() + "-" + weight;
    }

    @SuppressLint({"WrongConstant"})
    private static int mapFetchResult(FontContract.FamilyResult result) {
        if (result.getStatusCode() == 0) {
            FontContract.FontInfo[] fonts = result.getFonts();
            if (fonts != null && fonts.length != 0) {
                for (FontContract.FontInfo entry : fonts) {
                    int resultCode = entry.getResultCode();
                    if (resultCode != 0) {
                        if (resultCode < 0) {
                            return -3;
                        }
                        return resultCode;
                    }
                }
                return 0;
            }
            return 1;
        }
        if (result.getStatusCode() != 1) {
            return -3;
        }
        return -2;
    }

    /**
     * Holds either a typeface with code 0 or a null typeface with a failure code; isSuccess looks
     * only at the code.
     */
    static final class TypefaceResult {
        final Typeface typeface;
        final int resultCode;

        TypefaceResult(int result) {
            this.typeface = null;
            this.resultCode = result;
        }

        @SuppressLint({"WrongConstant"})
        TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        @SuppressLint({"WrongConstant"})
        boolean isSuccess() {
            return this.resultCode == 0;
        }
    }

    static Typeface requestFontAsync(Context context, AttendeeWriter callback, int weight, Executor executor, FontRequestCallback response) {
        final AttendeeWriter attendeeWriterVar = callback;
        final FontRequestCallback responseVar = response;
        final int i = weight;
        final Context context2 = context;
        final String cacheKey = createCacheKey(callback, weight);
        // Only a cache hit answers synchronously and returns the typeface. Every other path
        // returns null and reports only through response.
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            responseVar.onResult(new TypefaceResult(typeface));
            return typeface;
        }
        Consumer<TypefaceResult> reply = new Consumer<TypefaceResult>() {
            @Override
            public void accept(TypefaceResult t) {
                responseVar.onResult(t);
            }
        };
        // Checking and registering under one lock means only the first caller for a key schedules
        // a fetch; later callers just append their reply.
        synchronized (lock) {
            androidx.collection.g_2<String, ArrayList<Consumer<TypefaceResult>>> requests = pendingRequests;
            ArrayList<Consumer<TypefaceResult>> pendingReplies = requests.get(cacheKey);
            if (pendingReplies != null) {
                // a request for the same font is already running, just wait for its result
                pendingReplies.add(reply);
                return null;
            }
            ArrayList<Consumer<TypefaceResult>> pendingReplies2 = new ArrayList<>();
            pendingReplies2.add(reply);
            requests.put(cacheKey, pendingReplies2);
        }
        Callable<TypefaceResult> fetchAndCache = new Callable<TypefaceResult>() {
            @Override
            public TypefaceResult call() {
                return FontRequestWorker.fetchAndCache(cacheKey, context2, attendeeWriterVar, i);
            }
        };
        Executor finalExecutor = executor == null ? FontRequestWorker.executor : executor;
        // The key's reply list is detached under the lock, but the replies run outside it, so a
        // slow callback cannot hold up other requests. If the list is already gone, the result is
        // dropped.
        RequestExecutor.execute(finalExecutor, fetchAndCache, new Consumer<TypefaceResult>() {
            @Override
            public void accept(TypefaceResult t) {
                ArrayList<Consumer<TypefaceResult>> pendingReplies3;
                synchronized (FontRequestWorker.lock) {
                    androidx.collection.g_2<String, ArrayList<Consumer<TypefaceResult>>> requests2 = FontRequestWorker.pendingRequests;
                    pendingReplies3 = requests2.get(cacheKey);
                    if (pendingReplies3 == null) {
                        return;
                    }
                    requests2.remove(cacheKey);
                }
                for (int i2 = 0; i2 < pendingReplies3.size(); i2++) {
                    pendingReplies3.get(i2).accept(t);
                }
            }
        });
        return null;
    }

    static Typeface requestFontWithTimeout(Context context, AttendeeWriter callback, FontRequestCallback response, int weight, int timeoutMillis) {
        final AttendeeWriter attendeeWriterVar = callback;
        final int i = weight;
        final Context context2 = context;
        final String cacheKey = createCacheKey(callback, weight);
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            response.onResult(new TypefaceResult(typeface));
            return typeface;
        }
        // -1 means no timeout: the fetch runs synchronously on the calling thread.
        if (timeoutMillis == -1) {
            TypefaceResult typefaceResult = fetchAndCache(cacheKey, context, callback, weight);
            response.onResult(typefaceResult);
            return typefaceResult.typeface;
        }
        Callable<TypefaceResult> fetchAndCache = new Callable<TypefaceResult>() {
            @Override
            public TypefaceResult call() {
                return FontRequestWorker.fetchAndCache(cacheKey, context2, attendeeWriterVar, i);
            }
        };
        try {
            // This path bypasses pendingRequests, so an async request for the same key running at
            // the same moment may fetch again.
            TypefaceResult result = (TypefaceResult) RequestExecutor.submit(executor, fetchAndCache, timeoutMillis);
            response.onResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            response.onResult(new TypefaceResult(-3));
            return null;
        }
    }

    /**
     * Re-checks the cache, because another request may have stored the typeface after the caller's
     * own check. A NameNotFoundException from the fetcher gives -1. Only a non-null built typeface
     * is cached, so failures are retried by the next request.
     */
    static TypefaceResult fetchAndCache(String cacheKey, Context context, AttendeeWriter callback, int weight) {
        FontContract.FamilyResult result;
        androidx.collection.e_2<String, Typeface> cache = typefaceCache;
        Typeface cachedTypeface = cache.get(cacheKey);
        if (cachedTypeface != null) {
            return new TypefaceResult(cachedTypeface);
        }
        try {
            result = FontFetcher.fetchFonts(context, callback, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceResult(-1);
        }
        int resultCode = mapFetchResult(result);
        if (resultCode != 0) {
            return new TypefaceResult(resultCode);
        }
        Typeface typeface = TypefaceFactory.create(context, null, result.getFonts(), weight);
        if (typeface != null) {
            cache.put(cacheKey, typeface);
            return new TypefaceResult(typeface);
        }
        return new TypefaceResult(-3);
    }
}
