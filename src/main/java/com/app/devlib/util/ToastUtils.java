/*
 * Shows Toast messages from a string resource or text, with a short or long duration. The gravity
 * overloads pass through show, which sets the position before displaying.
 */
package com.app.devlib.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public class ToastUtils {

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String text, int gravity) {
        show(context, text, gravity, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String text, int gravity) {
        show(context, text, gravity, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String text, int gravity, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // Zero x and y offsets place the toast exactly at the requested gravity.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
