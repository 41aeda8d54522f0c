/*
 * Panel for one device, identified by the "deviceNo" argument, that shows its status as key-value
 * lines and a button for each command it offers. initDatas issues both the status request and the
 * command-list request. Each command button sends its code through sendCommand, and a successful
 * send reloads the status. Every callback returns early once the fragment is no longer added, so
 * late responses do not touch detached views. Close broadcasts a close request to the host panel.
 */
package com.app.ral.room;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.DeviceCommandBean;
import com.app.ral.R;

import java.util.Map;

/**
 * 智能家居设备面板（分类 5 的行打开，参数 "deviceNo"）：设备状态与可下发的指令
 */
public class SmartHomeDetailFragment extends BaseCompatFragment {
    private String deviceNo;
    private TextView status_tv;
    private LinearLayout command_list;

    @Override
    public int getContentView() {
        return R.layout.smarthome_detail_layout;
    }

    @Override
    public void initViews() {
        // The argument must be present before the views are built; every request in this fragment
        // uses deviceNo.
        deviceNo = getArguments().getString("deviceNo");
        status_tv = findViewById(R.id.status_tv);
        command_list = findViewById(R.id.command_list);
        ((TextView) findViewById(R.id.device_tv)).setText(getString(R.string.room_device_no, deviceNo));
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        refreshStatus();
        BoxBiz.getDeviceCommands(requireActivity(), deviceNo, (code, msg, list) -> {
            if (!isAdded() || code != 0 || list == null) {
                return;
            }
            // Clears first so a repeated load does not duplicate buttons.
            command_list.removeAllViews();
            for (DeviceCommandBean command : list) {
                // Inflated against the container without attaching, so the row gets the
                // container's layout params and is then added once, explicitly.
                TextView btn = (TextView) getLayoutInflater().inflate(R.layout.command_item, command_list, false);
                btn.setText(command.name);
                // Each lambda captures its own command from the loop.
                btn.setOnClickListener(v -> sendCommand(command));
                command_list.addView(btn);
            }
        });
    }

    private void refreshStatus() {
        BoxBiz.getDeviceStatus(requireActivity(), deviceNo, (code, msg, status) -> {
            if (!isAdded()) {
                return;
            }
            // On failure or a null status, the message replaces the status text.
            if (code != 0 || status == null) {
                status_tv.setText(msg);
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : status.entrySet()) {
                // Example: 25.0 is shown as 25 while 25.5 stays 25.5; values that are not Double
                // print as they are.
                Object v = e.getValue();
                // Gson 把整数读成 Double，显示时去掉 ".0"
                sb.append(e.getKey()).append("：").append(v instanceof Double && (Double) v % 1 == 0 ? (Object) ((Double) v).longValue() : v).append('\n');
            }
            // trim drops the final newline.
            status_tv.setText(sb.toString().trim());
        });
    }

    private void sendCommand(DeviceCommandBean command) {
        BoxBiz.sendDeviceCommand(requireActivity(), deviceNo, command.code, (code, msg, data) -> {
            if (!isAdded()) {
                return;
            }
            // Success shows the sent-command text with the command's name; failure shows the
            // server message.
            Toast.makeText(getContext(), code == 0 ? getString(R.string.room_command_sent, command.name) : msg, Toast.LENGTH_LONG).show();
            if (code == 0) {
                // Reloads the status so the panel reflects the state after the command.
                refreshStatus();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.close_btn) {
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                    new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
        }
    }
}
