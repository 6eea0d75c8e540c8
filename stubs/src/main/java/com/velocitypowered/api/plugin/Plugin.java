// Stand-in for the Velocity API annotation com.velocitypowered.api.plugin.Plugin: only the members this project uses.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
	String id();

	String name() default "";

	String version() default "";

	String description() default "";

	String[] authors() default {};
}
