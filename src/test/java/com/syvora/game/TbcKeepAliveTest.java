package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 9 and 10: TbcKeepAlive as the Godot stand-in registers it in a launched GodotApp. */
@RunWith(RobolectricTestRunner.class)
public class TbcKeepAliveTest {
    private ActivityController<GodotApp> launch;
    private GodotApp app;
    private TbcKeepAlivePlugin keepAlive;

    @Before
    public void launch() {
        launch = Robolectric.buildActivity(GodotApp.class).setup();
        app = launch.get();
        keepAlive = (TbcKeepAlivePlugin) app.getGodot().getPlugin("TbcKeepAlive");
    }

    @After
    public void destroy() {
        // Skips the teardown when a test has already destroyed the activity, as
        // networkTypeFollowsTheActiveNetwork does.
        if (!app.isDestroyed()) launch.pause().stop().destroy();
    }

    /** Android brings up the service the plugin asked for. */
    private ServiceController<TbcKeepAliveService> startedService() {
        // getNextStartedService removes the oldest recorded request, so each call uses up one
        // start, and assertNotNull fails when the plugin asked for none.
        Intent asked = shadowOf((Application) app.getApplicationContext()).getNextStartedService();
        assertNotNull(asked);
        assertEquals(TbcKeepAliveService.class.getName(), asked.getComponent().getClassName());
        // Builds the service from the exact intent the plugin sent, so its extras (title and text)
        // reach the service. startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(TbcKeepAliveService.class, asked).create().startCommand(0, 1);
    }

    private void assertStopAsked() {
        // Uses up the next recorded stop request. If no stop was asked, stop is null and the test
        // fails on getComponent.
        Intent stop = shadowOf((Application) app.getApplicationContext()).getNextStoppedService();
        assertEquals(TbcKeepAliveService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void armedSessionStaysInTheForegroundWhilePaused() {
        keepAlive.arm(true, "TheBattle", "Session kept alive");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Arming again while already armed must not repeat the permission request: assertSame
        // checks that the last request is still the same object.
        keepAlive.arm(true, "", null);
        assertSame(asked, shadowOf(app).getLastRequestedPermission()); // asked once

        launch.pause();
        ServiceController<TbcKeepAliveService> service = startedService();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("TheBattle", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Session kept alive", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GodotApp.class.getName(), tap.getComponent().getClassName());
        assertTrue(keepAlive.isRunning());

        // Coming back to the foreground asks for a stop. The test then destroys the service
        // itself, and isRunning must reflect that.
        launch.resume();
        assertStopAsked();
        service.destroy();
        assertFalse(keepAlive.isRunning());

        launch.pause();
        service = startedService();
        keepAlive.arm(false, null, null); // disarmed while paused
        assertStopAsked();
        service.destroy();

        keepAlive.arm(true, null, null);
        launch.resume().pause();
        service = startedService();
        // Removing the task makes the service stop itself, with no request from the plugin.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aServiceThatComesUpAfterTheResumeStopsItself() {
        keepAlive.arm(true, "TheBattle", "");
        launch.pause();
        launch.resume();
        // A resume that comes before the service exists asks for no stop. The late service must
        // instead go foreground and then see the resume and stop itself.
        assertNull(shadowOf((Application) app.getApplicationContext()).getNextStoppedService());
        ServiceController<TbcKeepAliveService> late = startedService();
        assertNotNull(shadowOf(late.get()).getLastForegroundNotification());
        assertTrue(shadowOf(late.get()).isStoppedBySelf());
        late.destroy();
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty row means there is no active network, which must read as "unknown", while Wi-Fi
        // gives "wifi" and mobile gives "metered".
        int[][] networks = {{ConnectivityManager.TYPE_WIFI}, {ConnectivityManager.TYPE_MOBILE}, {}};
        String[] expected = {"wifi", "metered", "unknown"};
        for (int i = 0; i < networks.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(networks[i].length == 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, networks[i][0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(expected[i], keepAlive.networkType());
        }
        launch.pause().stop().destroy();
        assertEquals("unknown", keepAlive.networkType()); // no activity
    }
}
