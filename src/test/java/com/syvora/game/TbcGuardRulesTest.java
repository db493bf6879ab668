/*
 * Fixes the pure rules the guard's checks rest on by feeding literal inputs and expecting exact
 * outputs. It covers the policy table and internal relaxation, the verdict JSON, and the adb,
 * instrumentation, accessibility, display, emulator, cloud and hardware classifiers. It also
 * covers the data-path parsers used for clone detection, input classification, and the
 * asset-integrity digest. Because the outputs are compared as exact strings and lists, a change to
 * a tag name, an order or a threshold fails here before any device run. Nothing is launched, and
 * Android constants are only read as numbers.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, in plain JUnit. */
public class TbcGuardRulesTest {

    @Test
    public void policyTableAndInternalRelaxation() {
        assertEquals(TbcGuardPolicy.Action.BLOCK, TbcGuardPolicy.action("adb"));
        assertEquals(TbcGuardPolicy.Action.REPORT, TbcGuardPolicy.action("root_app"));
        // A tag missing from the table defaults to report.
        assertEquals(TbcGuardPolicy.Action.REPORT, TbcGuardPolicy.action("no_such_vector"));
        // Only an exact, lowercase "-internal" at the very end counts, and null is never internal.
        assertTrue(TbcGuardPolicy.internalVersion("1.4-internal"));
        assertFalse(TbcGuardPolicy.internalVersion("1.4-Internal"));
        assertFalse(TbcGuardPolicy.internalVersion("1.4-internal.1"));
        assertFalse(TbcGuardPolicy.internalVersion(null));

        TbcGuardChecks.Verdict v = new TbcGuardChecks.Verdict();
        v.internal = true;
        // With internal set, adb moves from block to report and is also listed in relaxed, while
        // frida stays blocked. Repeat hits collapse and first-hit order is kept, so adb, frida,
        // root_app, frida, adb gives block [frida], report [adb, root_app], relaxed [adb].
        for (String tag : new String[]{"adb", "frida", "root_app", "frida", "adb"}) v.hit(tag);
        assertEquals("[frida]", v.block.toString());
        assertEquals("[adb, root_app]", v.report.toString());
        assertEquals("[adb]", v.relaxed.toString());
        v = new TbcGuardChecks.Verdict();
        v.hit("adb");
        assertEquals("[adb]", v.block.toString());
        assertTrue(v.relaxed.isEmpty());
    }

    @Test
    public void verdictJson() throws Exception {
        TbcGuardChecks.Verdict v = new TbcGuardChecks.Verdict();
        v.hit("dev_options");
        v.put("emu", Arrays.asList("x86", "qemu_prop"));
        // A null value and a null key are both left out of info.
        v.put("missing", null);
        v.put(null, 1);
        JSONObject o = new JSONObject(v.toJson(7, 12));
        // toJson(seq, ms) writes v 1 and pol 2 as constants, in a fixed key order. ok stays true
        // while block is empty, whatever report holds.
        assertEquals("{\"v\":1,\"pol\":2,\"seq\":7,\"ok\":true,\"block\":[],\"report\":[\"dev_options\"],"
                + "\"relaxed\":[],\"internal\":false,\"info\":{\"emu\":[\"x86\",\"qemu_prop\"]},\"ms\":12}", o.toString());
        v.hit("debugger");
        // debugger is a blocking tag, so ok turns false.
        assertFalse(new JSONObject(v.toJson(8, 0)).getBoolean("ok"));
    }

    @Test
    public void adbChannelTags() {
        // Reading by position: each int argument that is exactly 1 gives usb and wifi, while 2 and
        // 0 give nothing. A function list containing adb gives usb_function, matched
        // case-insensitively in either string. A state that trims to "running" in any case gives
        // adbd. The port gives tcp unless it is -1 or 0, and the non-numeric "x" still counts.
        assertEquals(Arrays.asList("usb", "wifi", "usb_function", "adbd", "tcp"),
                TbcGuardAutomation.adbTags(1, 1, "mtp,adb", "", " Running ", "5555"));
        assertEquals(Collections.singletonList("usb_function"),
                TbcGuardAutomation.adbTags(0, -1, "mtp", "ADB", "stopped", "-1"));
        assertTrue(TbcGuardAutomation.adbTags(2, 0, null, null, null, "0").isEmpty());
        assertEquals(Collections.singletonList("tcp"), TbcGuardAutomation.adbTags(0, 0, "", "", "", "x"));
    }

    @Test
    public void instrumentationAndTestFrameworkProbes() {
        // Null, empty and the base Instrumentation class are normal, and any other class name is
        // returned as the finding.
        assertNull(TbcGuardAutomation.instrumentationFinding(null));
        assertNull(TbcGuardAutomation.instrumentationFinding(""));
        assertNull(TbcGuardAutomation.instrumentationFinding("android.app.Instrumentation"));
        assertEquals("x.RunnerInstrumentation", TbcGuardAutomation.instrumentationFinding("x.RunnerInstrumentation"));
        // Only names that load are returned, in the given order. The one-argument form checks its
        // own list, which includes org.junit.Test.
        assertEquals(Arrays.asList("org.junit.Test", "java.lang.String"), TbcGuardAutomation.testClasses(
                getClass().getClassLoader(), new String[]{"no.such.Runner", "org.junit.Test", "java.lang.String"}));
        assertTrue(TbcGuardAutomation.testClasses(getClass().getClassLoader()).contains("org.junit.Test"));
    }

    @Test
    public void accessibilityClassification() {
        // The setting is split on ':' and trimmed, and a short ".Svc" name is expanded with its
        // package. Entries lacking a package or a class are dropped.
        assertEquals(Arrays.asList("com.a/com.a.Svc", "com.b/com.b.X"),
                TbcGuardAutomation.components(" com.a/.Svc:com.b/com.b.X:bad:/x:y/:"));
        assertTrue(TbcGuardAutomation.components(null).isEmpty());
        assertTrue(TbcGuardAutomation.components("").isEmpty());

        int gestures = AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES;
        int window = AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT;
        // Each Svc holds an id, a package, its capability bits and a flag. Only the first has the
        // flag set, and it counts as allowed, which also sets allowedGestures.
        List<TbcGuardAutomation.Svc> live = Arrays.asList(
                new TbcGuardAutomation.Svc("sys/.S", "sys", gestures, true),
                new TbcGuardAutomation.Svc("com.google.android.marvin.talkback/.T", "com.google.android.marvin.talkback", gestures, false),
                new TbcGuardAutomation.Svc("com.clicker/.C", "com.clicker", gestures | window, false),
                new TbcGuardAutomation.Svc("com.reader/.R", "com.reader", window, false),
                new TbcGuardAutomation.Svc("com.plain/.P", "com.plain", 0, false));
        // The third argument is the enabled-services setting. Enabled ids that are not live are
        // sorted into gestures or hidden as the expected lists show. reasons lists each non-empty
        // group once, in a fixed order.
        TbcGuardAutomation.A11y a = TbcGuardAutomation.classify(live,
                "com.clicker/.C:com.arlosoft.macrodroid/.M:com.hidden/.H", true);
        assertEquals(1, a.allowed);
        assertTrue(a.allowedGestures);
        assertEquals("[com.google.android.marvin.talkback/.T]", a.unverified.toString());
        assertEquals("[com.clicker/.C, com.arlosoft.macrodroid/com.arlosoft.macrodroid.M]", a.gestures.toString());
        assertEquals("[com.reader/.R]", a.window.toString());
        assertEquals("[com.hidden/com.hidden.H]", a.hidden.toString());
        assertEquals("[a11y_unverified, a11y_gestures, a11y_window, a11y_hidden]", a.reasons.toString());
        assertFalse(a.suppressed || a.uiautomation);

        // Nothing live while a service is enabled means suppressed. Nothing live and nothing
        // enabled means uiautomation, but only while the third argument is true.
        a = TbcGuardAutomation.classify(Collections.emptyList(), "com.hidden/.H", true);
        assertTrue(a.suppressed);
        assertFalse(a.uiautomation);
        a = TbcGuardAutomation.classify(Collections.emptyList(), "", true);
        assertTrue(a.uiautomation && !a.suppressed);
        assertEquals("[uiautomation]", a.reasons.toString());
        assertFalse(TbcGuardAutomation.classify(Collections.emptyList(), "", false).uiautomation);
        // Any non-zero count rules out uiautomation.
        assertFalse(TbcGuardAutomation.uiautomationSuspected(true, 1, 0));
        assertFalse(TbcGuardAutomation.uiautomationSuspected(true, 0, 1));
    }

    @Test
    public void virtualDisplayTypes() {
        for (int type = -1; type <= 6; type++) {
            // Of the types -1 through 6, only 3, 4 and 5 count as virtual.
            assertEquals(type >= 3 && type <= 5, TbcGuardAutomation.virtualDisplayType(type));
        }
    }

    @Test
    public void emulatorCloudAndHardwareHelpers() {
        // The first argument is searched for translator library names. The second string hits on a
        // library name. The third hits when it trims to "1", so " 0 " and "true" give none.
        assertEquals("native_bridge", TbcGuardVirtual.nativeBridge("7f00 r-xp /system/lib64/libHoudini.so", "", ""));
        assertEquals("native_bridge", TbcGuardVirtual.nativeBridge(null, "libndk_translation.so", null));
        assertEquals("native_bridge", TbcGuardVirtual.nativeBridge("", "0", " 1 "));
        assertNull(TbcGuardVirtual.nativeBridge("/system/lib64/libc.so", " 0 ", "true"));

        // Names match whole and case-insensitively, so a name with a suffix is not a hit. Null
        // gives an empty list.
        assertEquals(Collections.singletonList("bin:noxd"), TbcGuardVirtual.binTags(new String[]{"ls", "NoxD", "nox-bridge"}));
        assertTrue(TbcGuardVirtual.binTags(null).isEmpty());
        // One tag per kind, in order of first match, however many devices match. A name that
        // merely starts the same way, or a null, is skipped.
        assertEquals(Arrays.asList("input:virtio", "input:qemu"), TbcGuardVirtual.inputNameTags(
                Arrays.asList("virtio_input_multi_touch_1", "Virtio1 keys", "QEMU Virtual Keyboard", "virtiofs", "gpio-keys", null)));
        // The token must stand as its own word: a following letter breaks the match, but a hyphen
        // does not.
        assertTrue(TbcGuardVirtual.containsToken("nox player", "nox"));
        assertFalse(TbcGuardVirtual.containsToken("noxious", "nox"));
        assertTrue(TbcGuardVirtual.containsToken("noxd nox-1", "nox"));
        // A line hits on an exact filesystem type or on a mount point under /mnt/shared/. Lines
        // too short are skipped, and a repeat type adds no second tag.
        assertEquals(Arrays.asList("mount:vboxsf", "mount:/mnt/shared/"), TbcGuardVirtual.mountTags(
                "none /data/shared vboxsf rw 0 0\n/dev/x /mnt/shared/data ext4 rw\nshort line\n"
                        + "none /y vboxsf rw\n/dev/block /data ext4 rw\n"));
        assertTrue(TbcGuardVirtual.mountTags("none /d vboxsfx rw\n").isEmpty());
        // One tag for each of the first three build strings, in argument order. An ordinary
        // phone's values give none.
        assertEquals(Arrays.asList("genymotion", "wsa", "container_build"), TbcGuardVirtual.buildTags(
                "Genymobile", "Subsystem for Android(TM)", "waydroid", "", null));
        assertTrue(TbcGuardVirtual.buildTags("samsung", "SM-S918B", "samsung", "samsung/dm3q/x", "qcom").isEmpty());
        // Blank and null properties are skipped, and each remaining hit gives one tag in argument
        // order.
        assertEquals(Collections.singletonList("redroid"), TbcGuardVirtual.propTags("720", "", "redroid", "", ""));
        assertEquals(Arrays.asList("waydroid", "anbox"), TbcGuardVirtual.propTags(" ", null, "waydroid", "", "anbox"));
        // A cgroup path through a pod gives a tag, and null text gives none.
        assertEquals(Collections.singletonList("cgroup:kubepods"),
                TbcGuardVirtual.cgroupTags("0::/kubepods/pod1/containerd-abc\n"));
        assertTrue(TbcGuardVirtual.cgroupTags(null).isEmpty());

        String neoverse = "processor : 0\nCPU implementer : 0x41\nCPU part : 0xd0c\nprocessor : 1\nProcessor : AArch64\n";
        // Tags come from each CPU implementer and part pair. Here 0x41 with 0xd0c gives one tag,
        // while 0x41 with 0xd05 gives none, and implementer 0xc0 hits on its own. A count of 17
        // CPUs adds "cpus:17", but 16 does not.
        assertEquals(Collections.singletonList("cpu:neoverse"), TbcGuardVirtual.cpuTags(neoverse, 8));
        assertEquals(Arrays.asList("cpu:kunpeng", "cpus:17"),
                TbcGuardVirtual.cpuTags("CPU implementer : 0x48\nCPU part : 0xd01\n", 17));
        assertTrue(TbcGuardVirtual.cpuTags("CPU implementer : 0x41\nCPU part : 0xd05\n", 16).isEmpty());
        assertEquals(Collections.singletonList("cpu:ampere"), TbcGuardVirtual.cpuTags("CPU implementer : 0xc0\n", 4));
        // Trims the text and accepts an optional 0x and either case. "D0C" is 13·256 + 0·16 + 12 =
        // 3340. Text that is not hex, or null, gives -1.
        assertEquals(65, TbcGuardVirtual.parseHex(" 0x41 "));
        assertEquals(3340, TbcGuardVirtual.parseHex("D0C"));
        assertEquals(-1, TbcGuardVirtual.parseHex("zz"));
        assertEquals(-1, TbcGuardVirtual.parseHex(null));
        // Counts the false flags, so two false values give 2.
        assertEquals(0, TbcGuardVirtual.missingHardware(true, true, true, true));
        assertEquals(2, TbcGuardVirtual.missingHardware(false, true, false, true));
        assertEquals(4, TbcGuardVirtual.missingHardware(false, false, false, false));
    }

    @Test
    public void cloneAndDataPathHelpers() {
        String pkg = "club.thebattle.mobile";
        // Only the app's own data directory itself matches. That is under /data/data, under
        // /data/user/N or /data/user_de/N with numeric N, or under /mnt/expand/ID/user/N. A
        // subpath, a non-numeric user, or another package's directory does not match.
        for (String own : new String[]{"/data/data/" + pkg, "/data/user/0/" + pkg, "/data/user_de/10/" + pkg,
                "/mnt/expand/1234-abcd/user/0/" + pkg}) {
            assertTrue(own, TbcGuardChecks.ownDataPath(own, pkg));
        }
        for (String foreign : new String[]{null, "/data/data/com.lbe.parallel.intl", "/data/user/0/com.x/" + pkg,
                "/data/user/x/" + pkg, "/data/data/" + pkg + "/files", "/mnt/expand/u/user/0/" + pkg + "/x"}) {
            assertFalse(String.valueOf(foreign), TbcGuardChecks.ownDataPath(foreign, pkg));
        }
        // The owner is the package segment right after /data/data/ or /data/user/N/. Paths under
        // user_de, outside /data, or with no package segment give null.
        assertEquals("com.a", TbcGuardChecks.privateDataOwner("/data/data/com.a/lib/x.so"));
        assertEquals("com.b", TbcGuardChecks.privateDataOwner("/data/user/10/com.b/x.dex"));
        assertNull(TbcGuardChecks.privateDataOwner("/data/user_de/0/com.c/x.so"));
        assertNull(TbcGuardChecks.privateDataOwner("/system/lib64/libc.so"));
        assertNull(TbcGuardChecks.privateDataOwner("/data/data"));
    }

    @Test
    public void inputClassification() {
        int touch = InputDevice.SOURCE_TOUCHSCREEN;
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        // Reading the argument order from these cases: a non-touch source gives 0, and device id
        // -1 or a false second argument gives KIND_DEVICE. Flags 0x8 give KIND_A11Y. Size 1 with
        // zero major and minor, or an unknown tool type, gives KIND_SHELL, but a non-zero minor
        // axis clears it. The last case expects several findings at once, returned as 7.
        assertEquals(0, TbcGuardInput.classify(3, true, touch, 0, finger, 0.3f, 12f, 10f));
        assertEquals(0, TbcGuardInput.classify(-1, false, InputDevice.SOURCE_MOUSE, 0x800, 0, 1f, 0f, 0f));
        assertEquals(TbcGuardInput.KIND_DEVICE, TbcGuardInput.classify(3, false, touch, 0, finger, 0.3f, 12f, 10f));
        assertEquals(TbcGuardInput.KIND_DEVICE, TbcGuardInput.classify(-1, true, touch, 0, finger, 0.3f, 12f, 10f));
        assertEquals(TbcGuardInput.KIND_A11Y, TbcGuardInput.classify(3, true, touch, 0x8, finger, 0.3f, 12f, 10f));
        assertEquals(TbcGuardInput.KIND_SHELL, TbcGuardInput.classify(3, true, touch, 0, finger, 1f, 0f, 0f));
        assertEquals(TbcGuardInput.KIND_SHELL, TbcGuardInput.classify(3, true, touch, 0,
                MotionEvent.TOOL_TYPE_UNKNOWN, 0.3f, 12f, 10f));
        assertEquals(0, TbcGuardInput.classify(3, true, touch, 0, finger, 1f, 0f, 2f));
        assertEquals(7, TbcGuardInput.classify(-1, false, touch, 0x800, finger, 1f, 0f, 0f));
        // Without the flag the value passes through. With it, 3 becomes 0 and 5 becomes 4.
        assertEquals(3, TbcGuardInput.counted(3, false));
        assertEquals(0, TbcGuardInput.counted(3, true));
        assertEquals(4, TbcGuardInput.counted(5, true));
    }

    /** Assets as a map: directories list their children, files open. */
    private static TbcGuardIntegrity.Source source(Map<String, String> files) {
        // list gives the direct children under dir once each, in map order. open fails for
        // anything that is not a file, directories included.
        return new TbcGuardIntegrity.Source() {
            @Override public String[] list(String dir) {
                List<String> children = new ArrayList<>();
                String prefix = dir.isEmpty() ? "" : dir + "/";
                for (String f : files.keySet()) {
                    if (!f.startsWith(prefix)) continue;
                    String child = f.substring(prefix.length()).split("/")[0];
                    if (!children.contains(child)) children.add(child);
                }
                return children.toArray(new String[0]);
            }
            @Override public InputStream open(String file) throws FileNotFoundException {
                String text = files.get(file);
                if (text == null) throw new FileNotFoundException(file);
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static String line(String path, String content) {
        return path + "\t" + TbcGuardChecks.sha256(content.getBytes(StandardCharsets.UTF_8)) + "\n";
    }

    @Test
    public void integrityDigest() throws Exception {
        // A TreeMap, so list order is fixed from run to run.
        Map<String, String> files = new TreeMap<>();
        files.put("scripts/b.gd", "b");
        files.put("scripts/ui/Z.gd", "z");
        files.put("scripts/ui/a.gd", "a");
        files.put("project.binary", "p");
        files.put("other/x", "x");
        TbcGuardIntegrity.Source src = source(files);
        // Manifest lines are sorted by path, and "Z" sorts before "a" in code-point order. other/x
        // is not under any requested root, so it is left out.
        String manifest = line("project.binary", "p") + line("scripts/b.gd", "b")
                + line("scripts/ui/Z.gd", "z") + line("scripts/ui/a.gd", "a");
        String root = TbcGuardChecks.sha256(manifest.getBytes(StandardCharsets.UTF_8));

        // A root ending in "/" is walked recursively, and a plain name is taken as a single file.
        TbcGuardIntegrity.Result walked = TbcGuardIntegrity.compute(src, Arrays.asList("scripts/", "project.binary"));
        assertEquals(root, walked.root);
        assertEquals(4, walked.files);
        assertEquals("", walked.missing);
        List<String> listed = Arrays.asList("scripts/ui/a.gd", "project.binary", "scripts/ui/Z.gd", "scripts/b.gd");
        // computeFiles sorts a copy of the list, so any order gives the same root.
        assertEquals(root, TbcGuardIntegrity.computeFiles(src, listed).root);
        assertEquals("scripts/ui/a.gd", listed.get(0)); // the caller's list keeps its order

        TbcGuardIntegrity.Result missing = TbcGuardIntegrity.computeFiles(src,
                Arrays.asList("gone.bin", "project.binary", "also.gone"));
        assertEquals(1, missing.files);
        assertEquals("also.gone", missing.missing); // the first in sorted order
        assertEquals(TbcGuardChecks.sha256(line("project.binary", "p").getBytes(StandardCharsets.UTF_8)), missing.root);

        // A requested directory that lists nothing is reported as missing, and only the first such
        // directory is named. other/ still adds its one file.
        TbcGuardIntegrity.Result emptyDir = TbcGuardIntegrity.compute(src, Arrays.asList("assets/", "other/", "nothing/"));
        assertEquals("assets/", emptyDir.missing);
        assertEquals(1, emptyDir.files);
        // With no files, the manifest is empty and the root is the SHA-256 of zero bytes.
        assertEquals(TbcGuardChecks.sha256(new byte[0]),
                TbcGuardIntegrity.compute(src, Collections.singletonList("nothing/")).root);
    }
}
