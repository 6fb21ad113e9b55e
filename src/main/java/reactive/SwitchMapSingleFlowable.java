/*
 * Turns a c_2 stream into one that runs the mapper's single-result source for each upstream value
 * and emits the result of only the most recent one. SwitchingSubscriber requests everything from
 * upstream and keeps the latest InnerSingleSubscriber in current. Downstream demand, as requested
 * against emitted, decides in drain when a stored result is delivered. Errors gather in errors.
 * With delayErrors false, the first error cancels the work and ends the stream at the next drain;
 * otherwise the stream ends only once upstream is done and no inner is pending.
 */
package reactive;

import a3.c_2;
import a3.f_2;
import a3.q_2;
import a3.r_2;

import b3.d_2;

import d3.h_2;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import r3.g_2;

/**
 * Maps each upstream item to a single source and emits only the result of the latest one.
 */
public final class SwitchMapSingleFlowable<T, R> extends c_2<R> {

    final c_2<T> source;

    final h_2<? super T, ? extends r_2<? extends R>> mapper;

    final boolean delayErrors;

    public SwitchMapSingleFlowable(c_2<T> source, h_2<? super T, ? extends r_2<? extends R>> mapper, boolean delayErrors) {
        this.source = source;
        this.mapper = mapper;
        this.delayErrors = delayErrors;
    }

    @Override
    protected void G(dg.b_2<? super R> s) {
        source.F(new SwitchingSubscriber<>(s, mapper, delayErrors));
    }

    static final class SwitchingSubscriber<T, R> extends AtomicInteger implements f_2<T>, dg.c_2 {

        final dg.b_2<? super R> downstream;

        final h_2<? super T, ? extends r_2<? extends R>> mapper;

        final boolean delayErrors;

        /**
         * Holds errors from upstream and from inner sources until drain passes them on through f.
         */
        final s3.b_2 errors;

        /**
         * Total downstream demand added through k; drain compares it with emitted.
         */
        final AtomicLong requested;

        /**
         * The inner whose result may be emitted: null when none is pending, TERMINATED once no
         * more may start.
         */
        final AtomicReference<InnerSingleSubscriber<R>> current;

        // Marks that no further inner sources may be subscribed.
        static final InnerSingleSubscriber<Object> TERMINATED = new InnerSingleSubscriber<Object>(null);

        volatile boolean done;

        volatile boolean cancelled;

        dg.c_2 upstream;

        /**
         * Count of results delivered; it is read and written only inside drain, which one thread
         * runs at a time.
         */
        long emitted;

        SwitchingSubscriber(dg.b_2<? super R> actual, h_2<? super T, ? extends r_2<? extends R>> mapper, boolean delayErrors) {
            this.downstream = actual;
            this.mapper = mapper;
            this.delayErrors = delayErrors;
            this.errors = new s3.b_2();
            this.requested = new AtomicLong();
            this.current = new AtomicReference<>();
        }

        @Override
        public void g(dg.c_2 s) {
            if (g_2.i(this.upstream, s)) {
                this.upstream = s;

                downstream.g(this);

                // Upstream is asked for everything at once, since each value only replaces the
                // pending inner; downstream demand applies to inner results in drain.
                s.k(Long.MAX_VALUE);
            }
        }

        @Override
        public void e(T t) {
            // Disposing the previous inner drops any result it has not yet emitted. For example,
            // if A succeeded while requested equalled emitted, its held item is lost once B
            // replaces it in current.
            InnerSingleSubscriber<R> o = current.get();
            if (o != null) {
                o.dispose();
            }

            r_2<? extends R> ss;

            try {
                ss = Objects.requireNonNull(mapper.a(t), "The mapper returned a null SingleSource");
            } catch (Throwable ex) {
                c3.b_2.b(ex);
                // A failing mapper stops upstream and blocks further inners by storing TERMINATED
                // before the error is reported through a.
                upstream.cancel();
                current.getAndSet((InnerSingleSubscriber<R>) TERMINATED);
                a(ex);
                return;
            }

            InnerSingleSubscriber<R> inner = new InnerSingleSubscriber<R>(this);

            // The swap is retried until it succeeds, unless cancel or a non-delayed error has
            // stored TERMINATED; in that case the new inner is never subscribed.
            for (; ; ) {
                o = current.get();
                if (o == TERMINATED) {
                    break;
                }
                if (current.compareAndSet(o, inner)) {
                    // Subscribing only after winning the swap keeps a result from arriving for an
                    // inner that is not yet current.
                    ss.subscribe(inner);
                    break;
                }
            }
        }

        @Override
        public void a(Throwable t) {
            if (errors.c(t)) {
                // With delayErrors false the pending inner is dropped at once; with true it may
                // still deliver its result before the error ends the stream.
                if (!delayErrors) {
                    clearCurrent();
                }
                done = true;
                drain();
            }
        }

        @Override
        public void c() {
            // Completion only marks done; drain ends the stream after the pending inner, if any,
            // has emitted its result.
            done = true;
            drain();
        }

        void clearCurrent() {
            // getAndSet lets exactly one caller see and dispose the previous inner; a later call
            // finds TERMINATED and does nothing.
            InnerSingleSubscriber<R> inner = current.getAndSet((InnerSingleSubscriber<R>) TERMINATED);
            if (inner != null && inner != TERMINATED) {
                inner.dispose();
            }
        }

        @Override
        public void k(long n) {
            s3.c_2.a(requested, n);
            // After the demand is recorded, drain runs so that a result held back for lack of
            // demand can go out.
            drain();
        }

        @Override
        public void cancel() {
            // cancelled is set first, so a concurrent drain returns before emitting anything more.
            cancelled = true;
            upstream.cancel();
            clearCurrent();
            errors.d();
        }

        void innerError(InnerSingleSubscriber<R> inner, Throwable t) {
            // Only the current inner may report. A stale one, already replaced or cleared, has its
            // error passed to v3.a_2.r instead of ending the stream.
            if (current.compareAndSet(inner, null)) {
                if (errors.c(t)) {
                    if (!delayErrors) {
                        upstream.cancel();
                        clearCurrent();
                    }
                    drain();
                }
            } else {
                v3.a_2.r(t);
            }
        }

        // Emits the latest inner result while there is demand; only one thread drains at a time.
        void drain() {
            // A non-zero counter means another thread is draining; the increment tells that thread
            // to loop once more.
            if (getAndIncrement() != 0) {
                return;
            }

            int missed = 1;
            dg.b_2<? super R> child = downstream;
            s3.b_2 errs = errors;
            AtomicReference<InnerSingleSubscriber<R>> cur = current;
            AtomicLong req = requested;
            // Fields are copied into locals for the loop; emitted is written back before the
            // counter is released.
            long emittedCount = emitted;

            for (; ; ) {

                for (; ; ) {
                    if (cancelled) {
                        return;
                    }

                    // With delayErrors true, a stored error is held until the done-and-empty check
                    // below.
                    if (errs.get() != null) {
                        if (!delayErrors) {
                            errs.f(child);
                            return;
                        }
                    }

                    boolean d = done;
                    InnerSingleSubscriber<R> inner = cur.get();
                    boolean empty = inner == null;

                    // Upstream has finished and no inner is pending, so errs.f is called to end
                    // the stream toward child.
                    if (d && empty) {
                        errs.f(child);
                        return;
                    }

                    // The loop stops when there is no inner, its result has not arrived, or demand
                    // is used up; for example, with requested 2 and emitted 2 it waits for k.
                    if (empty || inner.item == null || emittedCount == req.get()) {
                        break;
                    }

                    // The slot is cleared only if it still holds this inner, so the result is
                    // emitted once and a newer inner installed by e is kept.
                    cur.compareAndSet(inner, null);

                    child.e((R) inner.item);

                    emittedCount++;
                }

                emitted = emittedCount;
                // missed counts the drain requests served; subtracting it leaves the number that
                // arrived meanwhile, and zero means the loop can stop.
                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        static final class InnerSingleSubscriber<R> extends AtomicReference<d_2> implements q_2<R> {

            final SwitchingSubscriber<?, R> parent;

            /**
             * Volatile, so a drain running on another thread sees the result stored by b.
             */
            volatile R item;

            InnerSingleSubscriber(SwitchingSubscriber<?, R> parent) {
                this.parent = parent;
            }

            @Override
            public void d(d_2 d) {
                e3.b_2.g(this, d);
            }

            @Override
            public void a(Throwable e) {
                parent.innerError(this, e);
            }

            @Override
            public void b(R t) {
                // The result is stored before drain runs, so whichever thread drains picks it up.
                item = t;
                parent.drain();
            }

            void dispose() {
                e3.b_2.a(this);
            }
        }
    }
}
