package com.syvora.game;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.view.InputDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Virtualization / emulator / cloud-host evidence gathering. Every signal is
 * collected independently, so one failing probe never hides the others. Pure
 * logic lives in the static helpers; the collectors wire in framework access
 * (PackageManager / Build / SensorManager). Results are short string tags.
 */
final class TbcGuardVirtual {

    private TbcGuardVirtual() {}

    // Exec-binary name prefixes of emulator / virtual-device daemons and tools.
    static final String[] EMULATOR_BIN_PREFIXES = {
        "nox-", "noxd", "nox_", "noxspeedup", "ldinit", "ldmountsf", "ldutils",
        "bstfolder", "bstsync", "bstcmd", "bstsvc", "nemu", "mumu", "microvirt", "memud",
        "genybaseband", "genyd", "genymotion", "vbox", "qemu-props", "qemud",
        "qemu_", "ttvm", "droid4x", "androvm", "windroye", "koplayer",
        // Cloud-phone / container Android userland.
        "redroid", "anbox", "waydroid",
    };

    // Input-device name tokens of emulator/hypervisor virtual peripherals.
    static final String[] VIRTUAL_INPUT_TOKENS = {
        "virtio", "goldfish", "qemu", "vbox", "virtualbox", "genymotion",
        "bluestacks", "nox", "ldplayer", "microvirt", "memu", "nemu", "mumu",
        "hyper-v", "hyperv", "vmware", "parallels",
        // Container images and host-OS pass-through devices.
        "redroid", "anbox", "waydroid", "windows",
    };

    // Shared-folder filesystem types (VirtualBox vboxsf/vboxfs, Parallels prl_fs,
    // VMware vmhgfs).
    static final String[] SHARED_FS = {"vboxsf", "vboxfs", "prl_fs", "vmhgfs", "vmhgfs-fuse"};

    // Needles searched in a mount's source and mount point.
    static final String[] MOUNT_TOKENS = {"bstsharedfolder", "bstfolder", "/osimg/", "com.vmos", "/mnt/shared/"};

    // Container/VPS cgroup needles (Docker/LXC/K8s/libpod/systemd-machined).
    static final String[] CGROUP_TOKENS = {"docker", "lxc", "kubepods", "containerd", "libpod", "machine.slice"};

    // Anbox / Waydroid / Redroid host device nodes and paths.
    static final String[] CONTAINER_FILES = {
        "/dev/anbox-binder", "/dev/anbox-hwbinder", "/dev/anbox-vndbinder",
        "/dev/anbox-bridge", "/var/lib/waydroid", "/dev/redroid",
    };

    // Neoverse core part ids, matched only under implementer 0x41 (ARM Ltd).
    static final int[] NEOVERSE_PARTS = {0xD0C, 0xD40, 0xD49, 0xD4F, 0xD4A, 0xD84, 0xD8E};

    /** One gathered signal set. */
    static final class Findings {
        /** Strong emulator-host signals. */
        final List<String> emu = new ArrayList<>();
        /** Cloud/VPS-container signals. */
        final List<String> cloud = new ArrayList<>();
        /** How many of the four universal phone sensors are absent (weak). */
        int missingHw;
        /** Which universal sensors are absent — for analysis only. */
        final List<String> hw = new ArrayList<>();
    }

    /**
     * @param maps this process's memory maps text
     * @param mounts "/proc/mounts" text
     * @param chromebook when true the emulator probes are skipped and only the
     *                   cloud/hardware probes run
     */
    static Findings check(Context ctx, PackageManager pm, String maps, String mounts, boolean chromebook) {
        // On a Chromebook the emulator set starts empty, but the cloud and hardware probes below
        // always run.
        Findings f;
        if (chromebook) {
            f = new Findings();
        } else {
            f = emulatorEvidence(ctx, pm, maps, mounts);
        }
        cloudEvidence(f, ctx, pm);
        // After this each emu and cloud tag appears once, in first-seen order. hw is left as is
        // because hardware() adds each name at most once.
        return dedupe(f);
    }

    private static Findings emulatorEvidence(Context ctx, PackageManager pm, String maps, String mounts) {
        Findings f = new Findings();
        // Every probe is wrapped on its own, so an exception in one keeps the tags already
        // gathered and still runs every probe after it.
        safe(() -> {
            String nb = nativeBridge(maps,
                    TbcGuardChecks.prop("ro.dalvik.vm.native.bridge"),
                    TbcGuardChecks.prop("ro.enable.native.bridge.exec"));
            if (nb != null) f.emu.add(nb);
        });
        safe(() -> { // emulator daemons in bin / xbin
            // binTags stops at its first match, so each directory gives at most one tag. The same
            // binary in two directories gives a duplicate that dedupe removes.
            for (String dir : new String[]{"/system/bin", "/vendor/bin", "/system/xbin"}) {
                f.emu.addAll(binTags(new File(dir).list()));
            }
        });
        safe(() -> f.emu.addAll(mountTags(mounts)));
        safe(() -> f.emu.addAll(inputNameTags(inputDeviceNames())));
        safe(() -> { // Google Play Games for PC
            if (pm.hasSystemFeature(FEATURE_PLAY_GAMES_PC)) f.emu.add("play_games_pc");
        });
        safe(() -> f.emu.addAll(buildTags(Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.FINGERPRINT, Build.HARDWARE)));
        return f;
    }

    private static void cloudEvidence(Findings f, Context ctx, PackageManager pm) {
        safe(() -> f.cloud.addAll(propTags(
                TbcGuardChecks.prop("ro.boot.redroid_width"),
                TbcGuardChecks.prop("ro.boot.redroid_gpu_mode"),
                TbcGuardChecks.prop("ro.product.brand"),
                TbcGuardChecks.prop("ro.build.fingerprint"),
                TbcGuardChecks.prop("ro.hardware"))));
        safe(() -> {
            for (String path : CONTAINER_FILES) {
                // One tag however many paths exist; the break skips the remaining existence
                // checks.
                if (new File(path).exists()) { f.cloud.add("container_file"); break; }
            }
        });
        safe(() -> f.cloud.addAll(cgroupTags(TbcGuardChecks.readSmall("/proc/self/cgroup", 16384))));
        safe(() -> f.cloud.addAll(cpuTags(TbcGuardChecks.readSmall("/proc/cpuinfo", 256 * 1024),
                Runtime.getRuntime().availableProcessors())));
        safe(() -> hardware(ctx, pm, f));
    }

    private static Findings dedupe(Findings f) {
        List<String> e = new ArrayList<>();
        // A linear contains keeps the original order and is cheap for lists of a few tags.
        for (String t : f.emu) if (!e.contains(t)) e.add(t);
        f.emu.clear();
        f.emu.addAll(e);
        List<String> c = new ArrayList<>();
        for (String t : f.cloud) if (!c.contains(t)) c.add(t);
        f.cloud.clear();
        f.cloud.addAll(c);
        return f;
    }

    // ---- pure helpers -------------------------------------------

    /**
     * An active Houdini / ndk_translation translation layer, as a sub-reason
     * ("native_bridge") or null. Any one of: a translation library in this
     * process's maps, a non-empty non-"0" native-bridge property, or the
     * native-bridge exec property set to "1".
     */
    static String nativeBridge(String maps, String nativeBridgeProp, String enableExecProp) {
        // Null maps is treated as empty; lowercasing lets "libHoudini" and "libhoudini" match
        // alike.
        String m = maps == null ? "" : maps.toLowerCase(Locale.ROOT);
        boolean inMaps = m.contains("libhoudini") || m.contains("libndk_translation") || m.contains("/system/lib64/arm64/") || m.contains("/system/lib/arm/") || m.contains("/libnb.so");
        String nb = nativeBridgeProp == null ? "" : nativeBridgeProp.trim();
        // "0" and a blank value count as disabled. Any other value, such as "libhoudini.so",
        // counts as active.
        boolean propActive = !nb.isEmpty() && !nb.equals("0");
        String ee = enableExecProp == null ? "" : enableExecProp.trim();
        // Only the exact string "1" counts; "true" or "01" do not.
        boolean propEnabled = "1".equals(ee);
        if (inMaps || propActive || propEnabled) return "native_bridge";
        return null;
    }

    /** The first exec name matching a known virtualization daemon/tool, prefixed. */
    static List<String> binTags(String[] names) {
        List<String> out = new ArrayList<>();
        if (names == null) return out;
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            for (String prefix : EMULATOR_BIN_PREFIXES) {
                // Return on the first hit, so a directory with several emulator binaries yields
                // one tag. For example, {"ls", "noxd", "nox-bridge"} gives ["bin:noxd"].
                if (lower.startsWith(prefix)) { out.add("bin:" + lower); return out; }
            }
        }
        return out;
    }

    /** Virtual-hardware tokens found in input-device names (one tag per token). */
    static List<String> inputNameTags(List<String> deviceNames) {
        List<String> out = new ArrayList<>();
        if (deviceNames == null) return out;
        for (String raw : deviceNames) {
            // A null name becomes empty and so matches nothing.
            String n = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
            for (String token : VIRTUAL_INPUT_TOKENS) {
                // Word-boundary match, so a token embedded in a longer word
                // does not count.
                if (containsToken(n, token)) {
                    String tag = "input:" + token;
                    // Several devices sharing a token still give one tag for that token.
                    if (!out.contains(tag)) out.add(tag);
                }
            }
        }
        return out;
    }

    /** Virtual mount markers in "/proc/mounts" text. */
    static List<String> mountTags(String procMounts) {
        List<String> out = new ArrayList<>();
        if (procMounts == null) return out;
        for (String line : procMounts.split("\n")) {
            // Lines with fewer than three fields, such as the empty line after a trailing newline,
            // are skipped below.
            String[] f = line.trim().split("\\s+"); // device mountpoint fstype opts
            if (f.length < 3) continue;
            String fstype = f[2].toLowerCase(Locale.ROOT);
            for (String fs : SHARED_FS) {
                // The filesystem type must equal a name exactly, so "vboxsf" does not also hit
                // "vboxfs". Each tag is added once across all lines.
                if (fstype.equals(fs) && !out.contains("mount:" + fs)) out.add("mount:" + fs);
            }
            // Device and mount point are searched together. For example, "/dev/x /mnt/shared/data"
            // contains "/mnt/shared/".
            String where = (f[0] + " " + f[1]).toLowerCase(Locale.ROOT);
            for (String token : MOUNT_TOKENS) {
                if (where.contains(token) && !out.contains("mount:" + token)) out.add("mount:" + token);
            }
        }
        return out;
    }

    /** Build identity tells: GenyMotion, WSA, container/cloud images. */
    static List<String> buildTags(String manufacturer, String model, String brand, String fingerprint, String hardware) {
        List<String> out = new ArrayList<>();
        String mfr = lower(manufacturer), mod = lower(model);
        // Joining with spaces keeps these space-free tokens from matching across the end of one
        // field and the start of the next.
        String all = mfr + " " + mod + " " + lower(brand) + " " + lower(fingerprint) + " " + lower(hardware);
        if (mfr.equals("genymobile") || mfr.contains("genymotion")) out.add("genymotion");
        if (mod.contains("subsystem for android") || all.contains("windows_x86") || all.contains("wsa_")) out.add("wsa");
        // Container image names in the build identity.
        if (all.contains("waydroid") || all.contains("redroid") || all.contains("anbox")) out.add("container_build");
        return out;
    }

    /**
     * Redroid self-identifies via its boot props; Waydroid, Redroid and Anbox
     * via brand/fingerprint/hardware naming.
     */
    static List<String> propTags(String redroidWidth, String redroidGpuMode, String brand, String fingerprint, String hardware) {
        List<String> out = new ArrayList<>();
        // Any non-blank value of either boot prop counts, whatever it says.
        if (!lower(redroidWidth).isEmpty() || !lower(redroidGpuMode).isEmpty()) out.add("redroid");
        String bfh = lower(brand) + " " + lower(fingerprint) + " " + lower(hardware);
        if (bfh.contains("waydroid")) out.add("waydroid");
        // Both the boot props and the naming can report Redroid; this guard keeps a single
        // "redroid" tag.
        if (bfh.contains("redroid") && !out.contains("redroid")) out.add("redroid");
        if (bfh.contains("anbox")) out.add("anbox");
        return out;
    }

    /** Container/VPS tells in a "/proc/self/cgroup" dump. */
    static List<String> cgroupTags(String cgroup) {
        List<String> out = new ArrayList<>();
        String lower = lower(cgroup);
        for (String token : CGROUP_TOKENS) {
            // Only the first token in CGROUP_TOKENS order is tagged, so a dump naming both
            // kubepods and containerd gives just "cgroup:kubepods".
            if (lower.contains(token)) { out.add("cgroup:" + token); break; }
        }
        return out;
    }

    /** Advisory CPU hints: server-class cores or a core count above 16. */
    static List<String> cpuTags(String cpuinfo, int cores) {
        List<String> out = new ArrayList<>();
        int impl = -1;
        String core = null;
        int counted = 0;
        String text = cpuinfo == null ? "" : cpuinfo;
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            // Only numeric processor lines count, such as "processor : 3". A line like "Processor
            // : AArch64 rev 4" is skipped.
            if (key.equals("processor") && value.matches("\\d+")) counted++;
            else if (key.equals("cpu implementer")) {
                // parseHex gives -1 for an unparsable value, and -1 matches none of the ids below.
                impl = parseHex(value);
                // Ampere (0xC0) / Phytium (0x70) / Fujitsu (0x46) are decided by
                // the implementer alone; ARM Ltd (0x41) needs the part map below.
                if (impl == 0xC0) core = "ampere";
                else if (impl == 0x70) core = "phytium";
                else if (impl == 0x46) core = "fujitsu";
            } else if (key.equals("cpu part")) {
                int part = parseHex(value);
                // A part is judged against the most recent implementer line, so this relies on the
                // implementer line coming before the part line. Once set, core is never cleared,
                // and a later block can only replace it with another name.
                if (impl == 0x41) {
                    for (int p : NEOVERSE_PARTS) if (part == p) { core = "neoverse"; break; }
                } else if (impl == 0x48 && part == 0xD01) {
                    core = "kunpeng"; // HiSilicon Kunpeng
                }
            }
        }
        if (core != null) out.add("cpu:" + core);
        // The larger count wins. For example, 8 numbered processor lines and 24 available
        // processors give "cpus:24"; exactly 16 is not flagged.
        int high = Math.max(counted, cores);
        // More than 16 cores is flagged.
        if (high > TbcGuardPolicy.CLOUD_MAX_CPUS) out.add("cpus:" + high);
        return out;
    }

    /** True when {@code token} occurs in {@code s} BOUNDED by non-letters. */
    static boolean containsToken(String s, String token) {
        int from = 0;
        while ((from = s.indexOf(token, from)) >= 0) {
            int end = from + token.length();
            // Only letters break a match; digits, spaces and punctuation count as boundaries. For
            // example, "virtio1" matches "virtio" but "virtiofs" does not.
            boolean leftOk = from == 0 || !Character.isLetter(s.charAt(from - 1));
            boolean rightOk = end >= s.length() || !Character.isLetter(s.charAt(end));
            if (leftOk && rightOk) return true;
            // Advance by one, not by the token length, so an occurrence overlapping a rejected one
            // is still tried.
            from += 1;
        }
        return false;
    }

    /**
     * Accepts values with or without "0x": "0x41" gives 65 and "d0c" gives 3340. Null, blank or
     * non-hex input gives -1.
     */
    static int parseHex(String s) {
        try {
            String v = s.trim().toLowerCase(Locale.ROOT);
            return Integer.parseInt(v.startsWith("0x") ? v.substring(2) : v, 16);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    // ---- framework-bound collectors --------------------------------------

    static List<String> inputDeviceNames() {
        List<String> out = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // External devices are left out, so an attached USB or Bluetooth peripheral never
            // contributes its name.
            if (d != null && d.getName() != null && !d.isExternal()) out.add(d.getName());
        }
        return out;
    }

    /** True when a non-virtual input device reports a touchscreen. */
    static boolean hasTouchscreen() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue; // skip virtual devices
            // The full-mask comparison is needed because SOURCE_TOUCHSCREEN shares its pointer
            // class bits with mouse and touchpad sources, so a plain nonzero AND would accept
            // those too.
            if ((d.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) return true;
        }
        return false;
    }

    private static void hardware(Context ctx, PackageManager pm, Findings f) {
        // Only an explicit EXTRA_PRESENT of false marks the battery absent; a null sticky intent
        // or a missing extra both count as present.
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean hasBattery = battery == null || battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        boolean hasTouch = hasTouchscreen();
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager counts as an accelerometer present. Only a manager with no
        // default accelerometer marks it absent.
        boolean hasAccel = sm == null || sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        f.missingHw = missingHardware(hasBattery, hasTouch, hasCamera, hasAccel);
        if (!hasBattery) f.hw.add("no_battery");
        if (!hasTouch) f.hw.add("no_touchscreen");
        if (!hasCamera) f.hw.add("no_camera");
        if (!hasAccel) f.hw.add("no_accelerometer");
    }

    /**
     * How many of the four universal phone components (battery, touchscreen,
     * camera, accelerometer) are ABSENT.
     */
    static int missingHardware(boolean battery, boolean touch, boolean camera, boolean accelerometer) {
        // The result ranges from 0 to 4; for example, no battery and no camera gives 2.
        return (battery ? 0 : 1) + (touch ? 0 : 1) + (camera ? 0 : 1) + (accelerometer ? 0 : 1);
    }

    /**
     * run may throw checked exceptions, so the lambdas need no try blocks of their own.
     */
    private interface Step { void run() throws Exception; }

    private static void safe(Step s) {
        try {
            s.run();
        } catch (Throwable ignored) {
            // A single collector failing must never skip the channels after it.
        }
    }

    /** System feature present on Google Play Games for PC. */
    static final String FEATURE_PLAY_GAMES_PC = "com.google.android.play.feature.HPE_EXPERIENCE";
}
