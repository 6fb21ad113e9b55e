package photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A decoded image that can be cropped, turned upright and scaled before it is encoded as JPEG again.
 */
public class ImageBuffer
{
	private final byte[] source;
	private Bitmap bitmap;
	public int width;
	public int height;


	/**
	 * @throws IllegalArgumentException
	 *             if the bytes are no image.
	 */
	public ImageBuffer(byte[] data)
	{
		source = data;
		bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
		{
			throw new IllegalArgumentException("can not decode image");
		}
		update();
	}


	private void update()
	{
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}


	public void crop(int x, int y, int w, int h)
	{
		x = Math.max(0, x);
		y = Math.max(0, y);
		w = Math.min(w, width - x);
		h = Math.min(h, height - y);
		if (w > 0 && h > 0)
		{
			bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
			update();
		}
	}


	/**
	 * Turns the image as its EXIF orientation says.
	 */
	public void rotateByExif()
	{
		int degrees = 0;
		try
		{
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(source));
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
				default:
					break;
			}
		}
		catch (IOException | RuntimeException e)
		{
			// no EXIF data
		}
		if (degrees != 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			update();
		}
	}


	/**
	 * Scales the image down to fit into the given size, keeping its aspect ratio.
	 */
	public void resize(int maxWidth, int maxHeight)
	{
		if (width <= maxWidth && height <= maxHeight || maxWidth <= 0 || maxHeight <= 0)
		{
			return;
		}
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
		update();
	}


	public byte[] toBytes(int jpegQuality)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
		return out.toByteArray();
	}
}
