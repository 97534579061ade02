/*
 * Stand-in for the lifecycle owner type the Tauri host hands to a plug-in's onResume, onStop and
 * onDestroy (not the real Tauri library); TauriActivity implements it.
 */
package unnamed;

public interface PluginLifecycle {
}
