// Stand-in for the Godot engine (org.godotengine.godot), which is not rebuilt here: see README.
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin method that the game's scripts may call. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsedByGodot {}
