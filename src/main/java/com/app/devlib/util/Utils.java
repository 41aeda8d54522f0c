/*
 * Holds stateless helpers for screen units, view measuring, phone-number checks, the soft
 * keyboard, package version, foreground state, runtime permissions, file sizes and deletion, and
 * date formatting. Each method works only on its arguments and the given Context. The one shared
 * value is the compiled phone pattern.
 */
package com.app.devlib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 常用工具方法
 */
public class Utils {
    /** 大陆手机号：1 开头、第二位 3-9、共 11 位数字 */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 +
        // 0.5, which is 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2sp(Context context, int pxValue) {
        // Divides by the font-scaled density and rounds: 30 px at scaledDensity 3 gives 10.5,
        // which truncates to 10 sp.
        return (int) (pxValue / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * 测量 View 的尺寸（可在布局前调用），which 为 1 时返回高度，否则返回宽度
     */
    public static int getSize(View view, int which) {
        // UNSPECIFIED in both directions lets the view report its preferred size. The call
        // overwrites any measured size the view already had.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return which == 1 ? view.getMeasuredHeight() : view.getMeasuredWidth();
    }

    /**
     * 设置 TextView 的图标，side：0 左，1 上，2 右，3 下
     */
    public static void setDrawable(Context context, int side, TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // setCompoundDrawables draws nothing without bounds, so the intrinsic size is set here. A
        // side outside 0..3 throws ArrayIndexOutOfBoundsException.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Drawable[] drawables = new Drawable[4];
        drawables[side] = drawable;
        // The three other slots stay null, so any drawables already on those sides are removed.
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /** 是否为有效的 11 位手机号 */
    public static boolean isPhoneNumberValid(String phone) {
        // A null phone is invalid. Otherwise, for example, "13912345678" matches, and
        // "12912345678" fails on its second digit.
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard unconditionally for the focused view's window. With no
            // focused view, nothing happens.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so the checked exception is rethrown unchecked
            // rather than declared by callers.
            throw new IllegalStateException(e);
        }
    }

    public static int obtainVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String obtainVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /** 应用是否在前台 */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches only the process named after the package. Another process of the same
                // app never decides the result.
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // Reached when the system returns no process list or none matches the package name.
        return false;
    }

    /**
     * 检查权限，全部已授予返回 true；否则申请未授予的权限（结果回到 onRequestPermissionsResult）并返回 false
     */
    public static boolean checkPermession(Activity activity, String[] permissions, int requestCode) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Collects only the permissions not yet granted, so an already-granted permission is
            // never requested again.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        // The result arrives asynchronously in the activity's onRequestPermissionsResult with this
        // requestCode. The false return only means that a request was started.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        return false;
    }

    /** 文件或文件夹（递归）的大小，字节 */
    public static long getFileSizes(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error or when it cannot list the folder, and such a
            // folder counts as 0 bytes.
            if (children != null) {
                for (File child : children) {
                    size += getFileSizes(child);
                }
            }
            return size;
        }
        // A plain file reports its length. A file that does not exist reports 0.
        return file.length();
    }

    /** 字节数转为文字，如 0B、512B、1.50KB、2.00MB、1.00GB */
    public static String formetFileSize(long size) {
        // Thresholds are powers of 1024. For example, 1023 gives "1023B", 1536 gives "1.50KB", and
        // 3145728 gives "3.00MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Locale.US keeps the decimal point a dot whatever the device language.
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * 删除文件夹下的全部内容，deleteThisPath 为 true 时连同该文件夹一起删除
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        // listFiles is null for a plain file or a missing path, so a plain file is simply deleted
        // when deleteThisPath is true.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are always deleted themselves, recursively, and only the top folder
                // honours deleteThisPath.
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            // The delete result is ignored, and a folder that still holds undeleted entries stays
            // in place.
            file.delete();
        }
    }

    /** 毫秒时间戳转为 pattern 格式的日期文字 */
    public static String changeTimestamp2Date(String millis, String pattern) {
        // A millis string that is not a long throws NumberFormatException. The pattern is applied
        // in the device's default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(millis)));
    }
}
