/*
 * Decides whether the running device's build identifiers appear in hash lists held in resources.
 * matchesDevice requires all four checks; each goes through matchesAny, which digests a fixed
 * prefix, the salt and the identifier and compares the result with the configured list.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.ids.main.PatternResourceIds;
import resources.StringResourceIds;

import tf.f_2;

/**
 * Tests the {@link Build#BRAND}, {@link Build#MANUFACTURER}, {@link Build#MODEL} and {@link
 * Build#PRODUCT} of the device against lists of salted hashes.
 */
public class DeviceMatcher {

  public static boolean matchesDevice(Context context) {
    // Short-circuits, so the first failing identifier stops the rest from being hashed; an
    // unconfigured list counts as a match, so with all four lists empty the device matches.
    return matchesBrand(context)
        && matchesManufacturer(context)
        && matchesModel(context)
        && matchesProduct(context);
  }

  public static boolean matchesBrand(Context context) {
    return matchesAny(context, PatternResourceIds.brand_hashes, Build.BRAND);
  }

  public static boolean matchesManufacturer(Context context) {
    return matchesAny(context, PatternResourceIds.manufacturer_hashes, Build.MANUFACTURER);
  }

  public static boolean matchesModel(Context context) {
    return matchesAny(context, PatternResourceIds.model_hashes, Build.MODEL);
  }

  public static boolean matchesProduct(Context context) {
    return matchesAny(context, PatternResourceIds.product_hashes, Build.PRODUCT);
  }

  /**
   * Returns true if no salt or no hashes are configured, or if one of the configured hashes equals
   * the salted hash of the given value.
   */
  public static boolean matchesAny(Context context, int hashArrayRes, String key) {
    Resources resources = context.getResources();
    String[] values = resources.getStringArray(hashArrayRes);
    String salt = resources.getString(StringResourceIds.device_hash_salt);
    // An empty salt or an empty array turns the check off by returning true.
    if (TextUtils.isEmpty(salt) || values == null || values.length <= 0) {
      return true;
    } else {
      String hash;
      try {
        hash = sha1Hex("SHA1", salt, key);
      } catch (NoSuchAlgorithmException e) {
        // A missing digest algorithm counts as no match, unlike an unconfigured list.
        return false;
      }
      for (String value : values) {
        // TextUtils.equals compares exactly, so stored entries must match the returned string
        // character for character, including letter case.
        if (TextUtils.equals(value, hash)) {
          return true;
        }
      }
      return false;
    }
  }

  private static String sha1Hex(String algorithm, String salt, String key)
      throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
    // The digest input is the fixed prefix, then the salt, then the identifier; changing any part
    // or their order invalidates every stored entry.
    String text = "IblkasdGkaho62gIVZljv" + salt + key;
    return f_2.c("", messageDigest.digest(text.getBytes()));

  }
}
