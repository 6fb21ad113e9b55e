// Stands in for the URI library's lazily parsed URI: parses the given pre-encoded text when asked; mapped() gives its
// fragment, if it has one.
package mappers;

import java.io.Serializable;
import java.net.URI;

import discovery.DiscoveryUrl;
import entity.BoolValueEntity;
import optional.OptionalValue;
import optionals.Absent;
import optionals.Present;

public final class Mapper implements Serializable
{
	private final BoolValueEntity text;


	public Mapper(BoolValueEntity text)
	{
		this.text = text;
	}


	public URI uri()
	{
		return URI.create(text.toString());
	}


	/**
	 * The fragment of the URI.
	 */
	public OptionalValue<DiscoveryUrl> mapped()
	{
		String fragment = uri().getRawFragment();
		return fragment == null ? Absent.<DiscoveryUrl> absent() : new Present<DiscoveryUrl>(new DiscoveryUrl(fragment));
	}
}
