/*
 * Stand-in for Tauri's @Command annotation (not the real Tauri library): marks a plug-in method
 * that the page can call by its name.
 */
package app.tauri.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {}
