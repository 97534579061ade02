/*
 * Stand-in for Tauri's @ActivityCallback annotation (not the real Tauri library): marks the
 * plug-in method that receives an activity result by its name.
 */
package app.tauri.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {}
