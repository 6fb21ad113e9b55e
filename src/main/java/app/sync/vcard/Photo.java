/*
 * Turns a vCard PHOTO property into sync data and back. The parsing constructor reads inline bytes
 * or a URI, and loads bytes through the supplied loader when only a URI is present. It then
 * applies an optional crop rectangle, resizes and re-encodes the image, and derives a hash. The
 * hash is an MD5 hex string of the final bytes, or the URL when there are none, and it becomes
 * part of getId, so entries with equal image content match. copyFrom and writeTo follow the same
 * dirty and deleted handling as the other vCard entities, and writeTo prefers bytes over the URL.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.contacts.entity.ContactPhoto;
import contacts.PhotoData;
import util.CertificateUtils;
import errors.VCardException;
import functions.ValueProvider;
import photo.ImageBuffer;
import logging.Logger;
import lombok.SneakyThrows;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class Photo extends SyncEntity implements PhotoData
{
    /**
     * Matches crop parameters that start with ABClipRect_1 and capture four ampersand-separated
     * integers.
     */
    private static final Pattern clipRectPattern = Pattern.compile("ABClipRect_1&(\\d+)&(\\d+)&(\\d+)&(\\d+)&.*");

    private byte[] imageData;
    private String imageUrl;
    private String clipRect;
    private String imageHash;
    private PhotoEntity photoEntity = null;

    public Photo(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    /**
     * SneakyThrows lets the IOException and any loader exception escape without a throws clause.
     */
    @SneakyThrows
    public Photo(CalendarProperty e, ValueProvider<String, byte[], Exception> fileLoader)
    {
        if (!"PHOTO".equals(e.getName())) {
            throw new IOException("can not load contact photo");
        }
        PhotoEntity p = (PhotoEntity) e;
        this.imageData = p.getBytes();
        this.imageUrl = p.getUri();
        String ci = p.getParam("X-ABCROP-RECTANGLE");
        this.clipRect = null;
        if (ci != null) {
            Matcher m = clipRectPattern.matcher(ci);
            if (m.matches()) {
                // For example, "ABClipRect_1&10&20&300&400&x" becomes "10:20:300:400". A parameter
                // that does not match leaves clipRect null and no crop is applied.
                this.clipRect = m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
                Logger.log("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "clipping:" + this.clipRect);
            }
        }
        if (this.imageData == null && this.imageUrl != null) {
            // Bytes are fetched only when the property carries a URI but no inline data.
            this.imageData = fileLoader.value(this.imageUrl);
        }
        if (this.imageData != null) {
            ImageBuffer buffer = new ImageBuffer(this.imageData);
            if (this.clipRect != null) {
                ContactPhoto.applyClipRect(buffer, this.clipRect);
            }
            buffer.resize(1080, 1080);
            // The argument depends on the size after resize: 97 when the larger side is under 256,
            // otherwise 75. For example, 200x150 gives 97 and 1080x800 gives 75.
            this.imageData = buffer.toBytes(Math.max(buffer.width, buffer.height) < 256 ? 97 : 75);
        }

        if (this.imageData != null) {
            // The hash covers the processed bytes, so the id reflects the re-encoded image rather
            // than the bytes as read.
            this.imageHash = CertificateUtils.toHex("", CertificateUtils.digest("MD5", this.imageData));
        } else {
            // Without bytes the URL itself is the hash, so such photos match only by an identical
            // URL.
            this.imageHash = this.imageUrl;
            Logger.log("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "image source " + this.imageHash);
        }
        this.photoEntity = p;
    }

    @Override
    public String getImageUrl()
    {
        return this.imageUrl;
    }

    @Override
    public byte[] getImageData()
    {
        return this.imageData;
    }

    @Override
    public String getClipRect()
    {
        return this.clipRect;
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // A source that is not PhotoData fails this cast.
        PhotoData remote = (PhotoData) entry;
        this.imageData = remote.getImageData();
        this.imageUrl = remote.getImageUrl();
        this.clipRect = remote.getClipRect();
        if (this.imageData != null) {
            // Remote bytes are hashed as given, without the crop, resize or re-encoding that the
            // parsing constructor applies.
            this.imageHash = CertificateUtils.toHex("", CertificateUtils.digest("MD5", this.imageData));
        } else {
            this.imageHash = this.imageUrl;
        }
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // the image content is already compared through the hash in the entity type
        return isSameEntity(entry) &&
            TextUtils.equals(this.clipRect, ((PhotoData) entry).getClipRect());
    }

    @Override
    public String getId()
    {
        // Embedding the hash makes isSameEntity a content comparison.
        return "org.dmfs.sync.entities.contacts.SyncPhoto:" + this.imageHash;
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        if (!this.dirty && !this.deleted) {
            return false;
        }
        if (this.deleted) {
            card.removeProperty(this.photoEntity);
            this.deleted = false;
            this.dirty = false;
            this.photoEntity = null;
            return true;
        }
        if (this.dirty) {
            if (this.photoEntity != null) {
                card.removeProperty(this.photoEntity);
            }
            // Inline bytes win over the URL when both are present.
            Object url = this.imageData != null ? this.imageData : this.imageUrl;
            this.photoEntity = (PhotoEntity) VCard.createEntity("", "PHOTO", url);
            card.addProperty(this.photoEntity);
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return PhotoData.class.isInstance(entry);
    }
}
