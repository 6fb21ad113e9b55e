package batch;

import java.util.Iterator;

/**
 * Hands a batch job its work: each next() gives the items of one batch, until hasNext() returns
 * false.
 */
public interface JobScheduler2 extends Iterator<BatchItem[]>
{
}
