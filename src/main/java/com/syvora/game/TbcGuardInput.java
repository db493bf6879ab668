/*
 * Counts suspicious input in static atomic counters shared by the whole process. The touch and key
 * handlers receive individual events: classify turns a touch into a KIND_* mask, and counted
 * filters that mask by the allowedGestures flag that the accessibility check sets. Every counted
 * touch or accessibility key press increments injected, and the event that brings injected exactly
 * to TbcGuardPolicy.INJECT_THRESHOLD runs onThreshold. apply later copies the counters into a
 * Verdict and raises hits by threshold. The counters accumulate across calls until resetForTests
 * clears them.
 */
package com.syvora.game;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Счётчики подозрительного ввода: нажатия от неизвестных или виртуальных
 * устройств, от служб спецвозможностей, с признаками {@code adb shell input},
 * а также касания через перекрывающее окно.
 */
final class TbcGuardInput {
    private TbcGuardInput() {}

    /**
     * Counts every touch-down and pointer-down event, and serves as the denominator in the "inj"
     * summary.
     */
    static final AtomicInteger downs = new AtomicInteger();
    /**
     * Shared by touches and keys; a touch adds one here however many KIND_* bits it carries.
     */
    static final AtomicInteger injected = new AtomicInteger();
    static final AtomicInteger byDevice = new AtomicInteger(); // неизвестное/виртуальное устройство
    static final AtomicInteger byA11y = new AtomicInteger();   // флаги 0x800 / 0x8
    static final AtomicInteger byShell = new AtomicInteger();  // size==1 && major==0 && minor==0 или toolType==0
    static final AtomicInteger obscured = new AtomicInteger();
    static final AtomicInteger virtualKeys = new AtomicInteger();
    static final AtomicInteger a11yKeys = new AtomicInteger();

    /** Системная служба спецвозможностей умеет жесты: тогда считаются только
     *  признаки shell-инъекции. Выставляется проверкой спецвозможностей. */
    static volatile boolean allowedGestures;

    /** Вызывается, когда число инъекций достигает 3. */
    static volatile Runnable onThreshold;

    /**
     * The kinds are distinct bits, so a single touch can carry several at once.
     */
    static final int KIND_DEVICE = 1;
    static final int KIND_A11Y = 2;
    static final int KIND_SHELL = 4;

    /** Скрытые флаги событий ввода. */
    static final int FLAG_IS_ACCESSIBILITY_EVENT = 0x800;
    static final int FLAG_IS_GENERATED_GESTURE = 0x8;

    static void onTouch(final MotionEvent e) {
        try { // только наблюдение: исключения не должны мешать вводу
            final int action = e.getActionMasked();
            // Only finger-down events are examined, so each finger of a gesture is judged once and
            // moves and ups are ignored.
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) return;
            downs.incrementAndGet();
            final int flags = e.getFlags();
            if ((flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) obscured.incrementAndGet();

            final int index = e.getActionIndex();
            final int deviceId = e.getDeviceId();
            final int kinds = classify(deviceId, deviceOk(deviceId),
                    e.getSource(), flags, e.getToolType(index),
                    e.getSize(index), e.getTouchMajor(index), e.getTouchMinor(index));
            final int counted = counted(kinds, allowedGestures);
            // A touch whose mask is fully filtered out increments no per-kind counter and does not
            // count as injected.
            if (counted == 0) return;
            if ((counted & KIND_DEVICE) != 0) byDevice.incrementAndGet();
            if ((counted & KIND_A11Y) != 0) byA11y.incrementAndGet();
            if ((counted & KIND_SHELL) != 0) byShell.incrementAndGet();
            // Comparing with == runs the callback only on the one increment that reaches the
            // threshold; incrementAndGet is atomic, so only one thread can see that value.
            if (injected.incrementAndGet() == TbcGuardPolicy.INJECT_THRESHOLD) {
                // The volatile field is read once into a local, so a concurrent change to it
                // cannot cause a null call.
                final Runnable r = onThreshold;
                if (r != null) r.run();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Битовая маска KIND_* для нажатия; 0 — источник не сенсорный экран.
     */
    static int classify(final int deviceId, final boolean deviceKnown,
                        final int source, final int flags, final int toolType,
                        final float size, final float touchMajor, final float touchMinor) {
        // All touchscreen source bits must be present, so events from other sources, such as a
        // mouse or a keyboard, get 0.
        if ((source & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN) return 0;
        int kinds = 0;
        // A negative device id, or an id that deviceOk rejects, marks the touch as coming from an
        // unknown or virtual device.
        if (deviceId < 0 || !deviceKnown) kinds |= KIND_DEVICE;
        if ((flags & (FLAG_IS_ACCESSIBILITY_EVENT | FLAG_IS_GENERATED_GESTURE)) != 0) kinds |= KIND_A11Y;
        // Характерные значения `adb shell input`.
        if ((size == 1.f && touchMajor == 0f && touchMinor == 0f)
                || toolType == MotionEvent.TOOL_TYPE_UNKNOWN) kinds |= KIND_SHELL;
        return kinds;
    }

    /** При разрешённых жестах системной службы считается только KIND_SHELL. */
    static int counted(final int kinds, final boolean gesturesAllowed) {
        // For example, with gesturesAllowed, DEVICE|A11Y (3) becomes 0 and DEVICE|SHELL (5) becomes 4.
        return gesturesAllowed ? kinds & KIND_SHELL : kinds;
    }

    static void onKey(final KeyEvent e) {
        try {
            if (e.getAction() != KeyEvent.ACTION_DOWN) return;
            final int flags = e.getFlags();
            // The accessibility check comes first, so a key press increments at most one counter;
            // virtual-keyboard keys without the soft-keyboard flag are counted only in virtualKeys
            // and never reach injected or onThreshold.
            if ((flags & FLAG_IS_ACCESSIBILITY_EVENT) != 0 && !allowedGestures) {
                a11yKeys.incrementAndGet();
                if (injected.incrementAndGet() == TbcGuardPolicy.INJECT_THRESHOLD) {
                    final Runnable r = onThreshold;
                    if (r != null) r.run();
                }
            } else if (e.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD
                    && (flags & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
                virtualKeys.incrementAndGet();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The summary reads like "3/10 dev=2 a11y=1 shell=1 keys=0 vkeys=0 obscured=0"; the per-kind
     * counts can add up to more than inj because a single touch may carry several kinds.
     */
    static void apply(final TbcGuardChecks.Verdict v) {
        final int inj = injected.get();
        final int obs = obscured.get();
        v.put("inj", inj + "/" + downs.get()
                + " dev=" + byDevice.get() + " a11y=" + byA11y.get()
                + " shell=" + byShell.get() + " keys=" + a11yKeys.get()
                + " vkeys=" + virtualKeys.get()
                + " obscured=" + obs);
        // Both checks use >=, so the hits stay raised for every later call once a threshold has
        // been reached.
        if (inj >= TbcGuardPolicy.INJECT_THRESHOLD) v.hit("injected_input");
        if (obs >= TbcGuardPolicy.OVERLAY_THRESHOLD) v.hit("overlay_touch");
    }

    /** Сброс состояния для тестов. */
    static void resetForTests() {
        downs.set(0);
        injected.set(0);
        byDevice.set(0);
        byA11y.set(0);
        byShell.set(0);
        obscured.set(0);
        virtualKeys.set(0);
        a11yKeys.set(0);
        allowedGestures = false;
        onThreshold = null;
    }

    // Кэш результата deviceOk() для последнего deviceId.
    private static int cachedId = Integer.MIN_VALUE;
    private static boolean cachedOk;
    private static long cachedAt;

    /** Время жизни кэша deviceOk(). */
    private static final long CACHE_MS = 10_000L;

    /** true — {@code deviceId} принадлежит существующему невиртуальному сенсорному экрану. */
    private static boolean deviceOk(final int id) {
        final long now = SystemClock.uptimeMillis();
        // The device is looked up again when the id changes or when the last lookup is at least
        // CACHE_MS old; for example, an id seen at 1000 ms is trusted until 11000 ms.
        if (id != cachedId || now - cachedAt >= CACHE_MS) {
            boolean ok = false;
            // Negative ids are never looked up and cache as false.
            if (id >= 0) {
                final InputDevice dev = InputDevice.getDevice(id);
                ok = dev != null && !dev.isVirtual()
                        && (dev.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN;
            }
            cachedId = id;
            cachedOk = ok;
            cachedAt = now;
        }
        return cachedOk;
    }
}
