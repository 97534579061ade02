/*
 * Stand-in for the activity result the Tauri host hands to a plug-in's @ActivityCallback method
 * (not the real Tauri library): a is the result code, b the data intent.
 */
package unnamed;

import android.content.Intent;

public final class ActivityResult {
    public final int a;
    public final Intent b;

    public ActivityResult(int a, Intent b) {
        this.a = a;
        this.b = b;
    }
}
