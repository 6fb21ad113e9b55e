package sync;

/**
 * What a sync passes on to the entities it commits (e.g. the calendar resource being synced).
 */
public class SyncContext
{
}
