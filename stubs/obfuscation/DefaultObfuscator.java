// Stand-in for the obfuscation library's default Obfuscator (not served by any registry): AES with a key derived
// from the app's package name, the device id and the optional salt; a random IV is kept in front of the cipher text.
package obfuscation;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dmfs.obfuscation.Obfuscator;

public class DefaultObfuscator implements Obfuscator
{
	private static Cipher cipher(Context context, String salt, int mode, byte[] iv) throws Exception
	{
		String seed = context.getPackageName() + ":" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + ":"
			+ (salt == null ? "" : salt);
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}


	@Override
	public String encrypt(Context context, String salt, String plain)
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(context, salt, Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, result, iv.length, data.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("can't encrypt", e);
		}
	}


	@Override
	public String decrypt(Context context, String salt, String encrypted)
	{
		try
		{
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
			return new String(cipher(context, salt, Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16),
				StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("not an encrypted value", e);
		}
	}
}
