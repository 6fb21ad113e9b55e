/*
 * Describes the push handler config document. Each "handler" element is read into a Handler by
 * reflection over its attribute-annotated fields, and a "handlers" element collects those handlers
 * into a map keyed by each one's URI. Both codecs are registered against the shared serializer
 * context. A Handler builds its gateway lazily from the class named in its "class" attribute,
 * passing itself to that class's constructor.
 */
package org.dmfs.android.davpush.config;

import annotation.Attribute;

import builder.MapBuilder;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Map;

import reflection.ReflectionBuilder;

import app.sync2.ScopeMarker;

import transport.GatewayHandler;

import xml.CodecRegistry;
import xml.ElementContext;
import xml.QName;

/**
 * Document of a config file.
 */
public class PushHandlerConfig
{
	public final static ElementContext serializer = ScopeMarker.instance;


	/**
	 * Definition of a single push handler.
	 */
	public static class Handler
	{
		@Attribute(name = "uri")
		public URI uri;

		/**
		 * Whether this handler is a fallback handler.
		 */
		@Attribute(name = "fallback")
		public boolean fallback = false;

		/**
		 * Priority of this handler.
		 */
		@Attribute(name = "priority")
		public int priority = 0;

		@Attribute(name = "sender-id")
		public String senderId;

		@Attribute(name = "class")
		public String className;

		private GatewayHandler gateway;


		/**
		 * Returns the gateway handler, instantiating the class named by {@link #className} on first use.
		 */
		public synchronized GatewayHandler getGateway()
		{
			// Because the method is synchronized, each Handler constructs at most one gateway. A
			// failed attempt leaves the field null, so the next call tries again.
			if (gateway == null)
			{
				try
				{
					// The named class needs a public constructor taking a Handler. A class that
					// doesn't implement GatewayHandler fails this cast with a ClassCastException,
					// which is not caught here.
					gateway = (GatewayHandler) Class.forName(className).getConstructor(Handler.class).newInstance(this);
				}
				catch (InstantiationException e)
				{
					// Every reflective failure below is wrapped in the same unchecked exception,
					// so callers see a single failure type.
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (NoSuchMethodException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (IllegalArgumentException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException("can't load gateway handler", e);
				}
			}
			return gateway;
		}
	}

	/**
	 * Private codec that is used only as the element codec of the handlers map below.
	 */
	private final static CodecRegistry<Handler> handlerField = CodecRegistry.register(QName.get("handler"), new ReflectionBuilder<Handler>(Handler.class), serializer);

	public final static CodecRegistry<Map<URI, Handler>> handlersField = CodecRegistry.register(QName.get("handlers"),
		new MapBuilder<URI, Handler>(new MapBuilder.KeyExtractor<URI, Handler>()
		{
			@Override
			public URI extractKey(CodecRegistry<Handler> codec, Handler obj)
			{
				// A null handler yields a null key instead of throwing.
				return obj == null ? null : obj.uri;
			}
		}, handlerField), serializer);


}
