/*
 * Checks runtime permission handling. The main screen requests storage write access only while it
 * is not granted. The splash screen's notification result shows one toast for a grant, and another
 * for a denial or an empty result.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void mainScreenAsksForStorageOnlyWhenNotGranted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first activity runs without the permission, so it records a request with the
        // screen's request code.
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.STORAGE_PERMISSION_REQUEST, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Granting on the application's shadow before a second build means that activity finds the
        // permission and requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void notificationAnswerShowsItsToast() {
        // Only create is needed, since the result callback is called directly with each outcome.
        Splash splash = Robolectric.buildActivity(Splash.class).create().get();
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        splash.onRequestPermissionsResult(Splash.REQUEST_NOTIFICATION_CODE, permission,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Notificações permitidas", ShadowToast.getTextOfLatestToast());
        String denied = "Você pode ativar as notificações nas configurações do app";
        splash.onRequestPermissionsResult(Splash.REQUEST_NOTIFICATION_CODE, permission,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        // An interrupted request (no results) counts as denied.
        ShadowToast.reset();
        splash.onRequestPermissionsResult(Splash.REQUEST_NOTIFICATION_CODE, permission, new int[0]);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
    }
}
