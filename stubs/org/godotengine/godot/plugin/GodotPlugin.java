// Stand-in for the Godot engine (org.godotengine.godot), which is not rebuilt here: see README.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import org.godotengine.godot.Godot;

/** Base of an Android plugin: the engine creates it with its (Godot) constructor and forwards the
 *  host's lifecycle to it. */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    public abstract String getPluginName();

    protected Activity getActivity() { return godot.getActivity(); }

    protected Context getContext() { return godot.getContext(); }

    /** Runs the action on the host activity's UI thread. */
    protected void runOnHostThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    public void onMainPause() {}

    public void onMainResume() {}

    public void onMainDestroy() {}
}
