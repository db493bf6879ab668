/*
 * Holds the client guard's fixed policy: an action for each named detection vector, plus
 * thresholds, an accessibility allowlist and the vectors exempted on internal builds. action()
 * resolves a vector name through the table and falls back to REPORT, while internalVersion()
 * decides from a version name whether the internal exemption applies. Everything here is a
 * compile-time constant or an unmodifiable collection built once in the static initializer.
 */
package com.syvora.game;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Client-side guard policy: the action taken for each detection vector, plus thresholds and
 * allowlists used by the checks.
 */
final class TbcGuardPolicy {

    /**
     * action() returns OFF only for a vector mapped to it in TABLE; an unlisted vector gets
     * REPORT, not OFF.
     */
    enum Action { BLOCK, REPORT, OFF }

    /**
     * Equal to the literal 2 returned by the plugin's version(), but nothing links the two, so
     * changing one leaves the other as it is.
     */
    static final int VERSION = 2;

    /**
     * Aliases let the table entries and defaults below be written without the Action prefix.
     */
    static final Action BLOCK = Action.BLOCK;
    static final Action REPORT = Action.REPORT;
    static final Action OFF = Action.OFF;

    /** Version-name suffix that marks internal builds. */
    static final String INTERNAL_SUFFIX = "-internal";

    /** Accessibility services treated as trusted. */
    static final Set<String> A11Y_ALLOWLIST = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "com.google.android.marvin.talkback",
            "com.google.android.apps.accessibility.voiceaccess",
            "com.android.systemui.accessibility.accessibilitymenu",
            "com.samsung.android.accessibility.talkback",
            "com.samsung.accessibility",
            "com.samsung.android.app.talkback",
            "com.miui.accessibility",
            "com.bjbyhd.screenreader_huawei")));

    // ── feature toggles ────────────────────────────────────────────────────────────────────────
    static final boolean SECURE_WINDOW = false;

    static final int CLOUD_MAX_CPUS = 16;
    /** Action for a second simultaneous instance. */
    static final Action SECOND_INSTANCE = BLOCK;
    static final boolean A11Y_ALLOW_ALL_SYSTEM = true;
    static final int INJECT_THRESHOLD = 3;

    static final int OVERLAY_THRESHOLD = 10;

    /** Action per detection vector. */
    static final Map<String, Action> TABLE;
    static {
        // LinkedHashMap keeps insertion order, so iterating TABLE yields vectors in the order
        // listed here.
        Map<String, Action> t = new LinkedHashMap<>();
        t.put("signature", BLOCK);
        t.put("package", BLOCK);
        t.put("integrity", BLOCK);
        t.put("integrity_unknown", REPORT);
        t.put("installer_not_play", REPORT);
        t.put("launch_extras", REPORT);
        t.put("root_su", BLOCK);
        t.put("root_magisk", BLOCK);
        t.put("root_debuggable", BLOCK);
        t.put("test_keys", REPORT);
        t.put("root_app", REPORT);
        t.put("debugger", BLOCK);
        t.put("tracer", BLOCK);
        t.put("frida", BLOCK);
        t.put("hook_framework", BLOCK);
        t.put("frida_port", REPORT);
        t.put("memory_editor", BLOCK);
        t.put("emulator", BLOCK);
        t.put("emulator_props", REPORT);
        t.put("cloud_phone", BLOCK);
        t.put("virtual_hw", REPORT);
        t.put("chromebook", REPORT);
        t.put("no_accelerometer", REPORT);
        t.put("no_gyroscope", REPORT);
        t.put("clone_user", BLOCK);
        t.put("clone_container", BLOCK);
        t.put("clone_app", REPORT);
        t.put("second_instance", REPORT);
        t.put("adb", BLOCK);
        t.put("dev_options", REPORT);
        t.put("injected_input", BLOCK);
        t.put("overlay_touch", REPORT);
        t.put("instrumentation", BLOCK);
        t.put("test_framework", BLOCK);
        t.put("uiautomation", BLOCK);
        t.put("automation_app", REPORT);
        t.put("a11y_gestures", BLOCK);
        t.put("a11y_unverified", BLOCK);
        t.put("a11y_window", REPORT);
        t.put("a11y_hidden", REPORT);
        t.put("screen_recording", REPORT);
        t.put("virtual_display", REPORT);
        // Wrapped only after every put, so the map is complete before it is published and later
        // put calls on TABLE throw.
        TABLE = Collections.unmodifiableMap(t);
    }

    /**
     * Constants and static helpers only; never instantiated.
     */
    private TbcGuardPolicy() {}

    /** Action for a vector; vectors not in the table → REPORT. */
    static Action action(String vector) {
        // A null or unknown name misses the map, so for example action("adb") gives BLOCK while
        // action("foo") gives REPORT.
        Action a = TABLE.get(vector);
        return a != null ? a : REPORT;
    }

    static boolean internalVersion(String versionName) {
        // Case-sensitive suffix match: "1.4-internal" is internal, "1.4-Internal" and
        // "1.4-internal2" are not, and null is not.
        return versionName != null && versionName.endsWith(INTERNAL_SUFFIX);
    }

    // ── internal-build exemption ───────────────────────────────────────────────────────────────
    /** Vectors relaxed on internal builds. */
    static final Set<String> INTERNAL_RELAXED =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("adb")));
}
