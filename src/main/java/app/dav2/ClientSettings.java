/*
 * Holds two client flags fixed by the constructor, following redirects by default with verbose
 * output off, readable through getters.
 */
package app.dav2;

import settings.BaseSettings;

public class ClientSettings extends BaseSettings {


	private boolean followRedirects;
	private boolean verbose;

	public ClientSettings() 
	{
	
		this.followRedirects = true;
		this.verbose = false;
	}
	
	public boolean isVerbose() {
		return this.verbose;
	}
	public boolean isFollowRedirects() {
		return this.followRedirects;
	}

	
	
}
