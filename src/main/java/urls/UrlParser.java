/*
 * Exposes the fields of a parsed URL through the parts interface; each call returns a new part
 * object that reads its field when asked.
 */
package urls;

import urlmodel.UrlParts;
import urltext.ParsedUrl;

/**
 * The {@link UrlParts} of a {@link ParsedUrl}.
 */
public final class UrlParser implements UrlParts
{
	private final ParsedUrl url;


	public UrlParser(ParsedUrl url)
	{
		this.url = url;
	}


	@Override
	public Part scheme()
	{
		return new Part()
		{
			@Override
			public String value()
			{
				return url.scheme;
			}
		};
	}


	@Override
	public Part authority()
	{
		return new Part()
		{
			@Override
			public String value()
			{
				return url.authority;
			}
		};
	}


	@Override
	public String path()
	{
		// A null path is given as empty text, as the interface expects.
		return url.path == null ? "" : url.path;
	}
}
