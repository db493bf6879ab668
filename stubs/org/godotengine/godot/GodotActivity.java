// Stand-in for the Godot engine (org.godotengine.godot), which is not rebuilt here: see README.
package org.godotengine.godot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.List;

/** The activity that hosts the engine's fragment. */
public class GodotActivity extends FragmentActivity {
    private GodotFragment godotFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        godotFragment = initGodotInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(container.getId(), godotFragment).commitNow();
    }

    protected GodotFragment initGodotInstance() { return new GodotFragment(); }

    public Godot getGodot() { return godotFragment != null ? godotFragment.getGodot() : null; }

    /** Arguments for the engine; none by default. */
    public List<String> getCommandLine() { return Collections.emptyList(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent, while Godot's activity also passes a new intent on to its engine
        // fragment.
        setIntent(intent);
    }

    public void onGodotMainLoopStarted() {}

    public void onGodotForceQuit(Godot instance) { runOnUiThread(this::finish); }

    protected boolean isPiPEnabled() { return false; }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (isPiPEnabled()) enterPictureInPictureMode();
    }
}
