package syncrun;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.Logger;
import model.SyncEntity;
import sync.SyncContext;
import sync.SyncSource;

/**
 * Syncs the entities of a remote {@link SyncSource} with those of a local one.
 * <p>
 * Remote entities come in the states 3 (changed), 5 (added) and 4 (removed), local ones in the states 1 (unchanged), 2 (new), 3 (changed) and 4
 * (deleted). A change on the server wins over a local change of the same entity. {@link #run(SyncMode, int)} matches and copies, {@link #commit()}
 * writes the server side first (which hands new versions back to the local entities) and then the local side.
 */
public class SyncRunner
{
	private static final String TAG = "org.dmfs.sync.SyncRunner";

	private final SyncSource remote;
	private final SyncSource local;
	private final boolean readOnly;
	private final boolean serverReadOnly;
	private final SyncContext context;
	private int batchSize = 100;


	/**
	 * @param readOnly
	 *            local changes are not sent to the server but replaced by the server's version.
	 * @param serverReadOnly
	 *            local changes are neither sent to the server nor replaced.
	 */
	public SyncRunner(SyncSource remote, SyncSource local, boolean readOnly, boolean serverReadOnly, SyncContext context)
	{
		this.remote = remote;
		this.local = local;
		this.readOnly = readOnly || serverReadOnly;
		this.serverReadOnly = serverReadOnly;
		this.context = context;
	}


	public void setBatchSize(int batchSize)
	{
		this.batchSize = Math.max(1, batchSize);
	}


	/**
	 * Matches the entities of both sides and copies the changes over.
	 *
	 * @param limit
	 *            the most entities to handle in one run.
	 * @return {@code false} if the limit was hit and another run is needed.
	 */
	public boolean run(SyncMode mode, int limit) throws Exception
	{
		Set<SyncEntity> handled = new HashSet<SyncEntity>();
		int count = 0;

		// 1. what changed on the server: match first, load what is to be copied here in batches, then copy
		SyncEntity[] remoteEntities = remote.getEntities();
		List<SyncEntity[]> copies = new ArrayList<SyncEntity[]>();
		List<SyncEntity> toLoad = new ArrayList<SyncEntity>();
		for (SyncEntity r : remoteEntities)
		{
			if (count++ >= limit)
			{
				return false;
			}
			SyncEntity l = local.findMatching(r);
			if (r.getState() == 4)
			{
				if (l != null)
				{
					Logger.debug(TAG, "removed on server: " + r.getId());
					handled.add(l);
					local.removeEntity(l);
				}
				continue;
			}
			if (l != null)
			{
				if (l.getState() != 1 && TextUtils.equals(r.getEtag(), l.getEtag()))
				{
					// unchanged on the server, what changed here is handled below
					continue;
				}
				handled.add(l);
				if (l.getState() == 4 && !readOnly && r.isUpToDate(l))
				{
					// deleted here, still on the server with the same content
					remote.removeEntity(r);
					local.removeEntity(l);
					continue;
				}
				if (r.isUpToDate(l))
				{
					continue;
				}
			}
			copies.add(new SyncEntity[] { r, l });
			toLoad.add(r);
		}
		for (int i = 0; i < toLoad.size(); i += batchSize)
		{
			remote.preload(toLoad.subList(i, Math.min(toLoad.size(), i + batchSize)));
		}
		for (SyncEntity[] copy : copies)
		{
			if (copy[1] == null)
			{
				Logger.debug(TAG, "new on server: " + copy[0].getId());
				local.addEntity(copy[0]);
			}
			else
			{
				Logger.debug(TAG, "changed on server: " + copy[0].getId());
				if (copy[1] instanceof SyncSource)
				{
					// an unchanged local entity loads its children lazily: load them, so copyFrom replaces all of them
					((SyncSource) copy[1]).getEntities();
				}
				copy[1].copyFrom(copy[0]);
			}
		}

		// 2. what changed here
		for (SyncEntity l : local.getEntities())
		{
			if (handled.contains(l))
			{
				continue;
			}
			int state = l.getState();
			if (state == 1 || state == 3 || state == 4)
			{
				if (count++ >= limit)
				{
					return false;
				}
			}
			switch (state)
			{
				case 2:
					if (!readOnly)
					{
						if (count++ >= limit)
						{
							return false;
						}
						Logger.debug(TAG, "new here");
						remote.addEntity(l);
					}
					break;
				case 3:
				{
					SyncEntity r = remote.findMatching(l);
					if (r == null || r.getState() == 4)
					{
						// gone from the server
						local.removeEntity(l);
					}
					else if (!readOnly)
					{
						Logger.debug(TAG, "changed here: " + l.getId());
						r.copyFrom(l);
					}
					else if (!serverReadOnly)
					{
						l.copyFrom(r);
					}
					break;
				}
				case 4:
				{
					if (!readOnly)
					{
						SyncEntity r = remote.findMatching(l);
						if (r != null && r.getState() != 4)
						{
							Logger.debug(TAG, "deleted here: " + l.getId());
							remote.removeEntity(r);
						}
					}
					local.removeEntity(l);
					break;
				}
				case 1:
				{
					SyncEntity r = remote.findMatching(l);
					if (r != null && r.getState() == 4)
					{
						// not listed by the server anymore
						Logger.debug(TAG, "gone from server: " + l.getId());
						local.removeEntity(l);
					}
					break;
				}
				default:
					break;
			}
		}
		return true;
	}


	/**
	 * Writes the changes: the server side first, then the local side.
	 */
	public void commit() throws Exception
	{
		remote.commit(context);
		local.commit(context);
	}
}
