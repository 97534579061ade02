/*
 * Stand-in for Tauri's Invoke (not the real Tauri library): one command call from the page. It
 * holds the JSON payload, builds the command's @InvokeArg class from it, and answers the page once
 * through the callback or error function ids the page sent (a second answer is ignored).
 */
package app.tauri.plugin;

import android.webkit.WebView;

import com.sellatro.dexoraplayer.Rust;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries one page command. parseArgs fills the argument object by reflection: each payload key
 * goes through a public one-argument setter or a same-named field, converted to a string, boolean,
 * string list or number. resolve and reject pass JSON to Rust.answer under the callback or error
 * id, and only the first answer an Invoke gives is sent.
 */
public class Invoke {
    final JSONObject args;
    private final WebView webView;
    private final long callback;
    private final long error;
    private boolean answered;

    public Invoke(WebView webView, long callback, long error, JSONObject args) {
        this.webView = webView;
        this.callback = callback;
        this.error = error;
        this.args = args;
    }

    /** Each payload key goes to the public setter setKey, or else to the field key; others stay. */
    public <T> T parseArgs(Class<T> type) {
        try {
            T result = type.getDeclaredConstructor().newInstance();
            for (Iterator<String> it = args.keys(); it.hasNext(); ) {
                String key = it.next();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) method = m;
                }
                if (method != null) {
                    method.invoke(result, convert(args.get(key), method.getParameterTypes()[0]));
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    if (!field.getName().equals(key)) continue;
                    field.setAccessible(true);
                    field.set(result, convert(args.get(key), field.getType()));
                }
            }
            return result;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalArgumentException("invalid args for " + type.getSimpleName() + ": " + e, e);
        }
    }

    private static Object convert(Object value, Class<?> type) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (type == String.class) return value.toString();
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value.toString());
        if (type == List.class) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).getString(i));
            return list;
        }
        Number number = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        return number.doubleValue();
    }

    public void resolve() {
        answer(callback, "null");
    }

    public void resolve(JSObject data) {
        answer(callback, String.valueOf(data));
    }

    public void reject(String message) {
        answer(error, JSONObject.quote(message));
    }

    private void answer(long id, String json) {
        synchronized (this) {
            if (answered) return;
            answered = true;
        }
        Rust.answer(webView, id, json);
    }
}
