package model;

/**
 * The record a discovery {@link app.provider.Handler} works on and hands back to its listener.
 */
public interface Record
{
}
