package com.app.devlib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.ral.R;
import com.app.ral.login.CheckCodeActivity;
import com.app.ral.login.ForgetPwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return panel.getChildFragmentManager().findFragmentById(R.id.right_dialog_content);
    }

    private void type(int id, String text) {
        ((EditText) screen().requireView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen().requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screensGoForwardBackAndClose() {
        assertTrue(screen() instanceof CheckCodeActivity);
        type(R.id.phone_edittext, "1380013800");
        type(R.id.checkcode_edittext, "1234");
        click(R.id.next_btn);
        assertEquals(activity.getString(R.string.unvalid_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof CheckCodeActivity);

        type(R.id.phone_edittext, "13800138000");
        click(R.id.next_btn);
        assertTrue(screen() instanceof ForgetPwdActivity);

        click(R.id.back_btn);
        assertTrue(screen() instanceof CheckCodeActivity);
        assertEquals(0, panel.getChildFragmentManager().getBackStackEntryCount());

        type(R.id.phone_edittext, "13800138000");
        type(R.id.checkcode_edittext, "1234");
        click(R.id.next_btn);
        click(R.id.close_btn);
        assertFalse(panel.isAdded());
    }

    @Test
    public void backOnTheFirstScreenClosesThePanel() {
        click(R.id.back_btn);
        assertFalse(panel.isAdded());
    }
}
