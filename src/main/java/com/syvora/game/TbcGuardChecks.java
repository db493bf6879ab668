/*
 * Runs a set of device and app checks and collects their findings into a Verdict, whose tags
 * TbcGuardPolicy splits into blocking and reporting sets and whose info map becomes a JSON
 * telemetry payload. run creates the Verdict and sets its internal flag first. It then reads
 * /proc/self/maps and /proc/self/mounts once and hands those cached texts to the root, emulator,
 * clone and hook checks, before calling helpers in TbcGuardAutomation, TbcGuardInput and
 * TbcGuardInstance. Every check runs inside safe, so a check that throws loses only its own
 * remaining findings. The slower loopback port probe and asset hash check run only when full is
 * set.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state between runs; every finding of one pass goes into the Verdict handed through the
 * checks.
 */
final class TbcGuardChecks {
    /**
     * Asset name opened by checkIntegrity; if it cannot be opened, the run gets integrity_unknown
     * instead of a hash comparison.
     */
    static final String INTEGRITY_MANIFEST = "tbc_integrity.json";
    /**
     * Expected application id; checkSignature tags package when the running package name differs,
     * whatever the certificate result.
     */
    static final String PACKAGE = "club.thebattle.mobile";

    // SHA-256 digests of the certificates an installed copy may be signed with.
    static final String PLAY_APP_SIGNING_CERT_SHA256 = "fabfd1bfbe11ae9a7cd138ba321ca2aa0e664f9400710061a7feffe4f2ba47f0";
    static final String PLAY_PREVIOUS_CERT_SHA256 = "5eb015b1ffb91bc58e60670970ed28f13927fe574b966f76308bf3722dfac417";
    static final String PLAY_PQC_CERT_SHA256 = "96e7a6c61076739f6e13bec548550086b75af41f4f9f5694a80f530839f63a11";
    static final String UPLOAD_CERT_SHA256 = "a5b6ad84873c991247b9eb0a5cd854329117b06639eb3827f069d44778e1de0e";
    /**
     * Allow list read by allowedCert; order does not matter because a hash is accepted as soon as
     * any entry matches it.
     */
    static final String[] SIGNING_CERT_SHA256 = {
        UPLOAD_CERT_SHA256,
        PLAY_APP_SIGNING_CERT_SHA256,
        PLAY_PREVIOUS_CERT_SHA256,
        PLAY_PQC_CERT_SHA256,
    };
    /**
     * Asset paths hashed when the manifest's set array is absent or empty; Arrays.asList gives a
     * fixed-size list, which checkIntegrity only reads.
     */
    static final List<String> DEFAULT_INTEGRITY_SET = Arrays.asList(
            "assets.sparsepck", "project.binary", "scripts/"
    );

    /**
     * Package names looked up by checkPackages; each one found adds the memory_editor tag and
     * records the name in the packages info list.
     */
    static final String[] MEMORY_EDITORS = {
            "catch_.me_.if_.you_.can_", "com.cih.game_cih", "com.cih.gamecih2",
            "org.sbtools.gamehack", "cn.mm.gk", "cn.maocai.gamekiller",
            "com.xmodgame", "com.huluxia.gametools", "com.xxAssistant",
            "com.zhangkongapp.joke.bamenshenqi", "com.saitesoft.gamecheater"
    };

    /**
     * Each installed match tags root_app and is added to the packages list.
     */
    static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su",
            "com.thirdparty.superuser", "com.kingroot.kinguser", "com.kingo.root",
            "me.weishu.kernelsu", "me.bmax.apatch", "org.lsposed.manager",
            "de.robv.android.xposed.installer", "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher"
    };

    /**
     * Each installed match tags clone_app and is added to the packages list.
     */
    static final String[] CLONE_APPS = {
            "com.lbe.parallel.intl", "com.parallel.space.lite", "com.parallel.space.pro",
            "com.excelliance.dualaid", "com.ludashi.dualspace", "com.applisto.appcloner",
            "io.va.exposed", "com.vmos.pro", "com.vmos.app",
            "com.f1player", "com.x8zs.sandbox", "com.polestar.multiaccount"
    };

    /**
     * Matches here tag emulator, the same tag checkEmulator uses, so both sources share one entry
     * in the sets.
     */
    static final String[] EMULATOR_APPS = {
            "com.bluestacks.appmart", "com.bluestacks.home", "com.bluestacks.settings",
            "com.bignox.app.store.hd", "com.vphone.launcher", "com.microvirt.launcher",
            "com.microvirt.guide", "com.ldmnq.launcher3", "com.android.ld.appstore",
            "com.mumu.launcher", "com.netease.mumu.cloner", "com.genymotion.superuser",
            "com.google.android.launcher.layouts.genymotion"
    };

    /**
     * Checked in order; the first existing path tags root_su and the remaining paths are not
     * probed.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/sbin/su", "/vendor/bin/su", "/odm/bin/su", "/product/bin/su",
            "/su/bin/su", "/system/bin/.ext/su", "/system/usr/we-need-root/su",
            "/cache/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    /**
     * Same first-match rule as the su paths, tagging root_magisk.
     */
    private static final String[] MAGISK_PATHS = {
            "/sbin/.magisk", "/sbin/.core", "/cache/.disable_magisk",
            "/dev/.magisk.unblock", "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap"
    };

    /**
     * Any one existing file sets the emulator flag, but only the first found is recorded as
     * file:<path>.
     */
    private static final String[] EMULATOR_FILES = {
            "/dev/qemu_pipe", "/dev/socket/qemud", "/dev/goldfish_pipe",
            "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
            "/system/bin/qemu-props", "/dev/socket/genyd",
            "/dev/socket/baseband_genyd", "/system/bin/nox-prop",
            "/system/bin/nox", "/system/bin/ttVM-prop",
            "/system/bin/microvirtd", "/system/bin/ldinit",
            "/system/bin/ldmountsf", "/data/.bluestacks.prop",
            "/boot/bstsetup.env", "/system/bin/androVM-prop",
            "/system/bin/droid4x-prop"
    };

    /**
     * Lowercase tokens matched as substrings of the combined hardware string; unlike the file
     * list, every matching token is recorded.
     */
    private static final String[] EMULATOR_HARDWARE = {
            "goldfish", "ranchu", "vbox86", "nox", "ttvm_x86", "ldplayer"
    };
    /**
     * Loopback ports probed only on full runs; each port that does not answer can cost up to the
     * 150 ms connect timeout.
     */
    private static final int[] FRIDA_PORTS = {27042, 27043};

    private TbcGuardChecks() {}

    /**
     * Lets check bodies throw checked exceptions, so run can pass them as lambdas to safe.
     */
    private interface Check { void run() throws Exception; }

    /** One run's findings, pre-split through the policy layer into `block` and `report`.
     *  `info` carries context values for the telemetry payload. */
    static final class Verdict {
        /**
         * Linked sets keep first-hit order and store a tag once, however many checks raise it.
         */
        final Set<String> block = new LinkedHashSet<>();
        final Set<String> report = new LinkedHashSet<>();
        /** BLOCK signals that an internal build reports instead. */
        final Set<String> relaxed = new LinkedHashSet<>();
        /** Internal-build flag; routes relaxed BLOCK tags to REPORT. */
        boolean internal;
        /**
         * Context values by key; a later put with the same key replaces the earlier value.
         */
        final Map<String, Object> info = new LinkedHashMap<>();

        /**
         * Routes a tag by its policy action: OFF drops it, BLOCK goes to block, and any other
         * action goes to report. For example, a BLOCK tag listed in INTERNAL_RELAXED on an
         * internal build lands in both relaxed and report, never block. internal must be set
         * before the first hit, which run ensures.
         */
        void hit(String tag) {
            TbcGuardPolicy.Action action = TbcGuardPolicy.action(tag);
            if (action == TbcGuardPolicy.Action.OFF) return;
            if (action == TbcGuardPolicy.Action.BLOCK && internal
                    && TbcGuardPolicy.INTERNAL_RELAXED.contains(tag)) {
                // The hit is still recorded; only the local block is lifted.
                relaxed.add(tag);
                action = TbcGuardPolicy.Action.REPORT;
            }
            (action == TbcGuardPolicy.Action.BLOCK ? block : report).add(tag);
        }

        /**
         * Null keys or values are dropped instead of stored, so callers can pass possibly missing
         * values directly.
         */
        void put(String key, Object val) {
            if (key != null && val != null) info.put(key, val);
        }

        /** Telemetry payload. */
        String toJson(int seq, long ms) {
            // Any JSON error is swallowed and the object built so far is returned, so the payload
            // can lack later fields rather than the call failing.
            JSONObject o = new JSONObject();
            try {
                JSONObject info = new JSONObject();
                for (Map.Entry<String, Object> e : this.info.entrySet()) {
                    // Values already wrapped as JSONArray, such as packages, are not Collections
                    // and pass through unchanged.
                    Object val = e.getValue();
                    // Collections become real JSON arrays.
                    if (val instanceof Collection) {
                        val = new JSONArray((Collection<?>) val);
                    }
                    info.put(e.getKey(), val);
                }
                o.put("v", 1);
                o.put("pol", TbcGuardPolicy.VERSION);
                o.put("seq", seq);
                // ok is true exactly when block is empty; relaxed tags on internal builds sit in
                // report and do not make it false.
                o.put("ok", block.isEmpty());
                o.put("block", new JSONArray(block));
                o.put("report", new JSONArray(report));
                o.put("relaxed", new JSONArray(relaxed));
                o.put("internal", internal);
                o.put("info", info);
                o.put("ms", ms);
            } catch (Exception ignored) {}
            return o.toString();
        }
    }

    /**
     * Defaults release to false, so the internal flag comes from the version name.
     */
    static Verdict run(Context c, Activity a, boolean full) {
        return run(c, a, full, false);
    }

    static Verdict run(Context c, Activity a, boolean full, boolean release) {
        Verdict v = new Verdict();
        PackageManager pm = c.getPackageManager();
        // Resolve the internal-build flag up front so every signal routed below honours it.
        safe(() -> v.internal = !release && TbcGuardPolicy.internalVersion(
                pm.getPackageInfo(c.getPackageName(), 0).versionName));
        // Both tables are read once and shared; the 8 MiB and 512 KiB caps bound memory, and an
        // unreadable file gives an empty string, so the substring tests that depend on it find
        // nothing.
        String maps = readSmall("/proc/self/maps", 8 * 1024 * 1024);
        String mounts = readSmall("/proc/self/mounts", 512 * 1024);
        // Order of the checks does not affect the result sets, since they only add tags; a check
        // that throws halfway keeps the hits it already recorded.
        safe(() -> checkSignature(c, pm, v));
        safe(() -> checkVersion(c, pm, v));
        safe(() -> checkInstaller(c, pm, v));
        safe(() -> checkRoot(v, mounts));
        safe(() -> checkEmulator(c, pm, v, maps, mounts));
        safe(() -> checkClone(c, v, maps));
        safe(() -> checkDebugger(v));
        safe(() -> checkHooks(v, maps));
        safe(() -> checkPackages(pm, v));
        safe(() -> TbcGuardAutomation.checkAccessibility(c, v));
        safe(() -> checkLaunchExtras(a, v));
        safe(() -> TbcGuardAutomation.checkAdb(c, v));
        safe(() -> TbcGuardAutomation.checkInstrumentation(a, v));
        safe(() -> TbcGuardAutomation.checkAutomationApps(pm, v));
        safe(() -> TbcGuardAutomation.checkDisplays(c, v));
        safe(() -> TbcGuardInput.apply(v));
        // Refused second instances (TbcGuardInstance).
        safe(() -> {
            // Only a positive count tags second_instance; the count itself goes into info under
            // the same key.
            int deny = TbcGuardInstance.refused.get();
            if (deny > 0) { v.hit("second_instance"); v.put("second_instance", deny); }
        });
        // The port probe alone can wait about 300 ms when both ports time out, and asset hashing
        // reads whole files.
        if (full) {
            safe(() -> checkFridaPorts(v));
            safe(() -> checkIntegrity(c, v));
        }
        // These context keys are written after all checks, so they replace any value a check may
        // have stored under the same key.
        v.put("full", full);
        v.put("sdk", Build.VERSION.SDK_INT);
        v.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        return v;
    }

    /**
     * Catches Throwable, not only Exception, so errors raised inside a check are discarded too.
     */
    private static void safe(Check c) {
        try { c.run(); } catch (Throwable ignored) {}
    }

    /**
     * Hashes the signer certificates with SHA-256 and compares them to the allow list. With
     * several signers, every content signer must be allowed; with one, only the newest entry of
     * the rotation history is compared.
     */
    static void checkSignature(Context c, PackageManager pm, Verdict v)
            throws Exception {
        List<String> hashes = new ArrayList<>();
        PackageInfo info = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo != null) {
            if (signingInfo.hasMultipleSigners()) {
                for (Signature sig : signingInfo.getApkContentsSigners()) {
                    hashes.add(sha256(sig.toByteArray()));
                }
            } else {
                Signature[] history = signingInfo.getSigningCertificateHistory();
                if (history != null && history.length > 0) {
                    // The last history element is the current signer, so older rotated
                    // certificates are not checked here.
                    hashes.add(sha256(history[history.length - 1].toByteArray()));
                }
            }
        }
        // Only the first hash is reported; an empty string means no signer could be read.
        v.put("cert", hashes.isEmpty() ? "" : hashes.get(0));
        if (!PACKAGE.equals(c.getPackageName())) v.hit("package");
        // Having no readable signer counts as a failure, not a pass.
        if (hashes.isEmpty()) {
            v.hit("signature");
            return;
        }
        // One unknown hash among several is enough; break stops the loop after the first one.
        for (String hash : hashes) {
            if (!allowedCert(hash)) {
                v.hit("signature");
                break;
            }
        }
    }

    /**
     * Case-insensitive match against SIGNING_CERT_SHA256; empty entries are skipped, so they never
     * accept anything.
     */
    static boolean allowedCert(String hash) {
        for (String allowed : SIGNING_CERT_SHA256) {
            if (!allowed.isEmpty() && allowed.equalsIgnoreCase(hash)) return true;
        }
        return false;
    }

    /**
     * Records version context only; it never raises a tag.
     */
    static void checkVersion(Context c, PackageManager pm, Verdict v)
            throws Exception {
        PackageInfo info = pm.getPackageInfo(c.getPackageName(), 0);
        v.put("version_code", info.getLongVersionCode());
        v.put("version_name", info.versionName == null ? "" : info.versionName);
    }

    static void checkInstaller(Context c, PackageManager pm, Verdict v)
            throws Exception {
        String installer;
        // Uses getInstallSourceInfo from API 30 on and the deprecated per-package call below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            installer = pm.getInstallSourceInfo(c.getPackageName()).getInstallingPackageName();
        } else {
            @SuppressWarnings("deprecation")
            String legacy = pm.getInstallerPackageName(c.getPackageName());
            installer = legacy;
        }
        // A null installer, as for a sideloaded install, becomes an empty string and so also fails
        // the comparison below.
        if (installer == null) installer = "";
        v.put("installer", installer);
        if (!"com.android.vending".equals(installer)) v.hit("installer_not_play");
    }

    /**
     * Standalone form that reads the mount table itself instead of using run's cached copy.
     */
    static void checkRoot(Verdict v) {
        checkRoot(v, readSmall("/proc/self/mounts", 512 * 1024));
    }

    /** Core variant: the caller supplies the cached mount table. */
    static void checkRoot(Verdict v, String mounts) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                v.hit("root_su");
                break;
            }
        }
        for (String path : MAGISK_PATHS) {
            if (new File(path).exists()) {
                v.hit("root_magisk");
                break;
            }
        }
        // Lowercased so the substring tests match regardless of case in mount sources or options.
        String lower = mounts.toLowerCase(Locale.ROOT);
        if (lower.contains("magisk") || lower.contains("/sbin/.core") || lower.contains("core/mirror")) {
            v.hit("root_magisk");
        }
        // prop returns an empty string when a property cannot be read, so neither comparison fires
        // then; both conditions share one tag, stored once.
        if ("1".equals(prop("ro.debuggable"))) v.hit("root_debuggable");
        if ("0".equals(prop("ro.secure"))) v.hit("root_debuggable");
        String tags = Build.TAGS == null ? "" : Build.TAGS;
        if (tags.contains("test-keys")) v.hit("test_keys");
    }

    static void checkEmulator(Context c, PackageManager pm, Verdict v) {
        checkEmulator(c, pm, v,
                readSmall("/proc/self/maps", 8 * 1024 * 1024),
                readSmall("/proc/self/mounts", 512 * 1024));
    }

    /** Core variant: the caller supplies the cached maps/mount tables. */
    static void checkEmulator(Context c, PackageManager pm, Verdict v, String maps, String mounts) {
        // emu gathers labels for info; emulator is the strong flag, while emulatorHits counts weak
        // build-property groups.
        List<String> emu = new ArrayList<>();
        boolean emulator = false;
        if ("1".equals(prop("ro.kernel.qemu")) || "1".equals(prop("ro.boot.qemu"))) {
            emulator = true;
            emu.add("qemu_prop");
        }
        // Joining Build.HARDWARE with two properties lets one token test cover all three; an
        // unreadable property just adds an empty piece.
        String hardware = (Build.HARDWARE + " " + prop("ro.hardware") + " " + prop("ro.boot.hardware"))
                .toLowerCase(Locale.ROOT);
        for (String hw : EMULATOR_HARDWARE) {
            if (hardware.contains(hw)) {
                emulator = true;
                emu.add("hw:" + hw);
            }
        }
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                emulator = true;
                emu.add("file:" + path);
                break;
            }
        }
        // An ARC feature marks the device as a Chromebook, which exempts the x86 ABI rule below
        // and raises its own tag.
        boolean chromebook = pm.hasSystemFeature("org.chromium.arc")
                || pm.hasSystemFeature("org.chromium.arc.device_management");
        boolean x86Abi = false;
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) x86Abi = true;
        }
        v.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        // An x86 ABI anywhere in SUPPORTED_ABIS counts as a strong emulator signal unless the
        // device is a Chromebook.
        if (x86Abi && !chromebook) {
            emulator = true;
            emu.add("x86");
        }
        if (chromebook) v.hit("chromebook");
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.ROOT);
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Each of the five property groups below adds at most one, so emulatorHits ranges from 0
        // to 5.
        int emulatorHits = 0;
        if (fingerprint.startsWith("generic") || fingerprint.contains("/sdk_gphone") || fingerprint.contains("vbox") || fingerprint.contains(":emulator")) {
            emulatorHits++;
        }
        if (model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")) {
            emulatorHits++;
        }
        if (product.startsWith("sdk") || product.contains("emulator") || product.contains("simulator") || product.contains("vbox86p")) {
            emulatorHits++;
        }
        if (manufacturer.contains("genymotion")) emulatorHits++;
        if (Build.BRAND != null && Build.BRAND.startsWith("generic") && Build.DEVICE != null && Build.DEVICE.startsWith("generic")) {
            emulatorHits++;
        }
        // Passes the cached tables and the Chromebook result; any emu labels it returns make the
        // strong flag true.
        TbcGuardVirtual.Findings vd = TbcGuardVirtual.check(c, pm, maps, mounts, chromebook);
        if (!vd.emu.isEmpty()) {
            emulator = true;
            emu.addAll(vd.emu);
        }
        // The weak count is recorded as, e.g., weak:2 whenever it is positive, whether or not it
        // decides a tag.
        if (emulatorHits > 0) {
            emu.add("weak:" + emulatorHits);
        }
        // Cloud-phone signals or four or more missing hardware pieces mark a cloud phone;
        // two or three missing pieces are only a virtual-hardware hint.
        List<String> cloud = new ArrayList<>(vd.cloud);
        if (!vd.cloud.isEmpty() || vd.missingHw >= 4) {
            v.hit("cloud_phone");
        } else if (vd.missingHw >= 2) {
            v.hit("virtual_hw");
        }
        // The cloud info list also carries the hardware labels from vd.hw, after the cloud-phone
        // labels.
        cloud.addAll(vd.hw);

        v.put("emu", emu);
        v.put("cloud", cloud);
        // A strong signal or two weak groups tag emulator; e.g. a generic fingerprint plus an
        // emulator model gives 2 and tags emulator, while one weak group alone tags only
        // emulator_props.
        if (emulator || emulatorHits >= 2) {
            v.hit("emulator");
        } else if (emulatorHits == 1) {
            v.hit("emulator_props");
        }
        // Missing accelerometer or gyroscope.
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // If the sensor service is unavailable, both sensor tags are skipped rather than raised.
        if (sm != null) {
            if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) v.hit("no_accelerometer");
            if (sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) v.hit("no_gyroscope");
        }
    }

    /**
     * Standalone form that reads the maps table itself.
     */
    static void checkClone(Context c, Verdict v) throws IOException {
        checkClone(c, v, readSmall("/proc/self/maps", 8 * 1024 * 1024));
    }

    /** Core variant: the caller supplies the cached maps table. */
    static void checkClone(Context c, Verdict v, String maps) throws IOException {
        String appPackage = c.getPackageName();
        int uid = android.os.Process.myUid();
        // Android gives each user a block of 100000 uids, so dividing yields the user id; uid
        // 1010123 gives user 10 and tags clone_user, while user 0 does not.
        int userId = uid / 100000;
        v.put("user", userId);
        if (userId != 0) v.hit("clone_user");
        ApplicationInfo info = c.getApplicationInfo();
        // The uid recorded for the app must equal the uid the process actually runs as.
        if (info.uid != uid) v.hit("clone_container");
        String dataDir = info.dataDir == null ? "" : info.dataDir;
        // getCanonicalPath resolves links, so the parent tested below is the real location of the
        // files directory.
        String filesDir = c.getFilesDir().getCanonicalPath();
        v.put("data_dir", dataDir);
        // Both the recorded data directory and the real parent of the files directory must be this
        // package's own; /data/user/0/<pkg>/files has parent /data/user/0/<pkg>, which passes.
        if (!ownDataPath(dataDir, appPackage) || !ownDataPath(parentOf(filesDir), appPackage)) {
            // our process must not run under another app's data directory
            v.hit("clone_container");
        }
        // cmdline separates arguments with NUL bytes; after replacement, names like <pkg>:remote
        // still start with the package, while an empty result skips the test.
        String cmd = readSmall("/proc/self/cmdline", 4 * 1024).replace("\0", " ").trim();
        if (!cmd.isEmpty() && !cmd.startsWith(appPackage)) v.hit("clone_container");
        // Each maps line ends with the mapped file path, so the text from the first slash onward
        // is taken as the file.
        for (String line : maps.split("\n")) {
            int path = line.indexOf('/');
            // Only file-backed mappings with r-xp or r--p permissions are examined; anonymous or
            // writable mappings are skipped.
            if (path < 0 || (line.indexOf(" r-xp ") < 0 && line.indexOf(" r--p ") < 0)) continue;
            String file = line.substring(path);
            String owner = privateDataOwner(file);
            // Mappings outside private data directories, or inside this app's own, are ignored.
            if (owner == null || owner.equals(appPackage)) continue;
            // Only code-bearing extensions count; the first foreign one tags clone_container,
            // stores its owning package and ends the scan.
            if (file.endsWith(".so") || file.endsWith(".dex") || file.endsWith(".apk")
                    || file.endsWith(".jar") || file.endsWith(".odex") || file.endsWith(".vdex")) {
                v.hit("clone_container");
                v.put("foreign_code", owner);
                break;
            }
        }
    }

    /** paths that are this app's private data directory: /data/data, /data/user[_de]/N
     *  or adopted storage under /mnt/expand */
    static boolean ownDataPath(String path, String appPackage) {
        // A null path fails, so callers need not check for null themselves.
        if (path == null) return false;
        if (path.equals("/data/data/" + appPackage)) return true;
        // Splitting on slash gives a leading empty segment; /data/user/0/<pkg> becomes five parts
        // and /mnt/expand/<uuid>/user/0/<pkg> seven.
        String[] seg = path.split("/");
        // /data/user[_de]/<n>/com.pkg
        if (seg.length == 5 && seg[1].equals("data")
                && (seg[2].equals("user") || seg[2].equals("user_de"))
                && seg[3].matches("\\d+") && seg[4].equals(appPackage)) return true;
        // /mnt/expand/<uuid>/user/<n>/com.pkg (adopted storage)
        return seg.length == 7 && seg[1].equals("mnt") && seg[2].equals("expand")
                && seg[4].equals("user") && seg[5].matches("\\d+") && seg[6].equals(appPackage);
    }

    /**
     * Returns the text before the last slash; a path with no slash, or only a leading one such as
     * /files, comes back unchanged.
     */
    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : path;
    }

    /** package owner of a private-data path; null = not a private-data path */
    static String privateDataOwner(String path) {
        // /data/data/<pkg>/lib/a.so splits into six parts with seg[3] as <pkg>; only the
        // /data/data and /data/user/<digits> forms are recognised, so other paths give null.
        String[] seg = path.split("/");
        // /data/data/<pkg>/...
        if (seg.length > 3 && seg[1].equals("data") && seg[2].equals("data")) {
            return seg[3];
        }
        // /data/user/<n>/<pkg>/...
        if (seg.length > 4 && seg[1].equals("data") && seg[2].equals("user") && seg[3].matches("\\d+")) {
            return seg[4];
        }
        return null;
    }

    /**
     * Raises debugger for a connected or awaited Java debugger, and tracer when the kernel reports
     * a tracing process.
     */
    static void checkDebugger(Verdict v) {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) v.hit("debugger");
        String status = readSmall("/proc/self/status", 64 * 1024);
        for (String line : status.split("\n")) {
            if (!line.startsWith("TracerPid:")) continue;
            // TracerPid: is 10 characters, so the rest is the tracer pid; 0 or empty means nobody
            // is tracing.
            String tracer = line.substring(10).trim();
            if (!tracer.isEmpty() && !tracer.equals("0")) v.hit("tracer");
        }
    }

    static void checkHooks(Verdict v) {
        checkHooks(v, readSmall("/proc/self/maps", 8 * 1024 * 1024));
    }

    /** Core variant: the caller supplies the cached maps table. */
    static void checkHooks(Verdict v, String maps) {
        // Lowercases the whole maps text once so each marker is a plain substring test.
        String lower = maps.toLowerCase(Locale.ROOT);
        if (lower.contains("frida") || lower.contains("gum-js-loop")
                || lower.contains("libgadget") || lower.contains("linjector")) {
            v.hit("frida");
        }
        if (lower.contains("xposedbridge") || lower.contains("liblspd")
                || lower.contains("lspatch") || lower.contains("edxposed")
                || lower.contains("libsandhook") || lower.contains("libriru")) {
            v.hit("hook_framework");
        }
        // Each task directory is one thread of this process; its comm file holds the thread name,
        // which the 256-character cap easily covers.
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks != null) {
            for (File task : tasks) {
                String comm = readSmall(task.getPath() + "/comm", 256).trim();
                if (comm.equals("gum-js-loop") || comm.startsWith("frida") || comm.equals("pool-frida")) {
                    v.hit("frida");
                    break;
                }
            }
        }
        // Xposed bridge class reachable through the system class loader.
        try {
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            v.hit("hook_framework");
        } catch (Throwable ignored) {}
        // Scans the frames of the current call stack; the first frame matching the listed class
        // names tags hook_framework and ends the scan.
        for (StackTraceElement el : new Throwable().getStackTrace()) {
            String clazz = el.getClassName();
            if (clazz.startsWith("de.robv.android.xposed") || clazz.contains("LSPHooker")
                    || clazz.contains("EdHooker")) {
                v.hit("hook_framework");
                break;
            }
        }
    }

    /**
     * Tries each port in turn; the first that accepts a connection tags frida_port and no further
     * port is probed.
     */
    static void checkFridaPorts(Verdict v) {
        for (int port : FRIDA_PORTS) {
            try (Socket socket = new Socket()) {
                // A refused or timed-out connection throws IOException, which moves the loop on to
                // the next port.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 150);
                v.hit("frida_port");
                return;
            } catch (IOException ignored) {}
        }
    }

    /**
     * Tags may repeat across packages but are stored once, while installed keeps every matched
     * name in list order: memory editors, emulator, root, then clone apps.
     */
    static void checkPackages(PackageManager pm, Verdict v) {
        List<String> installed = new ArrayList<>();
        for (String packageName : MEMORY_EDITORS) {
            if (installed(pm, packageName)) {
                v.hit("memory_editor");
                installed.add(packageName);
            }
        }
        for (String packageName : EMULATOR_APPS) {
            if (installed(pm, packageName)) {
                v.hit("emulator");
                installed.add(packageName);
            }
        }
        for (String packageName : ROOT_APPS) {
            if (installed(pm, packageName)) {
                v.hit("root_app");
                installed.add(packageName);
            }
        }
        for (String packageName : CLONE_APPS) {
            if (installed(pm, packageName)) {
                v.hit("clone_app");
                installed.add(packageName);
            }
        }
        // Stored as a JSONArray, so toJson passes it through unchanged; it may be empty.
        v.put("packages", new JSONArray(installed));
    }

    /**
     * Only NameNotFoundException means absent; any other exception escapes to safe and ends the
     * remaining package lookups.
     */
    private static boolean installed(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Launch without an activity skips this check instead of failing it.
     */
    static void checkLaunchExtras(Activity a, Verdict v) {
        if (a == null) return;
        Intent in = a.getIntent();
        if (in != null && in.hasExtra("command_line_params")) v.hit("launch_extras");
    }

    static void checkIntegrity(Context c, Verdict v)
            throws Exception {
        AssetManager am = c.getAssets();
        String manifestText;
        // An unopenable manifest gives integrity_unknown and stops here, before any hashing.
        try (InputStream in = am.open(INTEGRITY_MANIFEST)) {
            manifestText = new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            v.hit("integrity_unknown");
            return;
        }
        // A malformed manifest throws here and safe drops the rest of the check, so neither
        // integrity tag is raised in that case.
        JSONObject manifest = new JSONObject(manifestText);
        String expected = manifest.optString("root", "");
        List<String> set = new ArrayList<>();
        JSONArray setJson = manifest.optJSONArray("set");
        if (setJson != null) {
            for (int i = 0; i < setJson.length(); i++) set.add(setJson.getString(i));
        }
        if (set.isEmpty()) set = DEFAULT_INTEGRITY_SET;
        List<String> files = new ArrayList<>();
        JSONArray filesJson = manifest.optJSONArray("files");
        if (filesJson != null) {
            for (int i = 0; i < filesJson.length(); i++) files.add(filesJson.getString(i));
        }
        long started = System.currentTimeMillis();
        TbcGuardIntegrity.Source source = new TbcGuardIntegrity.Source() {
            @Override public String[] list(String path) throws IOException {
                return am.list(path);
            }
            @Override public InputStream open(String path) throws IOException {
                return am.open(path, AssetManager.ACCESS_STREAMING);
            }
        };
        // A non-empty files array selects per-file hashing; otherwise the set of paths is handed
        // to compute.
        TbcGuardIntegrity.Result result = files.isEmpty()
                ? TbcGuardIntegrity.compute(source, set)
                : TbcGuardIntegrity.computeFiles(source, files);
        v.put("pck_root", result.root);
        v.put("pck_files", result.files);
        v.put("pck_ms", System.currentTimeMillis() - started);
        // The manifest's own version_code is recorded, defaulting to 0 when absent.
        v.put("build", manifest.optInt("version_code", 0));
        // Fails when any listed asset is missing, when the manifest has no root to compare, or
        // when the roots differ ignoring case.
        if (!result.missing.isEmpty() || expected.isEmpty() || !expected.equalsIgnoreCase(result.root)) {
            v.hit("integrity");
        }
    }

    /**
     * Comma-joins values with no trailing separator; an empty list gives an empty string.
     */
    static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Hex-encodes a SHA-256 digest; allowedCert compares ignoring case, so either letter case from
     * hex matches.
     */
    static String sha256(byte[] data) {
        return TbcGuardIntegrity.hex(TbcGuardIntegrity.sha256().digest(data));
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties; any failure,
     * including a blocked lookup, yields an empty string, which no caller's comparison matches.
     */
    static String prop(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The limit is checked before each append, so the result can exceed it by up to one 8192-char
     * chunk; a read error returns whatever was read so far, or an empty string.
     */
    static String readSmall(String path, int limit) {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) > 0 && out.length() < limit) {
                out.append(buffer, 0, count);
            }
        } catch (IOException | SecurityException ignored) {}
        return out.toString();
    }

    /**
     * Reads the stream to its end into memory; the caller owns and closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
