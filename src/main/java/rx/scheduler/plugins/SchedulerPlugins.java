/*
 * Routes scheduler creation and decoration through optional static hooks held in volatile fields.
 * initScheduler either calls the given Callable itself or hands that Callable to the init hook.
 * Both paths turn a null result into a NullPointerException. decorateScheduler returns its
 * argument unchanged when no hook is set, and otherwise returns the hook's result.
 */
package rx.scheduler.plugins;

import a3.o_2;

import c3.b_2;

import d3.h_2;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Optional hooks that can replace or decorate schedulers.
 */
public final class SchedulerPlugins
{
    private volatile static h_2<Callable<o_2>, o_2> initSchedulerHandler;
    private volatile static h_2<o_2, o_2> schedulerHandler;

    /**
     * Apply the parameter to the provided function handler, rethrowing failures unchecked.
     */
    static <T, R> R applyUnchecked(final h_2<T, R> function, T value)
    {
        try
        {
            // Any Throwable from the hook, checked or not, is caught and replaced by what b_2.a
            // returns. That result must be unchecked, since this method declares no throws clause.
            return function.a(value);
        }
        catch (Throwable throwable)
        {
            throw b_2.a(throwable);
        }
    }

    static o_2 callInitHandler(final h_2<Callable<o_2>, o_2> handler,
                               final Callable<o_2> callable)
    {
        o_2 schedule = applyUnchecked(handler, callable);
        // The init hook's result is null-checked here, whereas decorateScheduler passes its hook's
        // result through unchecked.
        Objects.requireNonNull(schedule, "Scheduler Callable returned null");
        return schedule;
    }

    static o_2 callScheduler(final Callable<o_2> callable)
    {
        try
        {
            final o_2 schedule = callable.call();

            // The check sits inside the try, so this NullPointerException also passes through
            // b_2.a.
            if (null == schedule)
            {
                throw new NullPointerException("Scheduler Callable returned null");
            }

            return schedule;
        }
        catch (Throwable throwable)
        {
            throw b_2.a(throwable);
        }
    }

    public static o_2 initScheduler(final Callable<o_2> callable)
    {
        Objects.requireNonNull(callable, "scheduler == null");
        // Reading the volatile field into a local once means the null test and the call use the
        // same handler.
        final h_2<Callable<o_2>, o_2> handler = initSchedulerHandler;
        return (null == handler) ? callScheduler(callable) : callInitHandler(handler, callable);
    }

    public static o_2 decorateScheduler(o_2 scheduler)
    {
        Objects.requireNonNull(scheduler, "scheduler == null");
        h_2<o_2, o_2> handler = schedulerHandler;
        // With no hook set, the same scheduler instance comes back.
        return ( null == handler ) ? scheduler : applyUnchecked(handler, scheduler);
    }
}
