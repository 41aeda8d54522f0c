/*
 * Drives MainActivity through MainScreen, which opens it on the test cloud with rooms loaded, and
 * checks the page menu, the offline-box dialog, the update download, double-back exit, the
 * recording-permission request and page recreation. Each test opens its own screen into the screen
 * field, and close() tears it down after the test whether or not it passed. A test that changes
 * cloud state is responsible for putting it back, except for system states, rooms and details,
 * which MainScreen restores to their first-seen values on every open.
 */
package com.app.ral;

import static com.app.ral.MainScreen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.service.VersionUpgradeService;
import com.app.ral.me.MeFragment;
import com.app.ral.views.dialogs.VersionUpGradeDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

/** The main screen's jobs, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {
    private MainScreen screen;

    /**
     * Starts the cloud once before the class, so its URLs are set before any app class reads them.
     */
    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    @After
    public void close() {
        // The null check covers a test whose open threw, and closesWithoutTheRecordingPermission,
        // which keeps its screen in a local and closes it itself.
        if (screen != null) screen.close();
    }

    @Test
    public void showsThreePagesAndTheMenuSwitchesThem() {
        screen = MainScreen.open();
        ViewPager pager = screen.activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The menu is a popup window; its Me entry selects page index 2 of the three and dismisses
        // the popup.
        screen.activity.findViewById(R.id.btn_menu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_me).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(menu.isShowing());
        // The Me page loads asynchronously, so the wait idles the looper until the fragment
        // exists, has initialised and shows the user name served by the cloud.
        TestEnv.waitFor(() -> screen.page(MeFragment.class) != null && screen.page(MeFragment.class).isInit
                && "小睿".contentEquals(((TextView) screen.page(MeFragment.class).requireView().findViewById(R.id.username_tv)).getText()), 5000);
    }

    @Test
    public void offlineFirstBoxShowsTheOfflineDialogUntilAcknowledged() {
        JsonObject first = TestEnv.cloud().state().getAsJsonArray("boxes").get(0).getAsJsonObject();
        // Marks the first box as status 2 only for the opening; MainScreen does not restore the
        // boxes array, so the finally block puts status 1 back for later tests even if opening
        // throws.
        first.addProperty("status", 2);
        try {
            screen = MainScreen.open();
        } finally {
            first.addProperty("status", 1);
        }
        assertNotNull(screen.activity.boxOfflineDialog);
        // The right-hand button acknowledges the dialog, and the activity then drops its reference
        // to it.
        screen.activity.boxOfflineDialog.findViewById(R.id.right_btn).performClick();
        assertNull(screen.activity.boxOfflineDialog);
    }

    @Test
    public void newerVersionOffersTheUpdateAndDownloadsItAfterStoragePermission() throws Exception {
        screen = MainScreen.open();
        VersionUpGradeDialog update = dialog(VersionUpGradeDialog.class);
        assertEquals("1.0.1：优化房间页显示，修复已知问题。", ((TextView) update.findViewById(R.id.content_tv)).getText().toString());
        // Upgrading first asks for storage permission under request code 111; the download only
        // starts once the result comes back.
        update.findViewById(R.id.upgrade_btn).performClick();
        assertEquals(111, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not answer the request itself, so the test grants the permission and
        // feeds the result back with the same request code.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent download;
        // Other services started while opening sit ahead in the started-service queue, so the loop
        // drains it until the upgrade service's intent appears.
        do {
            download = shadowOf(app).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(VersionUpgradeService.class.getName()));
        assertEquals(TestEnv.cloud().baseUrl() + "download/ral-pad-1.0.1.apk", download.getStringExtra("url"));
        // Robolectric only records started services, so the test runs the upgrade service itself
        // with the recorded intent, flags 0 and start id 1.
        Robolectric.buildService(VersionUpgradeService.class, download).create().startCommand(0, 1);
        File apk = new File(app.getFilesDir(), VersionUpgradeService.APK_NAME);
        // The download runs off the main thread; the wait ends once the file has bytes, and its
        // content must equal what the cloud serves for that URL.
        TestEnv.waitFor(() -> apk.length() > 0, 5000);
        assertEquals("stand-in apk", new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        screen = MainScreen.open();
        // Advances the paused looper's clock three seconds before the first press; the second
        // press follows with no clock advance, so it lands inside the two-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.activity.onBackPressed();
        // The first press only shows the exit hint toast and leaves the activity running.
        assertEquals(screen.activity.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.activity.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // Allows every permission check, so restoring the old manager later still works, but turns
        // System.exit into a SecurityException so the second press's exit is caught here instead
        // of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            screen.activity.onBackPressed();
            fail("no exit");
        } catch (SecurityException exit) {
            // Reaching the catch proves exit was called; the activity must already be finishing by
            // then.
            assertTrue(screen.activity.isFinishing());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void closesWithoutTheRecordingPermission() {
        MainScreen unheard = MainScreen.openWithoutVoice();
        // Opening with RECORD_AUDIO denied makes the activity request it under code 123; the
        // screen is closed here because it is not kept in the field.
        assertEquals(123, shadowOf(unheard.activity).getLastRequestedPermission().requestCode);
        unheard.close();
    }

    @Test
    public void pagesKeepWorkingWhenTheirViewsAreRecreated() {
        screen = MainScreen.open();
        ((ViewPager) screen.activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        TestEnv.waitFor(() -> screen.page(MeFragment.class) != null && screen.page(MeFragment.class).isInit, 5000);
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        // Detaching and reattaching with commitNow destroys and recreates each page's view
        // synchronously, for both the home page and the Me page.
        for (Fragment page : new Fragment[]{screen.home(), screen.page(MeFragment.class)}) {
            fm.beginTransaction().detach(page).commitNow();
            fm.beginTransaction().attach(page).commitNow();
        }
        // Looked up after reattaching, so this is the recreated view.
        TextView name = screen.page(MeFragment.class).requireView().findViewById(R.id.username_tv);
        // Clearing the name and sending the update_userinfo local broadcast checks that the
        // recreated Me page still receives it and refills the name.
        name.setText("");
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(new Intent(screen.activity.getPackageName() + ".update_userinfo"));
        TestEnv.waitFor(() -> "小睿".contentEquals(name.getText()), 5000);
    }
}
