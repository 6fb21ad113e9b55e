package contacts;

import model.SyncEntity;

/**
 * A photo: its bytes, or the URL (or digest) it is known by, and an optional clip rectangle (x:y:w:h).
 */
public interface PhotoData extends SyncEntity
{
	String getImageUrl();

	byte[] getImageData();

	String getClipRect();
}
