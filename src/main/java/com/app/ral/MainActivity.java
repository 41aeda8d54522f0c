/*
 * Hosts the app's main screen: a three-page pager (home, room and me fragments) opened from a
 * popup menu, plus the voice control that turns spoken text into climate commands, canned replies
 * or questions for an AI search dialog. The base activity is expected to call initViews,
 * initListeners and initDatas. initViews loads sounds and asks for the recording permission, which
 * leads to wake-word setup. initDatas fetches the boxes, opens the MQTT link and loads system
 * state, and that state creates the home fragment and the pager adapter. The fragment fields, the
 * dialogs, the sound pool and the handler are shared by the pager, the permission results, the
 * voice listeners and onDestroy.
 */
package com.app.ral;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.login.LoginActivity;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.views.MenuPop;
import com.app.ral.views.SpeechRadarView;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.DeepSeekDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.RecogResult;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.core.util.AuthUtil;
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CBaseActivity {

    private View btn_menu;
    private ViewPager viewpager;
    private MenuPop menuPop;
    /**
     * Stays null until refreshSystemState gets a non-null system state, and is replaced each time
     * it does.
     */
    private HomeFragment homeFragment;
    private MeFragment meFragment;
    /**
     * Created lazily by both the page listener and FragmentAdapter, so both share one instance.
     */
    private RoomFragment roomFragment;
    /**
     * Kept so that a granted storage permission (request code 111) can start the upgrade in this
     * dialog.
     */
    private VersionUpGradeDialog upGradeDialog;

    @Override
    public void initViews() {
        btn_menu = getView(R.id.btn_menu);
        viewpager = getView(R.id.viewpager);
        initSound();
        initPermission();
    }

    @Override
    public void initListeners() {
        // Makes the menu button square, using the same scaled value for width and height.
        btn_menu.getLayoutParams().width = btn_menu.getLayoutParams().height = getViewWidth(160);
        btn_menu.setOnClickListener(v -> {
            // Any open menu is dismissed first, so repeated taps never stack popups.
            if(menuPop != null) {
                menuPop.dismiss();
                menuPop = null;
            }
            menuPop = new MenuPop(this);
            menuPop.setMenuSelectListener(index -> changeMenu(index));
            menuPop.setOnDismissListener(() -> showPopBg(false));
            // Showing the popup dims the window, and its dismiss listener undoes the dimming.
            menuPop.showAsDropDown(v, 200, -getViewHeight(10));
            showPopBg(true);
        });

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll callback and points the inherited fragment field at the
                // page being scrolled. Permission results with unknown request codes are forwarded
                // to that fragment. Position 0 takes homeFragment as it stands, and any position
                // above 1 counts as the me page.
                switch (position) {
                    case 0:
                        fragment = homeFragment;
                        break;
                    case 1:
                        if(roomFragment == null) {
                            roomFragment = new RoomFragment();
                        }
                        fragment = roomFragment;
                        break;
                    default:
                        if(meFragment == null) {
                            meFragment = new MeFragment();
                        }
                        fragment = meFragment;
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Box status changes arrive as local broadcasts, and onDestroy unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    /**
     * Non-null only while the box-offline dialog is showing, so a repeated offline status does not
     * open a second copy.
     */
    ConfirmDialog boxOfflineDialog = null;
    /**
     * Non-null while AI search mode is open. During that time every recognized phrase except the
     * close command is sent as a question.
     */
    private DeepSeekDialog deepSeekDialog = null;
    /**
     * Pages are read from the hosting MainActivity, so the context passed in must be that
     * activity. Otherwise the casts fail.
     */
    static class FragmentAdapter extends FragmentStatePagerAdapter {
        private Context context;
        public FragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Fixed at three pages: home, room and me.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Only valid after refreshSystemState has set homeFragment, which it does just
                    // before it sets this adapter.
                    return ((MainActivity)context).homeFragment;
                case 1:
                    if(((MainActivity)context).roomFragment == null) {
                        ((MainActivity)context).roomFragment = new RoomFragment();
                    }
                    return ((MainActivity)context).roomFragment;
                default:
                    if(((MainActivity)context).meFragment == null) {
                        ((MainActivity)context).meFragment = new MeFragment();
                    }
                    return ((MainActivity)context).meFragment;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its place, so pages are
            // rebuilt through getItem after a data change.
            return POSITION_NONE;
        }
    }

    @Override
    public void initDatas() {
        // The event bus is opened with this device's IP before either start-up branch runs, so it
        // starts in both modes.
        ReallinksEventBus.of().setIp(new LoginActivity().getDeviceIpAddress()).open(getApplicationContext());
        // The "switch_serial" preference defaults to false. In that case the boxes are loaded from
        // the server and an update check runs. Otherwise the local control path is taken, and
        // onDestroy makes the same test before it stops the upgrade service and MQTT.
        if(!SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false)) {
            refreshBoxs();
            checkAppUpdate();
        } else {
            initLocalControlServer();
        }
    }

    private void initLocalControlServer() {
    }

    private void checkAppUpdate() {
        SystemBiz.appVersion(this, (code, msg, appVersionBean) -> {
            // Only a strictly newer server version prompts the user. For example, installed 12
            // with server 13 shows the dialog, while 12 against 12 does nothing.
            if(appVersionBean != null &&
                    appVersionBean.number > Utils.obtainVersionCode(getApplicationContext())) {
                appUpdate(appVersionBean);
            }
        });
    }

    private void appUpdate(AppVersionBean appVersionBean) {
        upGradeDialog = new VersionUpGradeDialog(this).setUpgradeText(appVersionBean.msg)
                .setUpgradeUrl(appVersionBean.downloadUrl);
        // The upgrade dialog can't be dismissed by back or an outside tap, so the user must act on
        // it.
        upGradeDialog.setCancelable(false);
        upGradeDialog.setCanceledOnTouchOutside(false);
        upGradeDialog.show();
    }

    private void refreshBoxs() {
        BoxBiz.getBoxs(this, (code, msg, data) -> {
            // Only the first box's status drives the offline dialog, but the whole list is handed
            // to MQTT.
            if(data != null && !data.isEmpty()) {
                checkBoxStatus(data.get(0).status);
                // If MQTT fails to open with these boxes, a one-button dialog appears, and its
                // right button ends the whole process with System.exit.
                if(!MqttBiz.getInstance().setBoxs(data).open(getApplicationContext())) {
                    runOnUiThread(() -> {
                        new ConfirmDialog(this).setShowBtnNo(2)
                                .setTitle(getString(R.string.check_version))
                                .setContent(getString(R.string.warn_update_version))
                                .setGravity(Gravity.CENTER)
                                .setRight(getString(R.string.i_know))
                                .setClickListener(new ConfirmDialog.OnClickListener() {
                                    @Override
                                    public void onRightClick() {
                                        System.exit(0);
                                    }

                                    @Override
                                    public void onLeftClick() {

                                    }
                                }).show();
                    });
                }
                // System state is requested only after boxes were found, because it uses the
                // selected box number.
                refreshSystemState();
            }
        });
    }

    public void checkBoxStatus(int status) {
        // Only status 2 shows the offline dialog. Other values, including the receiver's default
        // of 0, leave things unchanged.
        if(2 == status) {
            if(boxOfflineDialog == null) {
                boxOfflineDialog = new ConfirmDialog(this);
                boxOfflineDialog.setShowBtnNo(2)
                        .setTitle(getString(R.string.device_offline_title))
                        .setContent(getString(R.string.device_offline_text))
                        .setGravity(Gravity.CENTER)
                        .setRight(getString(R.string.i_know))
                        .setClickListener(new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onRightClick() {
                                // Clearing the field lets a later status 2 open the dialog again.
                                boxOfflineDialog = null;
                            }

                            @Override
                            public void onLeftClick() {

                            }
                        }).show();
            }
        }
    }

    /**
     * Closes the offline dialog through the base class's closeDialog, if one is showing.
     */
    public void closeBoxStatus() {
        if(boxOfflineDialog != null) {
            closeDialog(boxOfflineDialog);
            boxOfflineDialog = null;
        }
    }


    private void refreshSystemState() {
        // The callback may come off the main thread, so the fragment and adapter are built inside
        // runOnUiThread.
        BoxBiz.getSystemState(this, App.selectBoxDeviceNo, (code, msg, data) -> {
            runOnUiThread(() -> {
                if(data != null) {
                    // Each reply builds a new HomeFragment and a new adapter, so the pager
                    // restarts on the home page with fresh data.
                    homeFragment = new HomeFragment(data);
                    fragment = homeFragment;
                    viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), this));
                }
            });
        });
    }

    private void showPopBg(boolean show) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the window to 0.7 alpha while the menu is open and brings it back to 1.
        // FLAG_DIM_BEHIND is added in both cases.
        lp.alpha = show ? 0.7f : 1f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    private void changeMenu(int index) {
        // Menu indexes 0 to 2 map straight to pager pages, and any other index is ignored.
        switch (index) {
            case 0:
                viewpager.setCurrentItem(0);
                break;
            case 1:
                viewpager.setCurrentItem(1);
                break;
            case 2:
                viewpager.setCurrentItem(2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 111 is the storage permission for the update and code 123 is the recording
        // permission for voice. A grant or a denial returns before super is called. An empty
        // result array falls through to super.
        if(requestCode == 111) {
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                if(upGradeDialog != null) {
                    upGradeDialog.startVersionUpGrade();
                }
                return;
            } else if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {//已拒绝需要提示用户
                ToastUtils.showLong(this, "需要前往手机设置 " +
                                "授权App存储相关权限才能正常下载更新版本（如相册）",
                            Gravity.CENTER);
                return;
            }
        } else if(requestCode == 123) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initWakeUp();
                return;
            } else if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {//已拒绝需要提示用户
                ToastUtils.showLong(this, "需要前往手机设置 授权App录音权限才可以正常使用小睿语音控制",
                        Gravity.CENTER);
                return;
            }
        } else {
            // Other codes go to the fragment last set by the page listener or by
            // refreshSystemState.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    long exitTime = 0;
    @Override
    public void onBackPressed() {
        // exitTime starts at 0, so the first press only shows a toast. A second press within 2000
        // ms exits. For example, presses at t and t+1500 close the app, while t+2500 shows the
        // toast again.
        if(System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.double_click_exit));
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            // Besides finishing, the process is ended, which also stops the pool threads and the
            // MQTT link.
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler, myWakeup and myRecognizer exist only once the recording permission was granted.
        if (handler != null) {
            // Pending wake messages are removed first, so handleMsg does not run against released
            // recognizers.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            myWakeup.release();
            myRecognizer.release();
        }
        // The sound pool is static and is released here. initSound builds a new one on the next
        // launch.
        soundpool.release();
        if(upGradeDialog != null) {
            upGradeDialog.dismiss();
            upGradeDialog = null;
        }
        if(deepSeekDialog != null) {
            deepSeekDialog.dismiss();
            deepSeekDialog = null;
        }
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if(!SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false)) {
            stopService(new Intent(this, VersionUpgradeService.class));
            MqttBiz.getInstance().close();
        }
    }


    /**************************
     * 百度语音
     *****************************/
    protected MyWakeup myWakeup;
    /**
     * Static, shared by every instance of this activity. The key-to-sound map below is filled by
     * initSound.
     */
    private static SoundPool soundpool;
    private static final HashMap<Integer, Integer> soundmap = new HashMap<>();
    /**
     * Null until initWakeUp runs after the recording permission is granted.
     */
    protected Handler handler;
    private MyRecognizer myRecognizer;
    /**
     * Holds at most one canned reply. A new reply releases the old player before creating another.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Re-entry returns early while a request is in flight. A failed request, or a reply without
     * an answer, clears the flag and shows the failure in the dialog; the user may ask again.
     * deepSeekDialog must be non-null on entry.
     */
    private void runDeepSeekTask(String question) {
        if (deepSeekRunning) {
            return;
        }
        deepSeekDialog.startAnimation();
        // Sound key 9 marks the start of a search, and key 10 marks the arrival of an answer.
        soundpool.play(soundmap.get(9), 1, 1, 0, 0, 1);
        deepSeekRunning = true;
        deepSeekDialog.updateTitle(question);
        deepSeekDialog.updateContent("深度思考中...");
        // The request is built and sent on the pool thread, so the UI stays responsive while the
        // model thinks.
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            JSONObject requestBody = new JSONObject();
            try {
                JSONArray messages = new JSONArray();
                messages.put(new JSONObject().put("role", "user").put("content", question));
                // The model id is sent as a fixed string. Changing it changes which model answers.
                requestBody.put("model", "deepseek/deepseek-r1:free");
                requestBody.put("messages", messages);
                // The reply body arrives in msg when code is 0, and is parsed as
                // a chat-completion JSON with choices[0].message.content.
                SystemBiz.searchWithDeepSeek(this, requestBody, (code, msg, data) -> {
                    try {
                        if (code != 0) {
                            System.out.println("搜索失败，原因->" + msg);
                            deepSeekRunning = false;
                            showDeepSeekFailure(msg);
                        } else {
                            // The flag is cleared before parsing, so a malformed reply, caught
                            // below, still lets the user ask again.
                            deepSeekRunning = false;
                            JSONObject jsonObject = new JSONObject(msg);
                            JSONArray jsonArray = jsonObject.getJSONArray("choices");
                            JSONObject firstChoice = jsonArray.getJSONObject(0);
                            String content = firstChoice.getJSONObject("message").getString("content");
                            runOnUiThread(() -> {
                                // Dialog updates and sounds must run on the main thread, hence
                                // runOnUiThread.
                                deepSeekDialog.updateContent(content);
                                deepSeekDialog.stopAnimation();
                                soundpool.play(soundmap.get(10), 1, 1, 0, 0, 1);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDeepSeekFailure(String.valueOf(e.getMessage()));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /** Ends the thinking state with the reason; the dialog may have been closed meanwhile. */
    private void showDeepSeekFailure(String reason) {
        runOnUiThread(() -> {
            if (deepSeekDialog != null) {
                deepSeekDialog.updateContent("搜索失败：" + reason);
                deepSeekDialog.stopAnimation();
            }
        });
    }

    /**
     * NOTFOUND plays the error sound, CONTROL shows the radar with the confirm sound, and REPLY
     * shows the radar with a canned answer.
     */
    enum ExecuteType {
        NOTFOUND, CONTROL, REPLY
    }

    class MyMessageStatusRecogListener extends MessageStatusRecogListener {

        public MyMessageStatusRecogListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onAsrFinalResult(String[] results, RecogResult recogResult) {
            super.onAsrFinalResult(results, recogResult);
            System.out.println("onAsrFinalResult results->" + Arrays.toString(results));
            // Each result is handled on its own, and every matching keyword below overrides
            // executeType and soundKey set earlier; the last match wins, e.g. text holding both
            // a REPLY phrase and "打开深度搜索" ends as CONTROL.
            for (String result : results) {
                // Each result starts from a clean state: open null means no mode or power keyword
                // was heard.
                Boolean open = null;
                String mode = null;
                SpeechRadarView view;
                int soundKey = 0;
                ExecuteType executeType = ExecuteType.NOTFOUND;
                // While the search dialog is open, only a phrase with both "深度搜索" and "关闭" closes
                // it and goes on through the checks below. Any other phrase becomes a question,
                // and break skips the remaining results.
                if(deepSeekDialog != null) {
                    if(result.contains("深度搜索") && result.contains("关闭")) {
                        executeType = ExecuteType.CONTROL;
                        deepSeekDialog.dismiss();
                        deepSeekDialog = null;
                    } else {
                        runDeepSeekTask(result);
                        break;
                    }
                }
                if (result.contains("打开制冷")) {
                    executeType = ExecuteType.CONTROL;
                    mode = "refrigeration";
                    open = true;
                }
                if (result.contains("打开制热")) {
                    executeType = ExecuteType.CONTROL;
                    mode = "heating";
                    open = true;
                }
                if (result.contains("打开除湿")) {
                    executeType = ExecuteType.CONTROL;
                    mode = "dehumidity";
                    open = true;
                }
                if (result.contains("打开通风")) {
                    executeType = ExecuteType.CONTROL;
                    mode = "ventilate";
                    open = true;
                }
                // This sets open to false without setting a mode. When a mode keyword is also
                // present, changeMode gets that mode together with false.
                if (result.contains("关闭系统")) {
                    open = false;
                }
                if (result.contains("回家") || result.contains("回来")) {
                    executeType = ExecuteType.CONTROL;
                    homeFragment.changeScene("default");
                }
                if (result.contains("离家") || result.contains("出去")) {
                    executeType = ExecuteType.CONTROL;
                    homeFragment.changeScene("leaveHome");
                }
                if (result.contains("高档") || result.contains("高速")) {
                    executeType = ExecuteType.CONTROL;
                    homeFragment.changeWindSpeed(2);
                }
                if (result.contains("中档") || result.contains("中速")) {
                    executeType = ExecuteType.CONTROL;
                    homeFragment.changeWindSpeed(1);
                }
                if (result.contains("低档") || result.contains("低速")) {
                    executeType = ExecuteType.CONTROL;
                    homeFragment.changeWindSpeed(0);
                }
                // Mode or power changes go to the home page. Only when neither was heard are
                // device switches tried by name on the room page.
                if (mode != null || open != null) {
                    executeType = ExecuteType.CONTROL;
                    homeFragment.changeMode(mode, open);
                } else {
                    // 未匹配到模式时，交给房间页按名称开关设备
                    if (result.contains("打开") && roomFragment.changeSwitch(result, true)) {
                        executeType = ExecuteType.CONTROL;
                    }
                    if (result.contains("关闭") && roomFragment.changeSwitch(result, false)) {
                        executeType = ExecuteType.CONTROL;
                    }
                }
                if (result.contains("温度")) {
                    // Takes the first run of digits as the target. For example, text with "温度"
                    // followed by "26" passes "26", together with the full text, to changeTemp.
                    // Text without digits changes nothing.
                    Matcher matcher = Pattern.compile("\\d+").matcher(result);
                    if (matcher.find()) {
                        roomFragment.changeTemp(result, matcher.group());
                        executeType = ExecuteType.CONTROL;
                    }
                }

                if (result.contains("帕萨特") && result.contains("云南米线")) {
                    executeType = ExecuteType.REPLY;
                    soundKey = 4;
                }
                if (result.contains("冷") && result.contains("今天")) {
                    executeType = ExecuteType.REPLY;
                    soundKey = 5;
                }
                if (result.contains("什么") && result.contains("五") && result.contains("系统")) {
                    executeType = ExecuteType.REPLY;
                    soundKey = 6;
                }
                if (result.contains("强") && result.contains("五") && result.contains("系统")) {
                    executeType = ExecuteType.REPLY;
                    soundKey = 7;
                }
                if (result.contains("觉得") && result.contains("更好")) {
                    executeType = ExecuteType.REPLY;
                    soundKey = 8;
                }
                // toUpperCase lets "ai" match as well as "AI". The dialog is only created when
                // none is open.
                if((result.contains("深度搜索") || result.toUpperCase().contains("AI"))
                        && result.contains("打开") && deepSeekDialog == null) {
                    executeType = ExecuteType.CONTROL;
                    deepSeekDialog = new DeepSeekDialog(MainActivity.this);
                    deepSeekDialog.show();
                }
                // The radar view is looked up per result and captured for the delayed fade below.
                view = findViewById(R.id.speechRadarView);
                if(executeType == ExecuteType.NOTFOUND) {
                    soundpool.play(soundmap.get(3), 1, 1, 0, 0, 1);
                } else if(executeType == ExecuteType.CONTROL) {
                    view.setVisibility(View.VISIBLE);
                    view.startPlay(1);
                    soundpool.play(soundmap.get(2), 1, 1, 0, 0, 1);
                } else {
                    view.setVisibility(View.VISIBLE);
                    view.startPlay(1);
                    // Replies 4, 6 and 7 play raw resources through MediaPlayer. Replies 5 and 8
                    // use the sound pool, which is why only those keys are loaded in initSound.
                    if(soundKey == 4 || soundKey == 6 || soundKey == 7) {
                        int resMpId = R.raw.wenda1;
                        if(soundKey == 6) resMpId = R.raw.wenda3;
                        if(soundKey == 7) resMpId = R.raw.wenda4;
                        // mediaPlayer is released when the next reply, the next wake event
                        // or onDestroy comes.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(MainActivity.this, resMpId);
                        mediaPlayer.start();
                    } else {
                        soundpool.play(soundmap.get(soundKey), 1, 1, 0, 0, 1);
                    }
                }
                // After 2 seconds on the pool thread, the radar is hidden and stopped on the main
                // thread.
                BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                    try {
                        Thread.sleep(2000);
                        runOnUiThread(() -> {
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
                            fadeOut.setDuration(500);
                            fadeOut.start();
                            view.setVisibility(View.INVISIBLE);
                            view.stopPlay();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        @Override
        public void onAsrFinishError(int errorCode, int subErrorCode, String errorMessage, RecogResult recogResult) {
            super.onAsrFinishError(errorCode, subErrorCode, errorMessage, recogResult);
            // A failed recognition hides the radar at once and plays the same error sound as an
            // unmatched phrase.
            SpeechRadarView view = findViewById(R.id.speechRadarView);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            fadeOut.setDuration(500);
            fadeOut.start();
            view.setVisibility(View.INVISIBLE);
            view.stopPlay();
            soundpool.play(soundmap.get(3), 1, 1, 0, 0, 1);
        }
    }

    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // The wake message is handled here: stop any playing reply, show the listening
            // animation unless the search dialog is open, play the prompt sound, then restart
            // recognition.
            case RecogWakeupListener.STATUS_WAKEUP_SUCCESS:
                if(mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if(deepSeekDialog == null) {
                    SpeechRadarView view = findViewById(R.id.speechRadarView);
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 0, 1f);
                    fadeOut.setDuration(500);
                    fadeOut.start();
                    view.setVisibility(View.VISIBLE);
                    view.startPlay(0);
                }
                soundpool.play(soundmap.get(1), 1, 1, 0, 0, 1);
                // These recognizer options are added to the shared auth parameters for each new
                // session.
                Map<String, Object> params = AuthUtil.getParam();
                params.put("accept-audio-volume", false);
                params.put("vad", "dnn");
                params.put("pid", 1537);
                // Any running recognition is cancelled before a new one starts, so only one
                // session listens after each wake.
                myRecognizer.cancel();
                myRecognizer.start(params);
                break;
        }
    }

    private void initWakeUp() {
        // Handler is created on the thread calling initWakeUp, normally the main thread, so
        // handleMsg runs there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMsg(msg);
            }
        };

        // This listener is replaced by the one set through setEventListener below, so the later
        // instance delivers wake events.
        RecogWakeupListener wakeupRecogListener = new RecogWakeupListener(handler);
        myWakeup = new MyWakeup(this, wakeupRecogListener);

        // Final results and errors from the recognizer are handled by the inner listener class
        // above.
        MyMessageStatusRecogListener recogListener = new MyMessageStatusRecogListener(handler);

        myRecognizer = new MyRecognizer(this, recogListener);

        RecogWakeupListener listener = new RecogWakeupListener(handler);
        myWakeup.setEventListener(listener);

        // 基于SDK集成2、3 发送唤醒词参数
        Map<String, Object> params = AuthUtil.getParam();

        // The wake-word model is read from the app's assets folder.
        params.put("kws-file", "assets:///WakeUp.bin"); // 设置唤醒资源
        myWakeup.start(params);
    }

    /**
     * Set while a search request is in flight, so a repeated question is ignored until a reply or
     * a failure clears it.
     */
    private boolean deepSeekRunning = false;
    private void initSound() {
        // The pool plays at most three streams at once, on the music stream.
        soundpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        // Keys 1, 2 and 3 are the wake prompt, the confirmation and the error sound. Keys 4, 6 and
        // 7 are not loaded because those replies use MediaPlayer.
        soundmap.put(1, soundpool.load(this, R.raw.zaide, 1));
        soundmap.put(2, soundpool.load(this, R.raw.haode, 2));
        soundmap.put(3, soundpool.load(this, R.raw.error, 3));
        soundmap.put(5, soundpool.load(this, R.raw.wenda2, 5));
        soundmap.put(8, soundpool.load(this, R.raw.wenda5, 8));
        soundmap.put(9, soundpool.load(this, R.raw.deepseek, 9));
        soundmap.put(10, soundpool.load(this, R.raw.complete, 10));
    }

    private void initPermission() {
        // Request code 123 matches the recording branch in onRequestPermissionsResult, which also
        // starts wake-up when granted.
        if (Utils.checkPermession(this,
                new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET},
                123)) {
            initWakeUp();
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra reads as 0, which does not open the offline dialog. MQTT
            // topics are subscribed again and a RECONNECT event is posted in either case.
            int status = intent.getIntExtra("status", 0);
            checkBoxStatus(status);
            MqttBiz.getInstance().subscribeTopics();
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
    };

    /*************************************************
     * 订阅重连事件 -> 刷新首页及已初始化的房间页数据
     *******************************************************/
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent event) {
        // BACKGROUND mode keeps these refresh calls off the main thread. Any exception, such as
        // one from a fragment that is not ready yet, is caught and logged.
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                System.out.println("mainActivity refreshData");
                homeFragment.refreshData();
                // The room page is refreshed only after it has initialized.
                if (roomFragment.isInit) {
                    roomFragment.refreshData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getContentView() {
        // Layout holding the menu button, the pager and the speech radar view looked up here.
        return R.layout.main_layout;
    }
}
