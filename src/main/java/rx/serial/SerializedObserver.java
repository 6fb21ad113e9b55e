/*
 * Serializes calls into one downstream observer. The emitting flag, guarded by this object's
 * monitor, elects the thread that delivers; other threads append to the queue instead. After
 * delivering through e, the emitting thread calls drainQueue, which replays queued entries until
 * none remain. done is volatile so calls can return early without locking, and it is checked again
 * inside the lock. a, c and e all follow this sequence.
 */
package rx.serial;

import a3.n_2;

import b3.d_2;

import e3.b_2;

import s3.g_2;
import s3.i_2;

/**
 * Wraps an observer so that its events are delivered one at a time, queueing events that arrive while another one is
 * being emitted.
 */
public final class SerializedObserver<T> implements n_2<T>, d_2 {

    final n_2<? super T> downstream;

    /**
     * Chooses which queue method receives an error that arrives while another thread is emitting.
     */
    final boolean delayError;

    /**
     * Set only by d, and only when b_2.j accepts the new value.
     */
    d_2 upstream;

    /**
     * Read and written only while holding this object's lock.
     */
    boolean emitting;

    /**
     * Created lazily with a size hint of 4; drainQueue takes it by swapping the field to null
     * under the lock.
     */
    s3.a_2<Object> queue;

    volatile boolean done;

    public SerializedObserver(n_2<? super T> actual) {
        this(actual, false);
    }

    public SerializedObserver(n_2<? super T> actual, boolean delayError) {
        this.downstream = actual;
        this.delayError = delayError;
    }

    @Override
    public void a(Throwable t) {

        // Once done is set, a late Throwable goes to v3.a_2.r instead of downstream.
        if (done) {
            v3.a_2.r(t);
            return;
        }
        boolean reportError = false;
        synchronized (this) {
            if (done) {
                reportError = true;
            } else {
                if (emitting) {
                    // done is set before queuing, so every later a, c or e call is dropped, and
                    // the error waits behind the entries already queued.
                    done = true;
                    s3.a_2<Object> q = queue;
                    if (q == null) {
                        q = new s3.a_2<>(4);
                        queue = q;
                    }
                    Object error = i_2.d(t);
                    if (delayError) {
                        q.c(error);
                    }
                    else {
                        q.d(error);
                    }
                    return;
                }

                done = true;
                emitting = true;
            }
        }

        if (reportError) {
            v3.a_2.r(t);
            return;
        }

        // emitting stays true after a terminal delivery, so no other thread starts delivering.
        downstream.a(t);
    }

    /**
     * Takes the whole queue under the lock and replays it outside the lock. The loop ends either
     * when no queue is left, which clears emitting, or when q.a returns true, in which case
     * emitting stays set.
     */
    void drainQueue() {
        s3.a_2<Object> q;

        for (;;) {
            synchronized (this) {
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                queue = null;
            }

            if (q.a(downstream)) {
                break;
            }
        }
    }

    @Override
    public void c() {
        if (done) {
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            if (emitting) {
                s3.a_2<Object> q = queue;
                if (q == null) {
                    q = new s3.a_2<>(4);
                    queue = q;
                }
                // done is not set on this path, so values arriving later are still queued behind
                // the completion entry.
                q.c(i_2.c());
                return;
            }
            done = true;
            emitting = true;
        }

        downstream.c();
    }

    @Override
    public void d(d_2 s) {
        // Downstream receives this wrapper instead of the raw upstream, so f and i go through
        // here.
        if (b_2.j(upstream, s)) {
            upstream = s;
            downstream.d(this);
        }
    }

    @Override
    public void e(T t) {
        if (done) {
            return;
        }
        if (t == null) {
            // A null value disposes upstream first, then is reported through a like any other
            // error.
            upstream.f();
            a(g_2.b("onNext called with a null value."));
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            if (emitting) {
                s3.a_2<Object> q = queue;
                if (q == null) {
                    q = new s3.a_2<>(4);
                    queue = q;
                }
                q.c(i_2.e(t));
                return;
            }
            emitting = true;
        }

        // Delivery happens outside the lock, so other threads can queue entries meanwhile;
        // drainQueue replays them afterwards.
        downstream.e(t);

        drainQueue();
    }

    @Override
    public void f() {
        // done is set before upstream is disposed, so calls to a, c or e made after this return
        // early.
        done = true;
        upstream.f();
    }

    @Override
    public boolean i() {
        return upstream.i();
    }
}
