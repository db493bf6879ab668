/*
 * Launches GodotApp the way Android does and checks what launch does to the intent, the theme, the
 * engine and the plugin registry. It also checks where the command line comes from, how a second
 * window is refused and reported to TbcGuard, and the picture-in-picture and force-quit paths.
 * TbcGuardInstance keeps a static single-window claim. For that reason every activity started
 * through launch is recorded, and the @After hook destroys those still alive, so no GodotApp
 * outlives its test while holding the claim. The helpers assets and AssetsApp let a GodotApp read
 * packed assets built by the test itself.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 5: GodotApp launched as Android launches it, hosting the Godot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
    private final List<ActivityController<?>> launched = new ArrayList<>();

    /** A launched GodotApp (create, start, resume), destroyed after the test. */
    ActivityController<GodotApp> launch(Intent intent) {
        // setup runs the whole create, start and resume sequence, so the engine and plugins are
        // live on return.
        ActivityController<GodotApp> c = Robolectric.buildActivity(GodotApp.class, intent).setup();
        // Recorded before returning, so teardown still finds the activity if a later assertion
        // fails.
        launched.add(c);
        return c;
    }

    @After
    public void destroy() {
        // Tests such as the first one destroy their own controller, and these are skipped here.
        for (ActivityController<?> c : launched) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    @Test
    public void launchClaimsTheWindowStartsTheEngineAndRegistersThePlugins() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("command_line_params", new String[]{"--debug"});
        ActivityController<GodotApp> c = launch(intent);
        GodotApp app = c.get();
        // Launch is expected to remove the command_line_params extra from the intent after reading
        // it.
        assertFalse(app.getIntent().hasExtra("command_line_params"));
        assertEquals(R.style.GodotAppMainTheme, (int) shadowOf(app).callGetThemeResId());
        Godot godot = app.getGodot();
        assertEquals(Godot.RunStatus.STARTED, godot.getRunStatus());
        assertTrue(godot.getPlugin("TbcGuard") instanceof TbcGuardPlugin);
        assertTrue(godot.getPlugin("TbcKeepAlive") instanceof TbcKeepAlivePlugin);
        // While the launched app holds the claim, any other activity is refused it.
        assertFalse(TbcGuardInstance.claim(Robolectric.buildActivity(Activity.class).get()));
        assertEquals(0, TbcGuardInstance.recordingState()); // registered, not recording
        c.pause().stop().destroy();
        // After destroy the recording state reads -1, where it read 0 while the app was
        // registered.
        assertEquals(-1, TbcGuardInstance.recordingState());
    }

    @Test
    public void commandLineComesFromTheClAssetOrIsEmpty() throws Exception {
        // With no intent extras, the command line comes from the packed _cl_ asset. The Cyrillic
        // word shows non-ASCII text must come through intact.
        assertEquals(Arrays.asList("--fullscreen", "--rendering-driver", "opengl3", "игрок"),
                launch(null).get().getGodot().getCommandLine());
        byte[] truncated = {2, 0, 0, 0, 3, 0, 0, 0, 'a', 'b', 'c', 9, 0, 0, 0, 'x'};
        // Both with no _cl_ asset and with a truncated one, the result must be an empty list that
        // cannot be modified.
        for (Map<String, byte[]> files : List.of(Map.<String, byte[]>of(), Map.of("_cl_", truncated))) {
            // Built without launching, so getCommandLine must work from getAssets alone.
            AssetsApp app = new AssetsApp();
            app.assets = assets(files);
            List<String> none = app.getCommandLine();
            assertTrue(none.isEmpty());
            assertThrows(UnsupportedOperationException.class, () -> none.add("x"));
        }
    }

    @Test
    public void aSecondWindowIsRefusedAndReported() throws Exception {
        ActivityController<GodotApp> first = launch(null);
        Locale locale = Locale.getDefault();
        try {
            for (String lang : new String[]{"en", "ru"}) {
                Locale.setDefault(new Locale(lang));
                // Only create is run. The duplicate is refused before any engine starts, so it
                // never reaches resume.
                ActivityController<GodotApp> second = Robolectric.buildActivity(GodotApp.class).create();
                launched.add(second);
                GodotApp dup = second.get();
                assertTrue(dup.getSupportFragmentManager().getFragments().get(0) instanceof TbcGuardInstance.InertFragment);
                assertNull(dup.getGodot().getPlugin("TbcGuard")); // no engine started
                assertTrue(dup.isFinishing());
                // The refusal toast follows the default locale, with Russian text for "ru" and
                // English otherwise.
                assertEquals(lang.equals("ru") ? "Игра уже запущена: только одно окно на телефон"
                        : "The game is already running: one window per phone", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // The default locale belongs to the whole JVM, so it is put back even when an
            // assertion fails.
            Locale.setDefault(locale);
        }
        TbcGuardPlugin guard = (TbcGuardPlugin) first.get().getGodot().getPlugin("TbcGuard");
        // Refusals are reported through the first window's guard. Two windows were refused above,
        // hence at least 2.
        JSONObject v = TbcGuardPluginTest.sweep(guard, "{\"release\":true}");
        assertTrue(TbcGuardPluginTest.has(v, "report", "second_instance"));
        assertTrue(v.getJSONObject("info").getInt("second_instance") >= 2);
    }

    @Test
    public void leavingEntersPictureInPictureAndForceQuitFinishes() {
        ActivityController<GodotApp> c = launch(null);
        // userLeaving sends the user-leave hint, which is expected to switch the app into
        // picture-in-picture.
        c.userLeaving();
        assertTrue(c.get().isInPictureInPictureMode());
        c.get().onGodotForceQuit(c.get().getGodot());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void singleWindowClaim() {
        // Of these four flag triples, only the first counts as a duplicate. Setting either later
        // flag, or clearing the first, means it is not one.
        assertTrue(TbcGuardInstance.isDuplicate(true, false, false));
        assertFalse(TbcGuardInstance.isDuplicate(true, false, true));
        assertFalse(TbcGuardInstance.isDuplicate(true, true, false));
        assertFalse(TbcGuardInstance.isDuplicate(false, true, false));
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        Activity b = Robolectric.buildActivity(Activity.class).create().get();
        // Before anyone holds the claim, no activity shares a task with the game.
        assertFalse(TbcGuardInstance.sharesTaskWithGame(b));
        assertTrue(TbcGuardInstance.claim(a));
        assertTrue(TbcGuardInstance.claim(a));           // re-claim by the holder
        assertTrue(TbcGuardInstance.sharesTaskWithGame(b));
        assertFalse(TbcGuardInstance.claim(b));
        TbcGuardInstance.release(b);                      // not the holder: no effect
        assertFalse(TbcGuardInstance.claim(b));
        TbcGuardInstance.release(a);
        assertTrue(TbcGuardInstance.claim(b));
        b.finish();                                       // a finishing holder is no rival
        assertTrue(TbcGuardInstance.claim(a));
        // Released so that the static claim does not leak into other tests.
        TbcGuardInstance.release(a);
    }

    /** A GodotApp whose assets are the test's. */
    public static class AssetsApp extends GodotApp {
        AssetManager assets;

        @Override
        public AssetManager getAssets() { return assets; }
    }

    /** An AssetManager over the given files, packed as an APK's assets. */
    static AssetManager assets(Map<String, byte[]> files) throws Exception {
        // Writes a temporary zip with every file under assets/, the layout of an APK.
        File apk = File.createTempFile("assets", ".apk");
        // The file must outlive this method, because the AssetManager reads it later, so it is
        // removed only at exit.
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/" + f.getKey()));
                zip.write(f.getValue());
            }
        }
        // The no-argument constructor and addAssetPath are not in the public SDK, so both are
        // reached by reflection.
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
        return am;
    }
}
