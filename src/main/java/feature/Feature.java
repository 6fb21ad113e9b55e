package feature;

/**
 * An optional feature of a calendar collection.
 */
public interface Feature
{
}
