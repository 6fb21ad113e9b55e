package batch;

/**
 * One item of a batch job, such as a contact copy record.
 */
public interface BatchItem
{
}
