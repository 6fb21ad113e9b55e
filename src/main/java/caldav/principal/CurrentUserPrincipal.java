/*
 * A property element for the current-user-principal template URI that also serves as a
 * PrincipalSource.
 */
package caldav.principal;

import property.PropertyElement;
import principal.PrincipalSource;
import uri.template.TemplateUri;

public final class CurrentUserPrincipal extends PropertyElement implements PrincipalSource {
    public CurrentUserPrincipal() {
        super(new TemplateUri("current-user-principal"));
    }
}
