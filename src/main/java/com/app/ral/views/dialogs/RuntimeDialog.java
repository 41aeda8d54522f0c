/*
 * Dialog for editing a start time, an end time and an enable switch. Values given through chained
 * setters or updateContent are stored in fields and copied into the pickers once they exist. Save
 * formats both pickers as zero-padded HH:mm and passes them, with the switch state, to
 * OnClickListener. Cancel only dismisses the dialog.
 */
package com.app.ral.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.app.ral.R;

import java.util.Locale;

/**
 * 运行时间：起止时间（HH:mm）与启用开关，保存时交给监听者
 */
public class RuntimeDialog extends Dialog {
    /**
     * Defaults used when no setter is called: the whole day.
     */
    private String stime = "00:00", etime = "23:59";
    private boolean enable;
    private OnClickListener clickListener;
    private TimePicker start_picker, end_picker;
    private CompoundButton runtime_switch;

    public interface OnClickListener {
        void onSave(String start, String end, boolean enable);
    }

    public RuntimeDialog(Activity activity) {
        super(activity);
    }

    public RuntimeDialog setStime(String stime) {
        this.stime = stime;
        return this;
    }

    public RuntimeDialog setEtime(String etime) {
        this.etime = etime;
        return this;
    }

    public RuntimeDialog setSwitch(boolean enable) {
        this.enable = enable;
        return this;
    }

    public RuntimeDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runtime_dialog);
        start_picker = findViewById(R.id.start_picker);
        end_picker = findViewById(R.id.end_picker);
        runtime_switch = findViewById(R.id.runtime_switch);
        start_picker.setIs24HourView(true);
        end_picker.setIs24HourView(true);
        // Pushes the stored values into the views now that they exist.
        updateContent(stime, etime, enable);
        findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        findViewById(R.id.save_btn).setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onSave(time(start_picker), time(end_picker), runtime_switch.isChecked());
            }
        });
    }

    /** 刷新显示的时间与开关（MQTT 推送运行时间时调用） */
    public void updateContent(String start, String end, boolean enable) {
        stime = start;
        etime = end;
        this.enable = enable;
        // Before onCreate the values are only stored, and onCreate applies them later.
        if (start_picker == null) {
            return;
        }
        setTime(start_picker, start);
        setTime(end_picker, end);
        runtime_switch.setChecked(enable);
    }

    private static void setTime(TimePicker picker, String hhmm) {
        // Expects "H:mm" or "HH:mm", with spaces around either part trimmed; " 8 : 05" gives 8 and
        // 5. A string with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        String[] hm = hhmm.split(":");
        picker.setCurrentHour(Integer.parseInt(hm[0].trim()));
        picker.setCurrentMinute(Integer.parseInt(hm[1].trim()));
    }

    private static String time(TimePicker picker) {
        // Locale.US keeps the digits ASCII; hour 8 and minute 5 give "08:05".
        return String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
    }
}
