/*
 * Collects content provider operations into an immutable batch and applies them in one applyBatch
 * call. Each add copies the operation list, clones the back-reference map, builds each mutation's
 * operation against the current resolver chain and returns a new batch, leaving the old one
 * usable. A dirty result entity is registered under its operation's index and wrapped in a
 * PendingResolver, so later mutations in the same batch can refer to it by index. After open
 * applies the batch, a BackReferenceResolver maps those entities to the URIs the provider
 * returned.
 */
package app.batch;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.query.BatchSession;
import app.query.Entity;
import app.query.Mutation;
import app.query.Scope;
import app.query.Writer2;

import operation.BackReferenceBuilder;
import operation.OperationFactory;
import optional.OptionalValue;
import provider.cursor.OperationSize;
import result.IndexResult;
import result.UriResult;

public final class OperationBatch implements BatchSession {

    /**
     * Root scope, used as the last fallback once the batch has been applied; add passes it on
     * unchanged.
     */
    private final Scope baseResolver;
    /**
     * Head of the PendingResolver chain that later mutations build against; it equals baseResolver
     * until a dirty entity is registered.
     */
    private final Scope resolver;
    private final ArrayList<ContentProviderOperation> operations;
    // maps the index of an operation to the entity that operation produces
    private final SparseArray<Writer2<?>> backReferences;

    private final int size;


    public OperationBatch() {
        this(OperationFactory.operations);
    }


    private OperationBatch(ArrayList<ContentProviderOperation> operations, Scope resolver, Scope resolver2,
            SparseArray<Writer2<?>> backReferences, int size) {
        this.operations = operations;
        this.baseResolver = resolver;
        this.resolver = resolver2;
        this.backReferences = backReferences;
        this.size = size;
    }


    public OperationBatch(Scope resolver) {
        this(new ArrayList<ContentProviderOperation>(0), resolver, resolver, new SparseArray<Writer2<?>>(64), 0);
    }


    @Override
    public Scope open(ContentProviderClient contentProvider)
            throws OperationApplicationException, RemoteException {
        // Results come back in operation order, so results[i] belongs to the operation whose index
        // i is a key in backReferences.
        ContentProviderResult[] results = contentProvider.applyBatch(operations);
        // With nothing registered there is nothing to map, so the root scope is returned as is.
        if (backReferences.size() == 0) {
            return baseResolver;
        }
        return new BackReferenceResolver(backReferences, results, baseResolver);
    }


    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public BatchSession add(Iterable<? extends Mutation<?>> writers) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(this.operations.size()
                + 100);
        operations.addAll(this.operations);

        // Cloned so the new batch can register entities without changing this batch's map.
        SparseArray<Writer2<?>> backReferences = this.backReferences.clone();

        Scope resolver = this.resolver;
        int size = this.size;

        for (Mutation<?> mutation : writers) {

            ContentProviderOperation operation = mutation.toBuilder(new BackReferenceBuilder(resolver)).build();

            OptionalValue<?> backReference = mutation.toResult();
            if (backReference.isPresent()) {
                Entity<?> ref = (Entity) backReference.value();
                if (ref.isDirty()) {
                    // only register the entity if no earlier operation already resolves it
                    if (resolver.bind(ref) == ref) {
                        // This runs before operations.add, so operations.size() is exactly the
                        // index this operation will get; with two operations queued the entity is
                        // stored under 2 and the operation becomes operations[2].
                        backReferences.put(operations.size(), (Writer2<?>) backReference.value());
                        resolver = new PendingResolver(resolver, (Writer2<?>) backReference.value(), operation.getUri(),
                                operations.size());
                    }
                }
            }

            operations.add(operation);

            size += new OperationSize(operation).intValue();

        }

        return new OperationBatch(operations, baseResolver, resolver, backReferences, size);

    }


    @Override
    public int size() {
        return size;
    }

    /**
     * Resolves one registered entity to an IndexResult holding its operation's URI and index, and
     * passes every other entity down the chain. The entity is held weakly, so once it is collected
     * this link matches nothing and defers to its fallback.
     */
    private static class PendingResolver implements Scope {
        private final WeakReference<Writer2<?>> pendingReference;
        private final Uri uri;
        private final int index;
        private final Scope fallback;


        private PendingResolver(Scope fallback, Writer2<?> pending, Uri uri, int index) {
            this.fallback = fallback;
            this.pendingReference = new WeakReference<Writer2<?>>(pending);
            this.uri = uri;
            this.index = index;
        }


        @SuppressWarnings("unchecked")
        @Override
        public <T> Writer2<T> bind(Entity<T> entity) {
            if (entity == pendingReference.get()) {
                return (Writer2<T>) new IndexResult<T>(uri, index);
            }
            return fallback.bind(entity);
        }
    }

    private static class BackReferenceResolver implements Scope {

        private final SparseArray<Writer2<?>> indexes;
        private final ContentProviderResult[] results;
        private final Scope fallback;


        private BackReferenceResolver(SparseArray<Writer2<?>> indexes, ContentProviderResult[] results,
                Scope fallback) {
            this.indexes = indexes;
            this.results = results;
            this.fallback = fallback;
        }


        @SuppressWarnings("unchecked")
        @Override
        public <T> Writer2<T> bind(Entity<T> entity) {
            // SparseArray.indexOfValue compares with ==, so only the registered entity instance
            // itself matches.
            int ref = indexes.indexOfValue(entity);

            if (ref >= 0) {
                // keyAt turns the map position back into the operation index, whose result carries
                // the URI of the row that operation created.
                return (Writer2<T>) new UriResult<T>(results[indexes.keyAt(ref)].uri);
            }
            return fallback.bind(entity);
        }
    }

}
