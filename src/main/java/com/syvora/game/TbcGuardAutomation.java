/*
 * Runs automation checks and records their findings in a TbcGuardChecks.Verdict. Each check
 * gathers raw signals from global and secure settings, system properties, class and package
 * lookups, and the accessibility and display services. It hands those signals to a small static
 * helper that takes plain values and returns tags or a classification, then calls verdict.hit for
 * each flagged reason and verdict.put for details. The accessibility check also writes the shared
 * TbcGuardInput.allowedGestures flag that the touch counters read. The display check reads the
 * screen-recording state that TbcGuardInstance keeps.
 */
package com.syvora.game;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Проверки автоматизации: ADB и режим разработчика, инструментация и тестовые
 * фреймворки, приложения автоматизации, службы спецвозможностей, виртуальные
 * дисплеи и запись экрана.
 */
final class TbcGuardAutomation {
    private TbcGuardAutomation() {}

    // ------------------------------------------------------------ ADB/dev

    /**
     * Каналы ADB: usb, wifi, функция USB с adb, запущенный adbd и TCP-порт.
     */
    static List<String> adbTags(int adbUsb, int adbWifi, String usbConfig,
                                String usbState, String adbdState, String tcpPort) {
        // Tags are added in a fixed order (usb, wifi, usb_function, adbd, tcp), and each tag
        // appears at most once.
        final ArrayList<String> tags = new ArrayList<>();
        // Only the exact value 1 counts, so a failed read (-1 from globalInt) or a missing key (0)
        // adds nothing.
        if (adbUsb == 1) tags.add("usb");
        if (adbWifi == 1) tags.add("wifi");
        // Either USB property is enough; for example, a config of "mtp,adb" yields usb_function,
        // while null properties become "" through lower and match nothing.
        if (lower(usbConfig).contains("adb") || lower(usbState).contains("adb"))
            tags.add("usb_function");
        // The comparison runs on the trimmed, lower-cased value, so " Running " also counts.
        if (lower(adbdState).equals("running")) tags.add("adbd");
        final String port = lower(tcpPort);
        // Any other non-empty port string counts; for example "5555" adds tcp, while "", "-1" and
        // "0" do not.
        if (!port.isEmpty() && !port.equals("-1") && !port.equals("0")) tags.add("tcp");
        return tags;
    }

    /**
     * ADB only needs one tag to be hit; the developer-options hit is decided separately, from its
     * own global setting.
     */
    static void checkAdb(Context context, TbcGuardChecks.Verdict verdict) {
        final ContentResolver resolver = context.getContentResolver();
        final List<String> adbTags = adbTags(
                globalInt(resolver, Settings.Global.ADB_ENABLED),
                globalInt(resolver, "adb_wifi_enabled"),
                TbcGuardChecks.prop("sys.usb.config"),
                TbcGuardChecks.prop("sys.usb.state"),
                TbcGuardChecks.prop("init.svc.adbd"),
                TbcGuardChecks.prop("service.adb.tcp.port"));
        // A single "adb" hit is raised however many channels were tagged, and the channel names go
        // into the "adb" detail.
        if (!adbTags.isEmpty()) verdict.hit("adb");
        if (globalInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1)
            verdict.hit("dev_options");
        // The detail is stored even when no tag was found.
        verdict.put("adb", TbcGuardChecks.join(adbTags));
    }

    /**
     * A missing key reads as the default 0, and a read that throws returns -1; neither equals 1,
     * so both leave the callers' checks clear.
     */
    private static int globalInt(ContentResolver resolver, String key) {
        try {
            return Settings.Global.getInt(resolver, key, 0);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // --------------------------------------------------- Инструментация

    static String instrumentationFinding(String instrumentationClass) {
        // Returns null for a null or empty name, or for the stock Instrumentation class; any other
        // name is returned, for example "androidx.test.runner.AndroidJUnitRunner".
        return (instrumentationClass == null || instrumentationClass.isEmpty()
                || instrumentationClass.equals(PLAIN_INSTRUMENTATION))
                ? null : instrumentationClass;
    }

    static void checkInstrumentation(Activity activity, TbcGuardChecks.Verdict verdict) {
        // An empty string from instrumentationClass (nothing readable) maps to null here, so it
        // never raises a hit.
        final String instrumentation = instrumentationFinding(instrumentationClass(activity));
        if (instrumentation != null) {
            verdict.hit("instrumentation");
            verdict.put("instr", instrumentation);
        }
        // The probe uses the class loader that loaded this class, so it finds framework classes
        // that are reachable from the app's own loader chain.
        final List<String> frameworkClasses = testClasses(TbcGuardAutomation.class.getClassLoader());
        if (!frameworkClasses.isEmpty()) {
            verdict.hit("test_framework");
            verdict.put("test_classes", TbcGuardChecks.join(frameworkClasses));
        }
    }

    // Классы тестовых фреймворков; наличие проверяется через Class.forName без инициализации.
    static final String PLAIN_INSTRUMENTATION = "android.app.Instrumentation";
    /**
     * Each entry is probed independently, so finding one framework class does not stop the lookup
     * of the others.
     */
    static final String[] TEST_CLASSES = new String[]{
        // androidx test
        "androidx.test.runner.AndroidJUnitRunner",
        "androidx.test.platform.app.InstrumentationRegistry",
        "androidx.test.espresso.Espresso",
        "androidx.test.uiautomator.UiDevice",
        // Legacy Support test
        "android.support.test.runner.AndroidJUnitRunner",
        "android.support.test.espresso.Espresso",
        "android.support.test.uiautomator.UiDevice",
        "com.android.uiautomator.core.UiDevice",
        // JUnit
        "org.junit.runner.JUnitCore",
        "org.junit.Test",
        // Appium / UIAutomator2 / Espresso
        "io.appium.uiautomator2.server.ServerInstrumentation",
        "io.appium.espressoserver.EspressoServerRunnerTest",
        // Maestro / uiautomator stub
        "dev.mobile.maestro.MaestroDriverService",
        "com.github.uiautomator.stub.Stub",
        // junit5 + android test
        "de.mannodermaus.junit5.AndroidJUnit5"
    };

    static List<String> testClasses(ClassLoader cl) {
        return testClasses(cl, TEST_CLASSES);
    }

    /**
     * The result keeps the order of classNames, and any Throwable from the lookup, such as
     * ClassNotFoundException or a linkage error, counts as absent.
     */
    static List<String> testClasses(ClassLoader cl, String[] classNames) {
        final ArrayList<String> found = new ArrayList<>();
        for (final String name : classNames) {
            try {
                // initialize=false — только проба существования, без инициализации.
                Class.forName(name, false, cl);
                found.add(name);
            } catch (Throwable ignored) {
            }
        }
        return found;
    }

    /**
     * Имя класса текущей Instrumentation: из ActivityThread, иначе из поля
     * {@code Activity.mInstrumentation}; пустая строка, если прочитать не удалось.
     */
    private static String instrumentationClass(final Activity activity) {
        // ActivityThread is reached through reflection; invoke(null) calls the static
        // currentActivityThread.
        try {
            final Class<?> atClass = Class.forName("android.app.ActivityThread");
            final Object at = atClass.getMethod("currentActivityThread").invoke(null);
            final Object inst = atClass.getMethod("getInstrumentation").invoke(at);
            // A null instrumentation, or any reflection failure above, falls through to reading
            // the Activity field.
            if (inst != null) return inst.getClass().getName();
        } catch (Throwable ignored) {
        }
        // Without an Activity there is no second source, so the caller gets "" and records
        // nothing.
        if (activity == null) return "";
        try {
            final Field f = Activity.class.getDeclaredField("mInstrumentation");
            f.setAccessible(true);
            final Object inst = f.get(activity);
            return inst == null ? "" : inst.getClass().getName();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ------------------------------------------ Приложения автоматизации

    /** Пакеты известных фреймворков и приложений автоматизации. */
    static final String[] AUTOMATION_APPS = {
        // Appium / UIAutomator2 / Maestro
        "io.appium.uiautomator2.server", "io.appium.uiautomator2.server.test",
        "io.appium.settings",
        "com.github.uiautomator", "com.github.uiautomator.test",
        "dev.mobile.maestro", "dev.mobile.maestro.test",
        // Poco / Airtest
        "com.netease.open.pocoservice", "com.netease.nie.yosemite",
        // AutoJS / AutoX / Hamibot
        "org.autojs.autojs", "org.autojs.autojspro", "org.autojs.autoxjs.v6",
        "com.stardust.scriptdroid", "com.hamibot.hamibot",
        // DroidRun
        "com.droidrun.portal",
        // Shizuku / ADB keyboard
        "moe.shizuku.privileged.api", "com.android.adbkeyboard",
        // автокликеры / макросы / планировщики
        "com.truedevelopersstudio.automatictap.autoclicker",
        "com.arlosoft.macrodroid", "com.llamalab.automate", "net.dinglisch.android.taskerm",
    };

    /**
     * Each package is looked up by name with no flags; only NameNotFoundException is caught as
     * "not installed", so any other exception leaves the method before the verdict is updated.
     */
    static void checkAutomationApps(PackageManager pm, TbcGuardChecks.Verdict verdict) {
        final List<String> installed = new ArrayList<>();
        for (final String pkg : AUTOMATION_APPS) {
            try {
                pm.getPackageInfo(pkg, 0);
                installed.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (!installed.isEmpty()) {
            verdict.hit("automation_app");
            verdict.put("automation", TbcGuardChecks.join(installed));
        }
    }

    // --------------------------------------------------- Службы спецвозможностей

    /** Включённая служба спецвозможностей. */
    static final class Svc {
        final String id;         // AccessibilityServiceInfo.getId()
        final String pkg;        // serviceInfo.packageName (иначе — из id)
        final int caps;          // AccessibilityServiceInfo.getCapabilities()
        final boolean system;    // ApplicationInfo.FLAG_SYSTEM|UPDATED_SYSTEM_APP
        Svc(String id, String pkg, int caps, boolean system) {
            this.id = id; this.pkg = pkg; this.caps = caps; this.system = system;
        }
    }

    /** Результат классификации служб спецвозможностей. */
    static final class A11y {
        /**
         * A LinkedHashSet keeps each reason once, in the order it was first seen, so
         * checkAccessibility hits every reason only once however many services share it.
         */
        final Set<String> reasons = new LinkedHashSet<>(); // в вердикт
        final List<String> gestures = new ArrayList<>();   // → a11y_gestures
        final List<String> unverified = new ArrayList<>(); // → a11y_unverified
        final List<String> window = new ArrayList<>();     // → a11y_window
        final List<String> hidden = new ArrayList<>();     // → a11y_hidden
        boolean suppressed;  // в настройке службы есть, но ни одна не работает (a11y_suppressed)
        /**
         * Set by classify when uiautomationSuspected holds, and cleared by checkAccessibility if
         * the recheck no longer shows it.
         */
        boolean uiautomation;
        int allowed;         // число системных служб
        /** true — системная служба умеет выполнять жесты. */
        boolean allowedGestures;
    }

    /**
     * Without an AccessibilityManager, this returns an empty A11y and leaves both the verdict and
     * TbcGuardInput.allowedGestures untouched. While UiAutomation is suspected, it blocks the
     * calling thread for about a second, and an interrupt propagates as InterruptedException.
     */
    static A11y checkAccessibility(Context context,
                                   TbcGuardChecks.Verdict verdict) throws InterruptedException {
        final AccessibilityManager am = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return new A11y();
        final String raw = secureString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        A11y findings = classify(services(am), raw, am.isEnabled());
        // Подозрение на UiAutomation перепроверяется через секунду, чтобы не ловить переходное состояние.
        if (findings.uiautomation) {
            Thread.sleep(1_000);
            // The recheck reads the live services and the enabled flag again but reuses the
            // earlier raw setting; only the uiautomation result is taken from this second pass.
            if (!classify(services(am), raw, am.isEnabled()).uiautomation) {
                findings.reasons.remove("uiautomation");
                findings.uiautomation = false;
            }
        }

        for (final String reason : findings.reasons) verdict.hit(reason);
        // a11y_gestures is always stored, even as an empty list, while the other lists and the
        // suppressed flag are stored only when they carry something.
        verdict.put("a11y_gestures", findings.gestures);
        if (!findings.unverified.isEmpty()) verdict.put("a11y_unverified", findings.unverified);
        if (!findings.window.isEmpty()) verdict.put("a11y_window", findings.window);
        if (!findings.hidden.isEmpty()) verdict.put("a11y_hidden", findings.hidden);
        if (findings.suppressed) verdict.put("a11y_suppressed", true);
        verdict.put("a11y_allowed", findings.allowed);

        // The flag is overwritten on every run, so a later run that finds no gesture-capable
        // system service turns the input filter off again.
        TbcGuardInput.allowedGestures = findings.allowedGestures;
        return findings;
    }

    /**
     * Only services the manager reports as enabled are listed; a null list yields an empty result.
     */
    private static List<Svc> services(AccessibilityManager am) {
        final List<Svc> out = new ArrayList<>();
        final List<AccessibilityServiceInfo> enabled =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (enabled == null) return out;
        for (final AccessibilityServiceInfo info : enabled) {
            // A null id becomes "", and pkg then also stays "" unless the ResolveInfo supplies a
            // package name.
            final String id = info.getId() == null ? "" : info.getId();
            // The package is first taken from the id; for example "com.x/.Svc" gives "com.x". A
            // package name from ResolveInfo replaces it when one is present.
            String pkg = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
            boolean system = false;
            final ResolveInfo ri = info.getResolveInfo();
            if (ri != null && ri.serviceInfo != null) {
                if (ri.serviceInfo.packageName != null) pkg = ri.serviceInfo.packageName;
                final ApplicationInfo app = ri.serviceInfo.applicationInfo;
                // A service counts as system if its app has either FLAG_SYSTEM or
                // FLAG_UPDATED_SYSTEM_APP set.
                system = app != null
                        && (app.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            }
            out.add(new Svc(id, pkg, info.getCapabilities(), system));
        }
        return out;
    }

    /**
     * Классифицирует работающие службы и компоненты из
     * {@code enabled_accessibility_services}, которых среди работающих нет.
     */
    static A11y classify(List<Svc> services, String rawSetting, boolean amEnabled) {
        final A11y out = new A11y();
        final Set<String> pkgsSeen = new LinkedHashSet<>();
        for (final Svc s : services) {
            // Every live service's package is recorded, system ones included, so setting entries
            // for those packages are skipped in the second pass.
            pkgsSeen.add(s.pkg);
            final boolean gestures =
                    (s.caps & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0;
            final boolean window =
                    (s.caps & (AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT
                            | AccessibilityServiceInfo.CAPABILITY_CAN_TAKE_SCREENSHOT)) != 0;
            final boolean allowlisted = TbcGuardPolicy.A11Y_ALLOWLIST.contains(s.pkg);
            if (s.system) {
                out.allowed++; out.allowedGestures |= gestures;
            } else if (allowlisted && gestures) {
                out.unverified.add(s.id); out.reasons.add("a11y_unverified");
            } else if (gestures) {
                out.gestures.add(s.id); out.reasons.add("a11y_gestures");
            } else if (window) {
                out.window.add(s.id); out.reasons.add("a11y_window");
            }
        }

        // Setting entries with no live service behind them: a known automation package, such as
        // "org.autojs.autojs/.Svc" expanded to "org.autojs.autojs/org.autojs.autojs.Svc", counts
        // as gestures, and any other package counts as hidden.
        for (final String component : components(rawSetting)) {
            // components only returns entries whose slash sits after at least one character, so
            // indexOf here always finds it.
            final String pkg = component.substring(0, component.indexOf('/'));
            if (pkgsSeen.contains(pkg)) continue;
            if (contains(AUTOMATION_APPS, pkg)) {
                out.gestures.add(component); out.reasons.add("a11y_gestures");
            } else {
                out.hidden.add(component); out.reasons.add("a11y_hidden");
            }
        }
        // suppressed needs a non-empty setting while uiautomationSuspected needs an empty one, so
        // the two never hold together; suppressed is stored as a detail only and adds no reason.
        out.suppressed = amEnabled && services.isEmpty() && !components(rawSetting).isEmpty();
        if (uiautomationSuspected(amEnabled, services.size(), components(rawSetting).size())) {
            out.uiautomation = true;
            out.reasons.add("uiautomation");
        }
        return out;
    }

    /** Спецвозможности включены, но нет ни работающих служб, ни записей в настройке. */
    static boolean uiautomationSuspected(
            boolean amEnabled, int liveServices, int componentCount) {
        return amEnabled && liveServices == 0 && componentCount == 0;
    }

    /** {@code ENABLED_ACCESSIBILITY_SERVICES} — список через {@code :} из
     *  {@code pkg/Cls}; короткая форма {@code pkg/.Cls} разворачивается в полную. */
    static List<String> components(String raw) {
        // Tokens are trimmed, and those without a slash, with the slash first, or with the slash
        // last are dropped; for example "a.b/.S : c/d.E" gives "a.b/a.b.S" and "c/d.E".
        final List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (final String token : raw.split(":")) {
            final String component = token.trim();
            final int slash = component.indexOf('/');
            if (slash <= 0 || slash == component.length() - 1) continue;
            final String pkg = component.substring(0, slash);
            String cls = component.substring(slash + 1);
            if (cls.startsWith(".")) cls = pkg + cls;
            out.add(pkg + "/" + cls);
        }
        return out;
    }

    /**
     * A null value and a failed read both come back as "", so callers never receive null.
     */
    private static String secureString(ContentResolver resolver, String key) {
        try {
            final String value = Settings.Secure.getString(resolver, key);
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ---------------------------------------------------------------- Дисплеи

    /**
     * Тип дисплея читается скрытым {@code Display.getType()} через рефлексию;
     * если не вышло ({@code -1}), признаком служит {@code FLAG_PRESENTATION}.
     */
    static void checkDisplays(Context context,
                              TbcGuardChecks.Verdict verdict) {
        // Without a DisplayManager, the method returns before the recording state is read or
        // stored.
        final DisplayManager dm = (DisplayManager)
                context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return;
        final List<String> forensic = new ArrayList<>();
        for (final Display display : dm.getDisplays()) {
            // The default display is always skipped, so only additional displays can be reported.
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            int type = -1;
            try {
                // The hidden method returns a boxed int; any failure, including on devices without
                // this method, leaves type at -1.
                type = (int) Display.class.getMethod("getType").invoke(display);
            } catch (Throwable ignored) {
            }
            final boolean presentation = (display.getFlags() & Display.FLAG_PRESENTATION) != 0;
            // The presentation flag is consulted only when the type could not be read, so a
            // readable non-virtual type with that flag is not reported; entries read "type:name",
            // for example "-1:" plus the display name in the fallback case.
            if (virtualDisplayType(type) || (type == -1 && presentation))
                forensic.add(type + ":" + (display.getName() == null ? "" : display.getName()));
        }
        if (!forensic.isEmpty()) {
            verdict.hit("virtual_display");
            verdict.put("displays", forensic);
        }
        // The state is stored as -1, 0 or 1, but only 1 raises screen_recording; -1 (unknown, or
        // below API 35) does not.
        final int rec = TbcGuardInstance.recordingState();
        verdict.put("rec", rec);
        if (rec == 1) verdict.hit("screen_recording");
    }

    /** Скрытые типы Display: 3 — WIFI, 4 — OVERLAY, 5 — VIRTUAL. */
    static boolean virtualDisplayType(int type) {
        return type == 3 || type == 4 || type == 5;
    }

    /**
     * Linear search with exact, case-sensitive matching.
     */
    private static boolean contains(String[] pool, String needle) {
        for (final String s : pool) if (s.equals(needle)) return true;
        return false;
    }

    /**
     * Null becomes ""; Locale.ROOT keeps the lower-casing the same whatever the device locale is.
     */
    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    static int sdk() { return Build.VERSION.SDK_INT; }
}
