/*
 * Tells from a Resources' configuration whether night mode is on; invoke answers a Boolean.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class ResourcesCheck implements ValueFunction {
    public static final ResourcesCheck INSTANCE = new ResourcesCheck();

    @Override
    public final Object invoke(Object resources) {
        int night = ((Resources) resources).getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
