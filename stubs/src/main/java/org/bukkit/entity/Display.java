// Stand-in for the Paper API type org.bukkit.entity.Display: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
	void setViewRange(float range);

	void setBillboard(Billboard billboard);

	void setTransformation(Transformation transformation);

	enum Billboard {
		FIXED,
		VERTICAL,
		HORIZONTAL,
		CENTER
	}
}
