/*
 * Launches StartupActivity as the home screen would and answers its permission request by hand. It
 * checks that a refusal closes the screen with a toast and that a full grant hands over to
 * MainActivity. answer() replays the shadow's last recorded request into
 * onRequestPermissionsResult, so a test must launch before answering. The last test checks that a
 * destroyed start screen can be garbage collected.
 */
package com.torreto.playpauserec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.Arrays;

// AppPermissionMgr is a process-wide singleton that caches a full grant, so the decline runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupActivityTest {

    static StartupActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, launcher);
        return controller.setup().get();
    }

    static void answer(StartupActivity activity, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Reuses the request's code and permission list; results are passed as given, so a_ sends
        // one result for the whole request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void a_declinedPermissionClosesTheApp() {
        StartupActivity activity = launch();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("android.permission.RECORD_AUDIO is needed for the app to function!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void b_allPermissionsGrantedOpensMainActivity() {
        StartupActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Six permissions are asked for at once, so the granted array is sized to match.
        assertEquals(6, request.requestedPermissions.length);
        int[] granted = new int[6];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        answer(activity, granted);
        // On a full grant the start screen finishes and the next started activity is MainActivity.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The app's start command: show what MainActivity shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Prints what the first screen shows; nothing here is asserted.
        System.out.println("MainActivity shown: timer " + ((TextView) main.findViewById(R.id.texttimer)).getText()
                + ", buttons " + ((TextView) main.findViewById(R.id.recordbutton)).getText()
                + " and " + ((TextView) main.findViewById(R.id.timerbutton)).getText()
                + ", tabs " + main.getActionBar().getTabAt(0).getText() + " | " + main.getActionBar().getTabAt(1).getText());
    }

    @Test
    public void c_closedStartScreenIsNotKept() {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        WeakReference<StartupActivity> screen = new WeakReference<>(controller.get());
        controller.pause().stop().destroy();
        // Clearing the controller leaves the weak reference as the only one this test holds.
        controller = null;
        // System.gc is only a request, so it is tried up to 20 times, stopping as soon as the
        // reference clears.
        for (int i = 0; i < 20 && screen.get() != null; i++) System.gc();
        assertNull(screen.get());
    }
}
