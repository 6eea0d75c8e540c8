// Stand-in for the Cumulus type org.geysermc.cumulus.form.Form: a Bedrock form.
package org.geysermc.cumulus.form;

public interface Form {
	String title();
}
