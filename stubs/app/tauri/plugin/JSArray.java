/*
 * Stand-in for Tauri's JSArray (not the real Tauri library): an org.json.JSONArray.
 */
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
