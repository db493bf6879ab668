// Stand-in for the Godot engine (org.godotengine.godot), which is not rebuilt here: see README.
package org.godotengine.godot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** Hosts the engine: creates its host's Godot, starts it with the engine's view and forwards the
 *  lifecycle to it. */
public class GodotFragment extends Fragment {
    private FrameLayout godotContainerLayout;
    private Godot godot;

    public Godot getGodot() { return godot; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot((GodotActivity) requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stub returns an empty layout and never puts the engine's render view into it, while
        // Godot's own fragment shows the engine's rendering in this container.
        godotContainerLayout = new FrameLayout(inflater.getContext());
        godot.start();
        return godotContainerLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        godot.onResume();
    }

    @Override
    public void onPause() {
        godot.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        godot.onDestroy();
        super.onDestroy();
    }
}
