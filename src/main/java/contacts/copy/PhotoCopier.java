/*
 * Copies a contact's photo onto a raw contact through the contacts provider's display_photo file,
 * only on API 14 and above. Unless overwrite is set, copyContactPhoto first checks whether the
 * target already has a photo and stops if so. It then streams the source contact's photo into the
 * target through copyStream in 1 KB chunks. It returns true only when that copy finishes. It
 * returns false below API 14, when the target already has a photo, when the source has none, or on
 * an I/O failure.
 */
package contacts.copy;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class PhotoCopier {
	private ContentResolver resolver;

	public PhotoCopier(Context context) {
		this.resolver = context.getContentResolver();
	}

	/**
	 * IOExceptions on close are ignored, so cleanup in the finally blocks cannot replace the
	 * method's result.
	 */
	public void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean copyContactPhoto(long sourceContactId, long targetRawContactId, boolean overwrite) {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= 14) {
			Uri sourceContactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, sourceContactId);
			// The raw contact's display_photo path is read to check for an existing photo and
			// written to store the new one.
			Uri destinationRawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, targetRawContactId), "display_photo");

			// check whether the target raw contact already has a photo
			boolean destinationHasPhoto = false;
			if (!overwrite) {

				AssetFileDescriptor fd = null;
				try {
					// Opening for reading works only when a photo file exists. A
					// FileNotFoundException means the target has none.
					fd = resolver.openAssetFileDescriptor(destinationRawContactPhotoUri, "r");

					if (fd != null) {
						destinationHasPhoto = true;
					}

				} catch (FileNotFoundException e) {
					// raw contacts without a photo have no photo file
					destinationHasPhoto = false;
				} finally {
					if (fd != null) {
						closeQuietly(fd.getParcelFileDescriptor());
					}
				}

				if (destinationHasPhoto) {

					return result;
				}

			}

			// copy the source contact's photo to the target raw contact
			OutputStream contactPhotoDataOutput = null;
			InputStream contactPhotoDataInput = null;
			try {
				// true asks for the high-resolution photo when there is one. A null stream means
				// the contact has no photo, and the method returns false.
				contactPhotoDataInput = ContactsContract.Contacts.openContactPhotoInputStream(resolver, sourceContactPhotoUri, true);

				if (contactPhotoDataInput == null) {

					return result;
				}

				// If this open fails with a FileNotFoundException, the catch below swallows it and
				// the method returns false.
				contactPhotoDataOutput = resolver.openOutputStream(destinationRawContactPhotoUri);

				copyStream(contactPhotoDataInput, contactPhotoDataOutput);

				result = true;
			} catch (FileNotFoundException eFnfe) {

			} catch (IOException eIoe) {

				eIoe.printStackTrace();

			} finally {
				closeQuietly(contactPhotoDataInput);
				closeQuietly(contactPhotoDataOutput);
			}

		}

		return result;
	}

	@SneakyThrows
	public void copyStream(InputStream input, OutputStream output) {
		byte[] buf = new byte[1024];
		int len;
		while ((len = input.read(buf)) != -1) {
			output.write(buf, 0, len);
		}
	}
}
