package com.syvora.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.GodotFragment;
import org.godotengine.godot.utils.CommandLineFileParser;

public class GodotApp extends GodotActivity{
	private static final String EXTRA_COMMAND_LINE_PARAMS = "command_line_params";

	static {
		if ("standard".equals("mono")) {
			try {
				Log.v("GODOT", "Loading System.Security.Cryptography.Native.Android library");
				System.loadLibrary("System.Security.Cryptography.Native.Android");
			} catch (UnsatisfiedLinkError e) {
				Log.e("GODOT", "Unable to load System.Security.Cryptography.Native.Android library");
			}
		}
	}

	// Launch arguments passed as intent extras are dropped; the command line comes only from assets.
	private static void stripLaunchArguments(Intent intent) {
		if (intent != null) {
			intent.removeExtra(EXTRA_COMMAND_LINE_PARAMS);
		}
	}

	private List<String> releaseCommandLine;

	@Override
	public List<String> getCommandLine() {
		// Read once from the packaged "_cl_" asset and cached; a missing or unreadable file yields an empty list.
		if (releaseCommandLine == null) {
			java.util.ArrayList<String> params = new java.util.ArrayList<>();
			// The stream is closed even when parsing throws; a throw leaves params empty, so a
			// partial parse is never cached.
			try (java.io.InputStream in = getAssets().open("_cl_")) {
				params.addAll(CommandLineFileParser.INSTANCE.parseCommandLine(in));
			} catch (Exception ignored) {
			}
			// Cached as unmodifiable, so no caller can alter the list later callers receive.
			releaseCommandLine = java.util.Collections.unmodifiableList(params);
		}
		return releaseCommandLine;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stripped before super so the base activity never sees launch arguments from a new
		// intent.
		stripLaunchArguments(intent);
		super.onNewIntent(intent);
	}

	/** True when another instance already holds the claim; this one hands over and finishes. */
	private boolean tbcDuplicate;

	@Override
	protected GodotFragment initGodotInstance() {
		// A duplicate gets an inert fragment so no second Godot is started.
		return tbcDuplicate
				? new TbcGuardInstance.InertFragment()
				: super.initGodotInstance();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Seen before Godot receives the event.
		TbcGuardInput.onTouch(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		TbcGuardInput.onKey(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Also runs for a duplicate that failed to claim, so release is called whether or not this
		// activity holds the claim.
		TbcGuardInstance.release(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle saved) {
		stripLaunchArguments(getIntent());
		// Claim BEFORE super: a duplicate must not start Godot.
		tbcDuplicate = !TbcGuardInstance.claim(this);
		// installSplashScreen must run before super.onCreate.
		SplashScreen sp = SplashScreen.installSplashScreen(this);
		EdgeToEdge.enable(this);
		super.onCreate(saved);
		if (tbcDuplicate) {
			TbcGuardInstance.handOver(this);
			if (TbcGuardInstance.sharesTaskWithGame(this)) {
				finish();
			} else {
				// Launched in a task of its own: drop the whole task.
				finishAndRemoveTask();
			}
			// A duplicate returns here, so it never registers via onCreated and never installs the
			// splash hold.
			return;
		}
		TbcGuardInstance.onCreated(this);
		// With Godot's splash disabled, keep the system splash until the engine has started.
		Godot godot = getGodot();
		// The condition is polled while the splash is shown, so the splash stays up until the run
		// status reaches STARTED.
		if (godot != null && godot.getDisableGodotSplash()) {
			sp.setKeepOnScreenCondition(
					() -> godot.getRunStatus() != Godot.RunStatus.STARTED);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getGodot may still be null this early, which is why the runnable checks for null;
		// onGodotMainLoopStarted applies it again later.
		updateWindowAppearance.run();
	}

	@Override
	public void onGodotMainLoopStarted() {
		super.onGodotMainLoopStarted();
		// Re-apply window appearance once the engine exists.
		runOnUiThread(updateWindowAppearance);
	}

	private final Runnable updateWindowAppearance = () -> {
		Godot godot = getGodot();
		if (godot != null) {
			// Passes each current mode back in to re-apply it without changing it.
			godot.enableImmersiveMode(godot.isInImmersiveMode(), true);
			godot.enableEdgeToEdge(godot.isInEdgeToEdgeMode(), true);
			godot.setSystemBarsAppearance();
		}
	};

	@Override
	public void onGodotForceQuit(Godot instance) {
		// Instrumented builds skip the default force-quit handling.
		if (!"standard".equals("instrumented")) {
			super.onGodotForceQuit(instance);
		}
	}

	@Override
	protected boolean isPiPEnabled() {
		return true;
	}
}
