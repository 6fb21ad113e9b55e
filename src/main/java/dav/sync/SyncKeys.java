package dav.sync;

import android.accounts.Account;

import java.util.Map;

import booleans.BooleanBuilder;
import builders.MapBuilder;
import xml.CodecRegistry;
import xml.QName;

/**
 * Known qualified names in the key-value store of DAV entities.
 */
public class SyncKeys
{
	/**
	 * A key-value store.
	 */
	public final static CodecRegistry<Map<CodecRegistry<?>, Object>> PENDING_OPERATIONS = CodecRegistry.register(QName.of("http://dmfs.org/ns/dav-entity-operations", "pending-operations"),
			MapBuilder.INSTANCE);

	/**
	 * Whether this resource needs to be synced. Contains a {@link Boolean} value.
	 */
	public final static CodecRegistry<Boolean> SYNCHRONIZATION = CodecRegistry.register(QName.of("http://dmfs.org/ns/android-authority-services", "synchronization"),
			BooleanBuilder.INSTANCE);

	/**
	 * Whether the resource is visible. Contains a {@link Boolean} value.
	 */
	public final static CodecRegistry<Boolean> VISIBILITY = CodecRegistry.register(QName.of("http://dmfs.org/ns/android-authority-services", "visibility"),
			BooleanBuilder.INSTANCE);

	/**
	 * Provides the Account that holds this resource.
	 */
	public final static CodecRegistry<Account> ACCOUNT = CodecRegistry.register(QName.of("http://dmfs.org/ns/android-authority-services", "account"), null);

}
