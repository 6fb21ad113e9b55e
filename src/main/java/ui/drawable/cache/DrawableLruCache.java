/*
 * Drawable cache keyed by SizeKey, a width/height pair with value equality, so separately created
 * keys with equal ints match the same entry. The constructor passes 0 to the e_2 superclass.
 */
package ui.drawable.cache;

import android.graphics.drawable.Drawable;

import androidx.collection.e_2;

import z0.g_2;

/**
 * Drawable cache keyed by a pair of int values.
 */
public final class DrawableLruCache extends e_2<DrawableLruCache.SizeKey, Drawable>
{
    protected DrawableLruCache()
    {
        super(0);
    }

    /**
     * Cache key made of two int values.
     */
    public static final class SizeKey
    {
    	  public final int width;
    	  public final int height;

    	  public SizeKey(int width, int height)
    	  {
    	    this.width = width;
    	    this.height = height;
    	  }

    	  @Override
    	  public final boolean equals(Object o)
    	  {
    	    // instanceof is false for null, so equals(null) returns false before any cast.
    	    if (! (o instanceof SizeKey)) return false;
    	    if (this == o) return true;

    	    SizeKey that = (SizeKey) o;
    	    // For example, SizeKey(10, 20) equals another SizeKey(10, 20) but not SizeKey(20, 10).
    	    return ((that.width == width) && (that.height == height));
    	  }

    	  @Override
    	  public final int hashCode()
    	  {
    	    // The hash is derived only from width and height, the same fields that equals
    	    // compares.
    	    return g_2.b(width, height);
    	  }
    }
}
