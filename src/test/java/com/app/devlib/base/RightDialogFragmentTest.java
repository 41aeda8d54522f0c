/*
 * Checks that the right-side panel closes when the back button is pressed on its first screen,
 * which is CheckCodeActivity. The panel is shown in a bare Robolectric activity. Each step idles
 * the main looper so that queued fragment transactions finish before the next lookup.
 */
package com.app.devlib.base;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.ral.R;
import com.app.ral.login.CheckCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RightDialogFragmentTest {
    private AppCompatActivity activity;
    private RightDialogFragment panel;

    @Before
    public void showPanel() {
        // as LoginActivity's "forgot password" opens it
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        panel = new RightDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fragment_path", CheckCodeActivity.class.getName());
        panel.setArguments(bundle);
        panel.show(activity.getSupportFragmentManager(), "RightDialogFragment");
        // Without this idle, the show transaction is still queued and the child screen does not
        // exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return panel.getChildFragmentManager().findFragmentById(R.id.right_dialog_content);
    }

    private void click(int id) {
        screen().requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOnTheFirstScreenClosesThePanel() {
        click(R.id.back_btn);
        // Back on the first screen removes the whole panel from its activity, not just that
        // screen.
        assertFalse(panel.isAdded());
    }
}
