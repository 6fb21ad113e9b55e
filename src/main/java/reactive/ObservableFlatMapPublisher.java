/*
 * Chains a single-value source into a multi-value one. When the source delivers its value, the
 * mapper turns it into an m_2, and that m_2's values, error or completion are passed on to the
 * downstream n_2. One FlatMapPublisherSubscriber plays both roles: it is the q_2 for the source
 * and the n_2 for the mapped source. Its AtomicReference holds the d_2 given to it through d,
 * which f and i act on through e3.b_2.
 */
package reactive;

import a3.l_2;
import a3.m_2;
import a3.n_2;
import a3.q_2;
import a3.r_2;

import b3.d_2;

import d3.h_2;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class ObservableFlatMapPublisher<T, R> extends l_2<R> {

    final r_2<T> source;

    final h_2<? super T, ? extends m_2<? extends R>> mapper;

    public ObservableFlatMapPublisher(r_2<T> source, h_2<? super T, ? extends m_2<? extends R>> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void v(n_2<? super R> s) {
        // The downstream gets the parent as its d_2 before the source is subscribed, so it can
        // dispose even before any value arrives.
        FlatMapPublisherSubscriber<T, R> parent = new FlatMapPublisherSubscriber<>(s, mapper);
        s.d(parent);
        source.subscribe(parent);
    }

    static final class FlatMapPublisherSubscriber<T, R> extends AtomicReference<d_2> implements n_2<R>, q_2<T>, d_2 {

        final n_2<? super R> downstream;

        final h_2<? super T, ? extends m_2<? extends R>> mapper;

        FlatMapPublisherSubscriber(n_2<? super R> downstream, h_2<? super T, ? extends m_2<? extends R>> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public void f() {
            e3.b_2.a(this);
        }

        @Override
        public boolean i() {
            return e3.b_2.b(get());
        }

        @Override
        public void d(d_2 d) {
            e3.b_2.c(this, d);
        }

        @Override
        public void b(T t) {
            m_2<? extends R> pp;

            try {
                // A mapper that throws or returns null ends the stream: the throwable goes to
                // c3.b_2.b and then to downstream as an error.
                pp = Objects.requireNonNull(mapper.a(t), "The mapper returned a null Publisher");
            } catch (Throwable ex) {
                c3.b_2.b(ex);
                downstream.a(ex);
                return;
            }

            // If the downstream disposed while the mapper ran, the mapped source is never
            // subscribed.
            if (!i()) {
                pp.b(this);
            }
        }

        /**
         * Errors from the source and from the mapped source both reach downstream unchanged.
         */
        @Override
        public void a(Throwable t) {
            downstream.a(t);
        }

        @Override
        public void c() {
            downstream.c();
        }

        @Override
        public void e(R t) {
            downstream.e(t);
        }
    }
}
