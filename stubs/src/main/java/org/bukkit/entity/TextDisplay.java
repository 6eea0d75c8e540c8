// Stand-in for the Paper API type org.bukkit.entity.TextDisplay: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
	void setText(String text);

	void setShadowed(boolean shadow);

	void setSeeThrough(boolean seeThrough);

	void setDefaultBackground(boolean defaultBackground);

	void setBackgroundColor(Color color);

	void setAlignment(TextAlignment alignment);

	/**
	 * Only CENTER exists here; Paper also has LEFT and RIGHT.
	 */
	enum TextAlignment {
		CENTER
	}
}
