/*
 * Runs LoginActivity under Robolectric against the cloud from TestEnv. Local checks on the phone
 * and password fields answer with a toast. A wrong password shows the server's own message, and a
 * good login saves the chosen options and token and starts MainActivity. The forgot-password link
 * opens a side dialog that holds a code-check screen and then a reset screen. Each test resets the
 * cloud and sets up the edge before building a fresh activity, so cloud state from earlier tests
 * does not carry over.
 */
package com.app.ral.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.TestEnv;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The login screen against the stand-in cloud, and the forgot-password side panels it opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Application context used for string lookups and for reading SharedPreferences the activity
     * writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private LoginActivity activity;

    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    @Before
    public void open() throws Exception {
        TestEnv.cloud().reset();
        TestEnv.edge(app);
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields, clicks login and idles the main looper. Local validation toasts are shown
     * by the time it returns, but server answers still need TestEnv.waitFor.
     */
    private void login(String phone, String password) {
        ((EditText) activity.findViewById(R.id.phone_edittext)).setText(phone);
        ((EditText) activity.findViewById(R.id.pwd_edittext)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean toasted(String text) {
        // Compares with the latest toast only. When no toast has been shown, equals(null) gives
        // false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPhoneIsRefused() {
        login("", "123456");
        assertTrue(toasted(app.getString(R.string.login_phone_hint)));
    }

    @Test
    public void passwordOutsideSixToTwelveIsRefused() {
        // Thirteen characters, one more than the upper bound named in the test.
        login("13800138000", "1234567890123");
        assertTrue(toasted(app.getString(R.string.unvalid_pwd)));
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        login("13800138000", "654321");
        // The message comes from the server's answer and is polled for up to 10 s. No activity may
        // start.
        TestEnv.waitFor(() -> toasted("用户名或密码错误"), 10000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginRemembersChoicesAndOpensMain() {
        // These two taps turn on remember-password and auto-login, which the successful login must
        // then store as true.
        activity.findViewById(R.id.save_pwd_tv).performClick();
        activity.findViewById(R.id.auto_login_tv).performClick();
        login("13800138000", "123456");
        Intent[] started = new Intent[1];
        // The started intent is captured inside the wait, because getNextStartedActivity removes
        // it from the shadow's queue.
        TestEnv.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(SharedPrefUtils.obtainBooleanData(app, "save_pass", false));
        assertTrue(SharedPrefUtils.obtainBooleanData(app, "auto_login", false));
        assertEquals("123456", SharedPrefUtils.obtainData(app, "password", null));
        // ApiRequest.username must hold the phone that logged in, and the stored token must be
        // non-empty.
        assertEquals("13800138000", ApiRequest.username);
        assertTrue(SharedPrefUtils.obtainData(app, "token", "").length() > 0);
    }

    private <T extends Fragment> T panel(Class<T> type) {
        // The side dialog is found by its RightDialogFragment tag. Inside it, the first child of
        // the wanted class that already has a view is returned, or null so waitFor keeps polling.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("RightDialogFragment");
        if (dialog == null) return null;
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    @Test
    public void forgotPasswordPanelsCheckPhoneAndCodeAndCountDown() {
        activity.findViewById(R.id.forgetpwd_tv).performClick();
        TestEnv.waitFor(() -> panel(CheckCodeActivity.class) != null, 5000);
        View check = panel(CheckCodeActivity.class).getView();
        ((EditText) check.findViewById(R.id.phone_edittext)).setText("1380013");
        check.findViewById(R.id.next_btn).performClick();
        assertTrue(toasted(app.getString(R.string.unvalid_phone)));
        ((EditText) check.findViewById(R.id.phone_edittext)).setText("13800138000");
        check.findViewById(R.id.next_btn).performClick();
        assertTrue(toasted(app.getString(R.string.check_code_hint)));

        TextView codeButton = check.findViewById(R.id.checkcode_tv);
        // Requesting a code disables the button and shows the countdown text for 60. Idling the
        // looper 61 s runs the countdown out and brings back the enabled button and its first
        // label.
        codeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(app.getString(R.string.reget_checkcode), 60), codeButton.getText().toString());
        assertFalse(codeButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(codeButton.isEnabled());
        assertEquals(app.getString(R.string.get_checkcode), codeButton.getText().toString());

        ((EditText) check.findViewById(R.id.checkcode_edittext)).setText("4321");
        // With a code typed in, next replaces the check screen with the reset screen in the same
        // side dialog.
        check.findViewById(R.id.next_btn).performClick();
        TestEnv.waitFor(() -> panel(ForgetPwdActivity.class) != null, 5000);
        View reset = panel(ForgetPwdActivity.class).getView();
        // Submitting the reset screen empty fails on the phone check first.
        reset.findViewById(R.id.commit_btn).performClick();
        assertTrue(toasted(app.getString(R.string.unvalid_phone)));
        ((EditText) reset.findViewById(R.id.phone_edittext)).setText("13800138000");
        ((EditText) reset.findViewById(R.id.checkcode_edittext)).setText("4321");
        reset.findViewById(R.id.commit_btn).performClick();
        // With phone and code filled, the commit ends with the side dialog removed from the
        // activity.
        TestEnv.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("RightDialogFragment") == null, 5000);
    }
}
