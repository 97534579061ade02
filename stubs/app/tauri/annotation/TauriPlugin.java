/*
 * Stand-in for Tauri's @TauriPlugin annotation (not the real Tauri library): marks a class as a
 * plug-in that the host can load.
 */
package app.tauri.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {}
