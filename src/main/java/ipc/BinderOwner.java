package ipc;

/**
 * A service that hands out a binder it owns.
 */
public interface BinderOwner
{
}
