/*
 * Collects mutations into a pending batch and opens it against the ContentProviderClient either
 * when adding more would push the batch past batchLimit or when flush is called.
 */
package provider.batch;

import android.content.ContentProviderClient;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import app.batch.OperationBatch;
import app.query.BatchApplier;
import app.query.BatchSession;
import app.query.Mutation;

public final class ContentProviderBatcher implements BatchApplier
{
	private final int batchLimit;
	private BatchSession pending = new OperationBatch();
	private final ContentProviderClient client;


	public ContentProviderBatcher(ContentProviderClient client, int batchLimit)
	{
		this.client = client;
		this.batchLimit = batchLimit;
	}


	@Override
	public void applyBatch(Iterable<? extends Mutation<?>> mutations) throws OperationApplicationException, RemoteException
	{
		// pending is replaced only after the size check passes. Example: with a limit of 100, 90
		// pending plus 20 new gives 110, so the 90 are flushed and the 20 go into a fresh batch. A
		// single group over the limit is still added after the flush, because the size is not
		// checked again.
		BatchSession session = pending.add(mutations);
		if (session.size() > batchLimit)
		{
			// the batch would exceed the limit, so flush what is pending and add the mutations to a fresh batch
			flush();
			session = pending.add(mutations);
		}
		pending = session;
	}


	@Override
	public void flush() throws OperationApplicationException, RemoteException
	{
		// The next batch is built from what open returns, so pending is never null after a flush.
		pending = new OperationBatch(pending.open(client));
	}

}
