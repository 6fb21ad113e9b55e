package app.dav2;

import settings.BaseSettings;


/**
 * The settings the CalDAV client hands to the readers of its multistatus responses (the extended property set of calendar
 * collections).
 */
public class ExtendedPropertiesHolder extends BaseSettings
{
}
