/*
 * Hosts MeFragment in a bare AppCompatActivity under Robolectric and walks its entries into the
 * side panel they open. Validation is checked through toasts and results through the cloud's JSON
 * state. panel() finds the open DialogFragment among the page's children, and screen() finds what
 * that panel's right_dialog_content container holds. open() uses them to check that an entry tap
 * shows the expected screen. Tests that change the cloud's first user restore its nickname or
 * password in a finally block under the cloud's lock, because the static cloud is shared across
 * tests.
 */
package com.app.ral.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.cloud.StandInCloud;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.TestEnv;
import com.app.ral.login.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

/** The me page and its side panels as the app joins them: MeFragment → RightDialogFragment → the screens. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    /**
     * Upper bound in milliseconds for each TestEnv.waitFor.
     */
    private static final long WAIT = 10000;
    /**
     * Static, so every test reads and restores the same cloud object's state.
     */
    private static StandInCloud cloud;
    private AppCompatActivity activity;
    private MeFragment me;

    @BeforeClass
    public static void startCloud() {
        cloud = TestEnv.cloud();
    }

    @Before
    public void showMe() {
        // A plain AppCompatActivity is the host, so only MeFragment's own wiring runs. Setup waits
        // until the profile answer has filled the phone label.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        me = new MeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        TestEnv.waitFor(() -> "13800138000".equals(text(me.requireView(), R.id.phone_tv)), WAIT);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idles the main looper after the click, so fragment transactions and toasts posted by the
        // click are done before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment panel() {
        for (Fragment f : me.getChildFragmentManager().getFragments()) {
            // isAdded skips a dismissed panel still listed in the manager, so null means no panel
            // is open.
            if (f instanceof DialogFragment && f.isAdded()) return (DialogFragment) f;
        }
        return null;
    }

    private Fragment screen() {
        // Null when no panel is open. Otherwise it is the current content of the panel's
        // container, which changes as the panel moves between screens.
        return panel() == null ? null : panel().getChildFragmentManager().findFragmentById(R.id.right_dialog_content);
    }

    private View open(int entry, Class<?> screen) {
        click(me.requireView(), entry);
        // Fails at once if the tap did not put a screen of the given class into the panel.
        assertTrue(screen.isInstance(screen()));
        return screen().requireView();
    }

    private void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private JsonObject user() {
        // The first user record in the cloud's JSON. Callers hold the cloud lock while they read
        // or change it.
        return cloud.state().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Test
    public void profileShownAndNicknameEdited() {
        assertEquals("小睿", text(me.requireView(), R.id.username_tv));
        View edit = open(R.id.editinfo_btn, EditInfoActivity.class);
        TestEnv.waitFor(() -> "小睿".equals(text(edit, R.id.nickname_edittext)), WAIT);
        // A nickname of a single space must be refused with the empty-nickname toast.
        type(edit, R.id.nickname_edittext, " ");
        click(edit, R.id.save_btn);
        assertEquals(activity.getString(R.string.me_nickname_empty), ShadowToast.getTextOfLatestToast());
        try {
            type(edit, R.id.nickname_edittext, "阿睿");
            click(edit, R.id.save_btn);
            // A saved nickname must reach the page's name label, and the panel must close.
            TestEnv.waitFor(() -> "阿睿".equals(text(me.requireView(), R.id.username_tv)), WAIT);
            assertEquals(null, panel());
        } finally {
            synchronized (cloud) {
                // Restores the original nickname so later tests see the profile that showMe waits
                // for.
                user().addProperty("userNickname", "小睿");
            }
        }
    }

    @Test
    public void feedbackSentWithTheAccountUuid() {
        View feedback = open(R.id.feedback_tv, FeedBackActivity.class);
        // An empty commit is refused by toast.
        click(feedback, R.id.commit_btn);
        assertEquals(activity.getString(R.string.me_feedback_empty), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.content_edittext, "风速能再细一点吗");
        click(feedback, R.id.commit_btn);
        // Once text is sent the panel closes. The cloud's newest feedback must then carry the text
        // and the account's uuid.
        TestEnv.waitFor(() -> panel() == null, WAIT);
        synchronized (cloud) {
            // The last element of the feedbacks array is the newest, read under the cloud's lock.
            JsonElement last = cloud.state().getAsJsonArray("feedbacks").get(cloud.state().getAsJsonArray("feedbacks").size() - 1);
            assertEquals("风速能再细一点吗", last.getAsJsonObject().get("content").getAsString());
            assertEquals("u-10001", last.getAsJsonObject().get("uuid").getAsString());
        }
    }

    private void loadAppConfig() {
        // Fetches the app configuration into the static AppData.appConf and waits for it. The
        // about and help tests call it before opening their web screens.
        SystemBiz.getAppConfig(activity, (code, msg, data) -> AppData.appConf = data.appConf);
        TestEnv.waitFor(() -> AppData.appConf != null, WAIT);
    }

    @Test
    public void aboutUsShowsTheConfiguredPage() {
        loadAppConfig();
        View web = open(R.id.aboutus_tv, WebContentActivity.class);
        // The WebView's last loaded URL must end with the about page's path, and back must close
        // the whole panel.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("pages/about.html"));
        click(web, R.id.back_btn);
        assertEquals(null, panel());
    }

    @Test
    public void helpOpensAndBackReturnsToSettings() {
        loadAppConfig();
        View setting = open(R.id.setting_tv, SettingActivity.class);
        // Help replaces the settings screen inside the same panel, and back returns to settings
        // instead of closing the panel.
        click(setting, R.id.help_tv);
        assertTrue(screen() instanceof WebContentActivity);
        assertTrue(shadowOf((WebView) screen().requireView().findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("pages/help.html"));
        click(screen().requireView(), R.id.back_btn);
        assertTrue(screen() instanceof SettingActivity);
    }

    @Test
    public void cacheSizeShownAfterClearing() throws Exception {
        // SettingActivity reads the cache folder by its device path, not getCacheDir()
        File cache = new File("/data/data/" + activity.getPackageName() + "/cache/"), top = cache;
        while (!top.getParentFile().exists()) top = top.getParentFile();
        // The loop leaves top at the highest folder on the cache path whose parent exists.
        // Example: if /data exists but /data/data does not, top is /data/data and made is true, so
        // this test creates that chain and deletes it afterwards.
        boolean made = !top.exists();
        assertTrue(cache.isDirectory() || cache.mkdirs());
        try {
            // A 4096-byte file makes the folder size non-zero. The label must equal Utils'
            // formatted size of the folder.
            Files.write(new File(cache, "stale.tmp").toPath(), new byte[4096]);
            View setting = open(R.id.setting_tv, SettingActivity.class);
            assertEquals(Utils.formetFileSize(Utils.getFileSizes(cache)), text(setting, R.id.cache_tv));
            // Clearing must delete the file and set the label to the formatted size for 0.
            click(setting, R.id.clearcache_layout);
            assertFalse(new File(cache, "stale.tmp").exists());
            assertEquals(Utils.formetFileSize(0), text(setting, R.id.cache_tv));
        } finally {
            // Removes the folders only when this test created them.
            if (made) Utils.deleteFolderFile(top.getPath(), true);
        }
    }

    @Test
    public void passwordChangeChecksFieldsLengthAndOldPassword() {
        View setting = open(R.id.setting_tv, SettingActivity.class);
        click(setting, R.id.modifypwd_tv);
        View pwd = screen().requireView();
        assertTrue(screen() instanceof ModifyPwdActivity);
        // Checks run in order. First an empty form gives the empty toast, then a three-character
        // new password gives the invalid-password toast, then a wrong old password brings the
        // server's message.
        click(pwd, R.id.commit_btn);
        assertEquals(activity.getString(R.string.me_pwd_empty), ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.oldpwd_edittext, "000000");
        type(pwd, R.id.newpwd_edittext, "abc");
        click(pwd, R.id.commit_btn);
        assertEquals(activity.getString(R.string.unvalid_pwd), ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.newpwd_edittext, "654321");
        click(pwd, R.id.commit_btn);
        TestEnv.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        try {
            // The right old password returns the panel to settings, and the cloud must then hold
            // the new password.
            type(pwd, R.id.oldpwd_edittext, "123456");
            click(pwd, R.id.commit_btn);
            TestEnv.waitFor(() -> screen() instanceof SettingActivity, WAIT);
            synchronized (cloud) {
                assertEquals("654321", user().get("password").getAsString());
            }
        } finally {
            synchronized (cloud) {
                // Puts the original password back so later logins and tests still match.
                user().addProperty("password", "123456");
            }
        }
    }

    @Test
    public void logoutAfterConfirmOpensLogin() {
        View setting = open(R.id.setting_tv, SettingActivity.class);
        click(setting, R.id.logout_tv);
        // The logout tap only raises a confirm dialog, so no activity may start before its right
        // button.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Confirming starts LoginActivity and finishes the host activity.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineProfileShowsThePlaceholder() {
        // With switch_serial stored as true, a new MeFragment must show the placeholder name and
        // an avatar whose bitmap is not recycled.
        SharedPrefUtils.saveBooleanData(activity, "switch_serial", true);
        MeFragment offline = new MeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, offline).commitNow();
        assertEquals("家庭", text(offline.requireView(), R.id.username_tv));
        ImageView avatar = offline.requireView().findViewById(R.id.avatar_imgview);
        assertFalse(((BitmapDrawable) avatar.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aProfileAnswerAfterLeavingIsDropped() {
        // The update_userinfo broadcast, under the package-name prefix, makes the page ask for the
        // profile again.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(activity.getPackageName() + ".update_userinfo"));
        shadowOf(Looper.getMainLooper()).idle();
        // the answer is on its way when the screen goes
        LockSupport.parkNanos(500_000_000L);
        // The fragment is removed while that answer is pending. The idle afterwards delivers the
        // answer, and the test passes only if delivering it to a removed fragment throws nothing.
        activity.getSupportFragmentManager().beginTransaction().remove(me).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(me.isAdded());
    }
}
