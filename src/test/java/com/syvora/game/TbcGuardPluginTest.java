/*
 * Runs TbcGuard inside a launched GodotApp and checks its verdicts from end to end. Device states
 * set through Robolectric shadows must land in block, report or relaxed as policy says. Other
 * tests check that the schedule makes every tenth run full, that the full sweep hashes the packed
 * assets against tbc_integrity.json, and that injected touches start a quick check. Some checkers
 * are called directly with a fresh Verdict. Verdicts are awaited by seq, which counts up across
 * the runs of one guard. sweep, await and has are static so GodotAppTest can use them too.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

/** Jobs 4, 6 and 7: TbcGuard as the Godot stand-in registers it in a launched GodotApp. */
@RunWith(RobolectricTestRunner.class)
public class TbcGuardPluginTest {
    /**
     * The app's own package name, as the install-source, version-name and maps checks see it.
     */
    private static final String PKG = "club.thebattle.mobile";
    private ActivityController<GodotApp> launch;
    private GodotApp app;
    private TbcGuardPlugin guard;

    @Before
    public void launch() {
        // TbcGuardInput keeps static counters, so earlier tests' events are cleared before each
        // launch.
        TbcGuardInput.resetForTests();
        launch = Robolectric.buildActivity(GodotApp.class).setup();
        app = launch.get();
        guard = (TbcGuardPlugin) app.getGodot().getPlugin("TbcGuard");
    }

    @After
    public void destroy() {
        launch.pause().stop().destroy();
    }

    /** configure, start: the quick verdict and the full sweep; returns the sweep's verdict. */
    static JSONObject sweep(TbcGuardPlugin guard, String config) throws Exception {
        // An empty verdict means no run yet, so counting starts from 0.
        int seq = guard.verdict().isEmpty() ? 0 : new JSONObject(guard.verdict()).getInt("seq");
        guard.configure(config);
        guard.start(0);
        // start gives a quick run and then a full one, each taking one seq. From seq 0, for
        // example, this waits for seq 2 or later.
        JSONObject v = await(guard, seq + 2);
        guard.stop();
        assertTrue(v.getJSONObject("info").getBoolean("full"));
        return v;
    }

    static JSONObject await(TbcGuardPlugin guard, int seq) throws Exception {
        // Returns the first verdict at or past seq. The check is "at or past" because a run may
        // finish between two polls.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            String v = guard.verdict();
            if (!v.isEmpty() && new JSONObject(v).getInt("seq") >= seq) return new JSONObject(v);
        }
        throw new AssertionError("no verdict " + seq);
    }

    static boolean has(JSONObject v, String list, String tag) throws Exception {
        JSONArray a = v.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(tag)) return true;
        return false;
    }

    @Test
    public void verdictRoutesTheDeviceFindingsThroughThePolicy() throws Exception {
        // Turning on USB debugging must show up as the adb tag, with info adb "usb".
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // A package that the root_app check is expected to flag.
        shadowOf(app.getPackageManager()).installPackage(magisk);
        // The install source is set, so installer_not_play must not appear.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(PKG, "com.android.vending", "com.android.vending");
        assertEquals(2, guard.version());
        JSONObject v = sweep(guard, "{\"release\":true}");
        for (String key : new String[]{"v", "pol", "seq", "ok", "block", "report", "relaxed", "internal", "info", "ms"}) {
            assertTrue(key, v.has(key));
        }
        // ok is false because adb sits in block in a release build.
        assertFalse(v.getBoolean("ok"));
        assertTrue(has(v, "block", "adb"));
        assertEquals("usb", v.getJSONObject("info").getString("adb"));
        assertTrue(has(v, "report", "root_app"));
        assertFalse(has(v, "report", "installer_not_play"));

        // A version name ending in "-internal" with release false makes the verdict internal, so
        // adb is relaxed and reported instead of blocked.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionName = "1.0-internal";
        v = sweep(guard, "{\"release\":false}");
        assertTrue(v.getBoolean("internal"));
        assertTrue(has(v, "relaxed", "adb") && has(v, "report", "adb") && !has(v, "block", "adb"));
        // Release true and an unreadable config must both give a non-internal verdict, even with
        // the internal version name.
        for (String release : new String[]{"{\"release\":true}", "{not json"}) {
            v = sweep(guard, release);
            assertFalse(v.getBoolean("internal"));
            assertTrue(has(v, "block", "adb") && !has(v, "relaxed", "adb"));
        }
    }

    @Test
    public void scheduledRunsAreQuickAndEveryTenthIsFull() throws Exception {
        guard.configure("{\"release\":true}");
        // start(1) adds scheduled runs. The quick run is seq 1 and the full one seq 2. Scheduled
        // runs then take seq 3 onward, so the tenth scheduled run is seq 12 and must be full,
        // while seq 3 must not be.
        guard.start(1);
        assertFalse(await(guard, 3).getJSONObject("info").getBoolean("full"));
        JSONObject tenth = await(guard, 12);
        guard.stop();
        assertEquals(12, tenth.getInt("seq"));
        assertTrue(tenth.getJSONObject("info").getBoolean("full"));
    }

    @Test
    public void fullSweepHashesThePackedAssets() throws Exception {
        JSONObject v = sweep(guard, "{\"release\":true}");
        JSONObject manifest = new JSONObject(new String(TbcGuardChecks.readAll(
                app.getAssets().open("tbc_integrity.json")), StandardCharsets.UTF_8));
        // The full sweep's digest of the packed assets must equal the root in the packed manifest.
        assertEquals(manifest.getString("root"), v.getJSONObject("info").getString("pck_root"));
        assertEquals(3, v.getJSONObject("info").getInt("pck_files"));
        for (String tag : new String[]{"integrity", "integrity_unknown"}) {
            assertFalse(has(v, "block", tag) || has(v, "report", tag));
        }
    }

    @Test
    public void integrityTagsForAWrongRootAMissingFileAndNoManifest() throws Exception {
        byte[] a = "a".getBytes(StandardCharsets.UTF_8);
        // A root is the SHA-256 of the manifest text, one "path TAB sha256hex" line per file. Here
        // there is one line, for a.bin.
        String rootOfA = TbcGuardChecks.sha256(("a.bin\t" + TbcGuardChecks.sha256(a) + "\n").getBytes(StandardCharsets.UTF_8));
        // The cases are: a correct root gives no tag; a changed root or a listed file that is gone
        // gives integrity (blocked); no manifest gives integrity_unknown (reported).
        String[][] cases = { // manifest, expected tag
                {"{\"root\":\"" + rootOfA + "\",\"files\":[\"a.bin\"]}", null},
                {"{\"root\":\"" + rootOfA.replace('a', 'b') + "\",\"files\":[\"a.bin\"]}", "integrity"},
                {"{\"root\":\"" + rootOfA + "\",\"files\":[\"a.bin\",\"gone.bin\"]}", "integrity"},
                {null, "integrity_unknown"}};
        for (String[] c : cases) {
            AssetManager am = GodotAppTest.assets(c[0] == null ? Map.of("a.bin", a)
                    : Map.of("a.bin", a, "tbc_integrity.json", c[0].getBytes(StandardCharsets.UTF_8)));
            // Only the assets differ from the launched app's context.
            Context ctx = new ContextWrapper(app) {
                @Override public AssetManager getAssets() { return am; }
            };
            TbcGuardChecks.Verdict v = new TbcGuardChecks.Verdict();
            TbcGuardChecks.checkIntegrity(ctx, v);
            // c[0] names the case in failure messages. integrity is read from block,
            // integrity_unknown from report, and the clean case checks that block is empty.
            assertEquals(c[0], c[1] == null ? "[]" : "[" + c[1] + "]",
                    (c[1] == null || c[1].equals("integrity") ? v.block : v.report).toString());
        }
    }

    @Test
    public void thirdInjectedPressRunsAQuickCheck() throws Exception {
        guard.configure("{\"release\":true}");
        guard.start(0);
        // Waits for the start runs to finish, so the next verdict, seq 3, is the one the presses
        // cause.
        await(guard, 2);
        for (int i = 0; i < 3; i++) {
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.toolType = i == 2 ? MotionEvent.TOOL_TYPE_UNKNOWN : MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords xy = new MotionEvent.PointerCoords();
            xy.size = i == 2 ? 0.2f : 1f; // adb shell input: size 1, touch major and minor 0
            long t = SystemClock.uptimeMillis();
            // Device id -1 is marked KIND_DEVICE by classify. Size 1 with zero touch axes, or an
            // unknown tool type, is marked KIND_SHELL. So each press counts both ways, giving
            // dev=3 and shell=3.
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1,
                    new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{xy},
                    0, 0, 1, 1, -1, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            // Dispatched through the activity, so the guard's input hook sees the events as the
            // engine would.
            app.dispatchTouchEvent(down);
        }
        JSONObject v = await(guard, 3);
        guard.stop();
        assertFalse(v.getJSONObject("info").getBoolean("full"));
        // All 3 presses count as injected.
        assertTrue(v.getJSONObject("info").getString("inj").startsWith("3/3 dev=3 a11y=0 shell=3 "));
        assertTrue(has(v, "block", "injected_input"));
    }

    @Test
    public void keysCountAsInjectedOnlyFromAccessibility() {
        long t = SystemClock.uptimeMillis();
        // A virtual-keyboard key is expected to count only under vkeys.
        app.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0));
        app.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 1, 0,
                TbcGuardInput.FLAG_IS_ACCESSIBILITY_EVENT));
        TbcGuardInput.allowedGestures = true; // a system service that may perform gestures
        // With allowedGestures set, this second accessibility key must add nothing, so keys stays
        // at 1.
        app.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 1, 0,
                TbcGuardInput.FLAG_IS_ACCESSIBILITY_EVENT));
        TbcGuardChecks.Verdict v = new TbcGuardChecks.Verdict();
        // apply writes the counters gathered so far into info "inj".
        TbcGuardInput.apply(v);
        assertEquals("1/0 dev=0 a11y=0 shell=0 keys=1 vkeys=1 obscured=0", v.info.get("inj"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void virtualDisplaysAndScreenRecording() throws Exception {
        ShadowDisplayManager.addDisplay("", 5); // a virtual display
        // recordingCallback is private and static, so it is reached by reflection. Calling it with
        // VISIBLE gives the state change the platform would send, and rec should read 1.
        Field cb = TbcGuardInstance.class.getDeclaredField("recordingCallback");
        cb.setAccessible(true);
        ((Consumer<Integer>) cb.get(null)).accept(WindowManager.SCREEN_RECORDING_STATE_VISIBLE);
        TbcGuardChecks.Verdict v = new TbcGuardChecks.Verdict();
        TbcGuardAutomation.checkDisplays(app, v);
        assertTrue(v.report.contains("virtual_display") && v.report.contains("screen_recording"));
        assertEquals(1, v.info.get("rec"));
        // The displays list starts with the type 5 display added above.
        assertTrue(v.info.get("displays").toString().startsWith("[5:"));
    }

    @Test
    public void foreignCodeInTheMapsMarksACloneContainer() throws Exception {
        // Only an executable mapping from another package's private data directory counts as
        // foreign. The clean lines are the app's own library, another package's non-executable
        // file, and another package's writable library.
        String foreign = "7f00-7f10 r-xp 00000000 fd:00 1 /data/user/0/com.lbe.parallel.intl/lib/libhook.so\n";
        String[] clean = {"7f00-7f10 r-xp 00000000 fd:00 1 /data/data/" + PKG + "/lib/libgame.so\n",
                "7f00-7f10 r--p 00000000 fd:00 1 /data/data/com.other/files/cache.db\n",
                "7f00-7f10 rw-p 00000000 fd:00 1 /data/data/com.other/lib/x.so\n"};
        TbcGuardChecks.Verdict v = new TbcGuardChecks.Verdict();
        // checkClone takes the maps text as an argument, so the test can supply it.
        TbcGuardChecks.checkClone(app, v, String.join("", clean) + foreign);
        assertEquals("com.lbe.parallel.intl", v.info.get("foreign_code"));
        v = new TbcGuardChecks.Verdict();
        TbcGuardChecks.checkClone(app, v, String.join("", clean));
        assertFalse(v.info.containsKey("foreign_code"));
        // The app runs as user 0 here.
        assertEquals(0, v.info.get("user"));
    }
}
