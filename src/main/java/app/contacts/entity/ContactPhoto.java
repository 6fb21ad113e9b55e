/*
 * Keeps a contact photo in step between the contacts provider and a remote SyncEntity, keyed by an
 * MD5 hex digest or an image URL. The cursor constructor reads the blob and file id, recomputes a
 * digest from PhotoCache or the blob, and compares it with values stored in SYNC1 to SYNC3 to flag
 * local edits. copyFrom takes remote image bytes, then crops, rotates and scales them to the
 * PhotoCache maximum size. queueOperation writes the bytes, digest, check fields and clip
 * rectangle back. getImageData prefers the PhotoCache picture over the stored blob.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Base64;

import app.contacts.RawContactEditor;
import logging.Logger;
import sync.SyncContext;
import model.SyncEntity;
import contacts.PhotoData;
import util.CertificateUtils;
import photo.ImageBuffer;
import photo.PhotoCache;

import java.io.IOException;

public class ContactPhoto extends ContactEntry implements PhotoData {

    private static final String TAG = "org.dmfs.contacts.entity.ContactPhoto";
    private byte[] photoData;
    private String digest;
    private String clipRect;

    /**
     * A value of -1 means no photo file id is known, so the constructor and getImageData rely on
     * the blob alone.
     */
    private long photoId = -1;

    public ContactPhoto(Cursor c) throws IOException {
        if (Photo.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE)))) {
            rowId = c.getLong(c.getColumnIndex(Data._ID));
            photoData = c.getBlob(c.getColumnIndex(Photo.PHOTO));
            try {
                // The file id column may be absent or unreadable; the failure is swallowed so
                // photoId stays -1.
                photoId = c.getLong(c.getColumnIndex(Photo.PHOTO_FILE_ID));
                Logger.info(TAG, "load file id " + photoId);
            } catch (Exception e) {
                // keep -1 if the file id can not be read
            }

            // SYNC2 holds the remote key, SYNC1 the MD5 recorded when the photo was written, and
            // SYNC3 a flag that turns off the modification check. SYNC4 holds the clip rectangle.
            // This matches what queueOperation stores.
            digest = c.getString(c.getColumnIndex(Data.SYNC2));
            String digest2 = c.getString(c.getColumnIndex(Data.SYNC1));
            int shouldBeDigest = c.getInt(c.getColumnIndex(Data.SYNC3));
            clipRect = c.getString(c.getColumnIndex(Data.SYNC4));

            String digest3 = null;
            // The digest of the cached photo file is preferred. When there is no file id, or
            // PhotoCache returns null, the MD5 of the blob is used instead.
            if(photoId != -1){
                digest3 = PhotoCache.getInstance().digestOf("MD5", photoId);
                Logger.info(TAG, "load digest from image: " + digest3);
            }

            if(digest3 == null) {
                digest3 = CertificateUtils.toHexString("", CertificateUtils.digest("MD5", photoData));
                Logger.info(TAG, "load digest from db: " + digest3);
            }

            // With no stored key, the current image digest becomes the key. Otherwise, if the
            // image no longer hashes to the SYNC1 value and SYNC3 is 0, the key is wrapped in xxx
            // markers, so getId no longer equals the remote id. Example: SYNC2 abc, SYNC1 abc, an
            // image now hashing to def and SYNC3 0 give the key xxxabcxxx.
            if (TextUtils.isEmpty(digest)) {
                digest = digest3;
            } else if (!TextUtils.equals(digest3, digest2) && shouldBeDigest == 0) {
                digest = "xxx" + digest + "xxx";
                Logger.warn(TAG, "image has been modified");
            }

            Logger.info(TAG, "Create Photo from db ");
        } else {
            throw new IOException("can not load contact");
        }
    }

    public ContactPhoto(SyncEntity entry) throws Exception {
        super(entry);
    }

    @Override
    public String getImageUrl() {
        return digest;
    }

    @Override
    public byte[] getImageData() {
        // The PhotoCache copy wins when present; a null result falls back to the blob read from
        // the row or set by copyFrom.
        if(photoId != -1){
            byte[] buffer = PhotoCache.getInstance().getPhoto(photoId);
            if(buffer != null){
                Logger.info(TAG, "returning image for " + photoId);
                return buffer;
            }
            Logger.debug(TAG, "no photo returned for " + photoId);
        }

        return photoData;
    }

    @Override
    public String getClipRect() {
        return clipRect;
    }

    @Override
    protected boolean isSameType(SyncEntity entry) {
        return PhotoData.class.isInstance(entry);
    }

    @Override
    public boolean isSameEntity(SyncEntity entry) throws Exception {
        return isSameType(entry) && getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(SyncEntity entry) {
        // One maximum bounds both width and height, and it also decides the JPEG quality below.
        int maxSize = PhotoCache.getInstance().getMaxSize();

        PhotoData photoData1 = (PhotoData) entry;
        this.photoData = photoData1.getImageData();
        this.clipRect = photoData1.getClipRect();
        if(photoData != null){
            // The digest is taken from the incoming bytes before any crop or scaling, so it
            // reflects the remote image rather than the re-encoded one that is stored.
            digest = CertificateUtils.toHexString("", CertificateUtils.digest("MD5", photoData));
            try {
                ImageBuffer imageBuffer = new ImageBuffer(photoData);
                applyClipRect(imageBuffer, clipRect);
                imageBuffer.rotateByExif();
                imageBuffer.resize(maxSize, maxSize);

                // Quality is 95 below API level 14. From 14 on it is 92 when the maximum is above
                // 256 and 97 otherwise, so a maximum of 720 gives 92 and 96 gives 97.
                int jpegQuality = 95;
                if(android.os.Build.VERSION.SDK_INT >= 14){
                    jpegQuality = maxSize > 256 ? 92 : 97;
                }
                photoData = imageBuffer.toBytes(jpegQuality);
                if(photoData!= null){
                    Logger.info(TAG, "image length: " + photoData.length);
                }

            }catch(IllegalArgumentException e){
                // imagebufer can not load image
                photoData = Base64.decode("/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z", Base64.DEFAULT);
                // When the bytes cannot be decoded, the stored photo becomes the fixed bytes from
                // the embedded Base64 constant, while the digest of the original bytes is kept.
                Logger.info(TAG, "count not decode photo, using default");
            }
        } else {
            // Without image data, the entry's image URL becomes the key and the embedded constant
            // is stored as the photo.
            digest = photoData1.getImageUrl();
            photoData = Base64.decode("/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z", Base64.DEFAULT);
        }

        dirty = true;
    }

    /**
     * Parses clipRect as x:y:w:h, with y counted from the bottom edge, and crops the buffer to it.
     * A null rectangle returns at once, and any parse or crop exception is printed and ignored.
     */
    public static void applyClipRect(ImageBuffer imageBuffer, String clipRect) {
        if(clipRect == null)
            return;

        try{
            // format: x:y:w:h

            String[] t = clipRect.split(":");
            int x = Integer.parseInt(t[0]);
            int w = Integer.parseInt(t[2]);
            int h = Integer.parseInt(t[3]);
            // Converts the bottom-origin y into a top-origin one. With height 100 and clip
            // 10:20:30:40 this gives x 10, w 30, h 40 and y = 100 - 20 - 40 = 40.
            int y = imageBuffer.height - Integer.parseInt(t[1]) - h;

            Logger.info(TAG, clipRect + " " + imageBuffer.height+ "    " + imageBuffer.width);

            imageBuffer.crop(x, y, w, h);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean isUpToDate(SyncEntity entry) throws Exception {
        // The digest is already part of getId, so beyond identity only the clip rectangle needs
        // comparing.
        return isSameEntity(entry)
                && TextUtils.equals(clipRect, ((PhotoData) entry).getClipRect());
    }

    @Override
    public String getId() {
        return "org.dmfs.sync.entities.contacts.SyncPhoto:" + digest;
    }

    @Override
    public boolean queueOperation(RawContactEditor editor, SyncContext context) throws IOException {
        if (dirty || deleted) {
            if (deleted) {
                // A deleted photo removes its data row outright instead of blanking columns.
                editor.deleteData(rowId);
                deleted = false;
            } else {
                ContentProviderOperation.Builder builder;
                if (rowId == -1) {
                    builder = editor.createDataInsert();
                }
                else if (rowId != -2) {
                    builder = editor.createDataUpdate(rowId);
                } else {
                    throw new IOException("can not update new entry");
                }
                builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                builder.withValue(Photo.PHOTO, photoData);
                builder.withValue(Data.SYNC2, digest);

                // Below API 14, SYNC1 records the MD5 of the bytes actually written, which the
                // constructor later compares against; from 14 on it is left blank.
                if (android.os.Build.VERSION.SDK_INT < 14  /* Android 4.0 - ICE CREAMSANDWITCH  */){
                    builder.withValue(Data.SYNC1, CertificateUtils.toHexString("", CertificateUtils.digest("MD5", photoData)));

                }else{
                    builder.withValue(Data.SYNC1, "");

                }

                // SYNC3 is 1 for URL keys and on API 14 and later, turning off the modification
                // check on reload. It is 0 only for a digest key below API 14.
                builder.withValue(Data.SYNC3, digest.startsWith("http") || android.os.Build.VERSION.SDK_INT >= 14 ? 1 : 0);
                builder.withValue(Data.SYNC4, clipRect);

                Logger.info(TAG, "storing clip rect " +clipRect);
                editor.submit(builder);
            }
            dirty = false;
            return true;
        }

        return false;
    }
}
