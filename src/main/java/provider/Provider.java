package provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import builder.AbstractObjectBuilder;
import callback.ProviderCallback;
import pull.ParserContext;
import pull.ParserException;
import xml.CodecRegistry;
import xml.ElementContext;
import xml.QName;

/**
 * A provider the account chooser offers: its name and the services to set up (the first one is used), as an XML resource lists them:
 *
 * <pre>
 * &lt;providers>
 *     &lt;provider name="@string/provider_name">
 *         &lt;service uri="password:/" />
 *     &lt;/provider>
 * &lt;/providers>
 * </pre>
 */
public final class Provider
{
	/**
	 * A service of a provider: the URI whose scheme picks the setup.
	 */
	public static final class Service
	{
		public URI uri;
	}


	/**
	 * The elements of a provider list.
	 */
	public final static ElementContext SCOPE = new ElementContext();

	public final static CodecRegistry<Service> SERVICE_TYPE = CodecRegistry.register(QName.get("service"), new AbstractObjectBuilder<Service>()
	{
		@Override
		public Service get(CodecRegistry<Service> codec, Service recycle, ParserContext context)
		{
			return new Service();
		}


		@Override
		public Service update(CodecRegistry<Service> codec, Service object, QName attribute, String value, ParserContext context) throws ParserException
		{
			if ("uri".equals(attribute.name))
			{
				try
				{
					object.uri = URI.create(value);
				}
				catch (IllegalArgumentException e)
				{
					throw new ParserException("invalid service uri " + value, e);
				}
			}
			return object;
		}
	}, SCOPE);

	public final static CodecRegistry<Provider> PROVIDER_TYPE = CodecRegistry.register(QName.get("provider"), new AbstractObjectBuilder<Provider>()
	{
		@Override
		public Provider get(CodecRegistry<Provider> codec, Provider recycle, ParserContext context)
		{
			return new Provider();
		}


		@Override
		public Provider update(CodecRegistry<Provider> codec, Provider object, QName attribute, String value, ParserContext context)
		{
			if ("name".equals(attribute.name))
			{
				object.name = context instanceof ProviderCallback ? ((ProviderCallback) context).resolveString(value) : value;
			}
			return object;
		}


		@Override
		public <V> Provider update(CodecRegistry<Provider> codec, Provider object, CodecRegistry<V> property, V value, ParserContext context)
		{
			if (property == SERVICE_TYPE && ((Service) value).uri != null)
			{
				object.services.add((Service) value);
			}
			return object;
		}
	}, SCOPE);

	public final static CodecRegistry<List<Provider>> PROVIDER_LIST_TYPE = CodecRegistry.register(QName.get("providers"),
		new AbstractObjectBuilder<List<Provider>>()
		{
			@Override
			public List<Provider> get(CodecRegistry<List<Provider>> codec, List<Provider> recycle, ParserContext context)
			{
				return new ArrayList<Provider>(10);
			}


			@Override
			public <V> List<Provider> update(CodecRegistry<List<Provider>> codec, List<Provider> object, CodecRegistry<V> property, V value,
				ParserContext context)
			{
				if (property == PROVIDER_TYPE && !((Provider) value).services.isEmpty())
				{
					object.add((Provider) value);
				}
				return object;
			}
		}, SCOPE);

	/**
	 * The name shown in the list.
	 */
	public String name;

	/**
	 * The services of the provider.
	 */
	public final List<Service> services = new ArrayList<Service>(4);
}
