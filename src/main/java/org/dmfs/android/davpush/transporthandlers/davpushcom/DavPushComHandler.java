/*
 * Registers the device for push messages on behalf of one configured handler and turns incoming
 * pushes into sync requests. getRegistration takes the sender id from the sync item if one is
 * given, and otherwise from the config. It compares that id with the one stored on the account and
 * re-registers with PushManager when it is new or has changed. It stores the sender id and
 * registration id as account params and returns them as JSON. onPushMessage later reads the stored
 * sender id to filter pushes, so a push that carries a "from" value is only accepted after a
 * registration.
 */
package org.dmfs.android.davpush.transporthandlers.davpushcom;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import builder.StringValueBuilder;

import items.SyncItem;

import java.net.URI;

import json.JsonException;
import json.JsonObject;

import messaging.PushManager;

import org.dmfs.android.davpush.config.PushHandlerConfig;

import pushservice.PushProvider;
import pushservice.SyncRequester;

import app.sync2.SyncKeys;

import transport.GatewayHandler;

import xml.CodecRegistry;
import xml.QName;

/**
 * A push transport handler.
 */
public class DavPushComHandler implements GatewayHandler
{

	public static final CodecRegistry<String> registrationId = CodecRegistry
		.register(QName.getNamespaced("http://dmfs.org/ns/davpush", "regid"), StringValueBuilder.INSTANCE, SyncKeys.scope);

	/**
	 * Shares its name with storedSenderIdField but is registered without a scope. It reads the
	 * sender id from a sync item, while storedSenderIdField keeps it on the account.
	 */
	public static final CodecRegistry<String> senderIdField = CodecRegistry.registerDefault(QName.getNamespaced("http://dmfs.org/ns/davpush", "sender-id"),
		StringValueBuilder.INSTANCE);

	public static final CodecRegistry<String> storedSenderIdField = CodecRegistry.register(QName.getNamespaced("http://dmfs.org/ns/davpush",
		"sender-id"), StringValueBuilder.INSTANCE, SyncKeys.scope);

	private final PushHandlerConfig.Handler handlerConfig;


	public DavPushComHandler(PushHandlerConfig.Handler handlerConfig)
	{
		this.handlerConfig = handlerConfig;
	}


	private String buildRegistrationJson(Context context, SyncKeys.AccountEntry accountEntry)
	{
		// Reads the id stored by getRegistration, so any update must be stored before this is
		// called.
		String registraionIdParam = accountEntry.getParam(registrationId);

		JsonObject regJson = new JsonObject();

		try
		{
			regJson.put("registration-id", registraionIdParam);
			regJson.put("client-id", accountEntry.getOrCreateClientId());
		}
		catch (JsonException e)
		{
			// A JsonException is swallowed, and the JSON built up to that point is still returned.
			e.printStackTrace();
		}

		return regJson.toString();
	}


	@Override
	public URI getUri()
	{
		return handlerConfig.uri;
	}


	@Override
	public boolean isAvailable(Context context)
	{
		PushProvider settings = PushManager.getInstance(context);
		// A missing manager or an unsupported provider both count as unavailable.
		return settings != null && settings.isSupported();
	}


	@Override
	public String getRegistration(Context context, SyncKeys.AccountEntry accountEntry, SyncItem syncItem, boolean forRegistration)
	{

		PushManager pushManager = PushManager.getInstance(context);


		String senderId;

		if (syncItem != null)
			senderId = syncItem.getValue(senderIdField);
		else
			senderId = handlerConfig.senderId;

		String oldSenderId = accountEntry.getParam(storedSenderIdField);
		// On first use the stored id is null, so nothing is unregistered. With "A" stored and "B"
		// requested, A is unregistered and B registered. With "A" stored and "A" requested, no
		// registration happens.
		boolean senderIdChanged = oldSenderId != null && !TextUtils.equals(senderId, oldSenderId);

		if (senderIdChanged)
		{
			// deactivate old registration
			pushManager.unregister(oldSenderId);
		}

		if (senderIdChanged || oldSenderId == null)
		{
			// setup new registration
			pushManager.register(senderId);

			accountEntry.setParam(storedSenderIdField, senderId);
			// Both params are written before the JSON is built, because buildRegistrationJson
			// reads the registration id back from the account.
			accountEntry.setParam(registrationId, pushManager.getRegistrationId());

			return buildRegistrationJson(context, accountEntry);
		}
		else
		{
			// senderId didn't change
			if (forRegistration)
			{
				return buildRegistrationJson(context, accountEntry);
			}
			else
			{
				// null signals that nothing changed and no registration was requested.
				return null;
			}
		}

	}


	@Override
	public void onPushMessage(Context context, SyncKeys.AccountEntry accountEntry, Bundle push, SyncRequester allAccounts)
	{
		String from = push.getString("from");

		// A push without a "from" value is accepted. A push with one is accepted only if it
		// matches the stored sender id.
		if (from == null || from.equals(accountEntry.getParam(storedSenderIdField)))
		{
			String topic = push.getString("topic");

			// Requests one push sync for each authority that the account maps to the push's topic.
			for (String authority : accountEntry.findAuthoritiesForTopic(topic))
			{
				allAccounts.requestPushSync(accountEntry, authority);
			}
		}
	}
}
