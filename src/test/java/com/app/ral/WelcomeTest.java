/*
 * Starts Welcome against the test cloud and checks which activity it opens next and what it leaves
 * in AppData and shared preferences: with no saved login, a good one, one given a short-lived
 * token, a refused one and a failing config request. Before each test the cloud is reset and the
 * cached app config cleared, so one test's result cannot satisfy the next.
 */
package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.login.LoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Welcome loads the app config, then opens the login screen or, on auto-login, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    @Before
    public void reset() throws Exception {
        TestEnv.cloud().reset();
        AppData.appConf = null;
    }

    /** Starts Welcome and returns the screen it opens. */
    private String next() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent[] started = new Intent[1];
        // Waits up to ten seconds for Welcome to start its next activity; Welcome must also have
        // finished itself.
        TestEnv.waitFor(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null, 10000);
        assertTrue(welcome.isFinishing());
        return started[0].getComponent().getClassName();
    }

    private void savedCredentials(String password) {
        // Stores the flag and credentials that Welcome reads for auto-login.
        SharedPrefUtils.saveBooleanData(app, "auto_login", true);
        SharedPrefUtils.saveData(app, "username", "13800138000");
        SharedPrefUtils.saveData(app, "password", password);
    }

    @Test
    public void loadsConfigThenOpensLogin() {
        assertEquals(LoginActivity.class.getName(), next());
        // The help URL comes from the loaded config and sits under the cloud's base URL.
        assertEquals(TestEnv.cloud().baseUrl() + "pages/help.html", AppData.appConf.helpUrl);
    }

    @Test
    public void autoLoginOpensMainAndKeepsToken() {
        savedCredentials("123456");
        assertEquals(MainActivity.class.getName(), next());
        assertNotNull(SharedPrefUtils.obtainData(app, "token", null));
        // The saved expire time must lie more than 71 hours from now.
        assertTrue(SharedPrefUtils.obtainLongData(app, "expire", 0) > System.currentTimeMillis() + 71 * 3600_000L);
    }

    @Test
    public void autoLoginWithTokenExpiringWithinAnHourOpensLogin() {
        // Locks on the cloud as MainScreen does when changing its state; tokenHours 0 yields a
        // token expiring within the hour, so Welcome falls back to login.
        synchronized (TestEnv.cloud()) {
            TestEnv.cloud().state().addProperty("tokenHours", 0);
        }
        savedCredentials("123456");
        assertEquals(LoginActivity.class.getName(), next());
    }

    @Test
    public void autoLoginRefusedOpensLogin() {
        savedCredentials("wrong-pwd");
        assertEquals(LoginActivity.class.getName(), next());
        // A refused login stores no token.
        assertNull(SharedPrefUtils.obtainData(app, "token", null));
    }

    @Test
    public void configFailureStillLeadsOn() {
        // With the config request failing, auto-login still reaches the main screen and appConf
        // stays null.
        TestEnv.cloud().failing.add("system/launch/appConfig");
        savedCredentials("123456");
        assertEquals(MainActivity.class.getName(), next());
        assertNull(AppData.appConf);
    }
}
