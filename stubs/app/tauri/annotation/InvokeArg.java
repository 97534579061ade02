/*
 * Stand-in for Tauri's @InvokeArg annotation (not the real Tauri library): marks a class that
 * Invoke.parseArgs fills from a command's JSON payload.
 */
package app.tauri.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InvokeArg {}
