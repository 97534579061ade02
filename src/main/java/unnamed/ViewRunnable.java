/*
 * A view task: 21 shows the video surface again, 16 removes a (faded) view from its parent,
 * 17 closes the activity.
 */
package unnamed;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class ViewRunnable implements Runnable {
    private final Object target;
    private final byte id;

    public ViewRunnable(Object target, byte id) {
        this.target = target;
        this.id = id;
    }

    public void run() {
        switch (id) {
            case 21 -> PlayerPlugin.showSurface((SurfaceView) target);
            case 16 -> {
                View view = (View) target;
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            }
            default -> ((Activity) target).finish();
        }
    }
}
