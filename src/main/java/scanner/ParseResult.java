package scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import markers.ContentMarker;
import markers.MarkedValue;

import components.ParsedComponent;


/**
 * What a {@link CalendarScanner} found in a feed: the blocks in feed order, the distinct values each marker found, and the blocks each value was
 * found in.
 */
public final class ParseResult
{
	public final List<ParsedComponent> components = new ArrayList<ParsedComponent>();

	public final Map<ContentMarker<?>, List<MarkedValue>> valuesByMarker = new HashMap<ContentMarker<?>, List<MarkedValue>>();

	public final Map<MarkedValue, List<ParsedComponent>> componentsByValue = new HashMap<MarkedValue, List<ParsedComponent>>();


	void add(ParsedComponent component)
	{
		components.add(component);
		for (MarkedValue value : component.getValues())
		{
			List<ParsedComponent> valueComponents = componentsByValue.get(value);
			if (valueComponents == null)
			{
				valueComponents = new ArrayList<ParsedComponent>(2);
				componentsByValue.put(value, valueComponents);
				List<MarkedValue> markerValues = valuesByMarker.get(value.getMarker());
				if (markerValues == null)
				{
					markerValues = new ArrayList<MarkedValue>();
					valuesByMarker.put(value.getMarker(), markerValues);
				}
				markerValues.add(value);
			}
			if (!valueComponents.contains(component))
			{
				valueComponents.add(component);
			}
		}
	}
}
