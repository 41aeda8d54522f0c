/*
 * Shows the profile header of a user screen and opens side panels for editing info, feedback,
 * about-us and settings. onViewCreated binds the views, routes their clicks to onClick, registers
 * a local receiver for the package's update_userinfo action and runs refreshData once;
 * onDestroyView undoes the registration and closes any open panel. refreshData either fills a
 * placeholder profile when the switch_serial preference is set, or fetches the user on a pool
 * thread and posts the result to the UI thread, keeping it in accountBean for the feedback entry.
 * Each panel-opening branch of onClick closes the held RightDialogFragment before showing a new
 * one, so at most one is referenced at a time.
 */
package com.app.ral.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.models.AccountBean;
import com.app.devlib.util.AppData;
import com.app.devlib.util.BlurUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

public class MeFragment extends BaseFragment {
    ImageView bg_avatar_imgview;
    ImageView avatar_imgview;
    private TextView username_tv;
    private TextView phone_tv;
    private RightDialogFragment rightDialogFragment;
    private AccountBean accountBean=null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action name is the package name plus ".update_userinfo", so only a broadcast built
        // with the same prefix makes the header reload; this registration is paired with the
        // unregistration in onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiverOfMe,
                new IntentFilter(requireActivity().getPackageName()+".update_userinfo"));
        bg_avatar_imgview=getView(R.id.bg_avatar_imgview);
        avatar_imgview=getView(R.id.avatar_imgview);
        View editinfo_btn=getView(R.id.editinfo_btn);
        username_tv=getView(R.id.username_tv);
        phone_tv=getView(R.id.phone_tv);
        // The fragment itself is the listener for all four entries, so every tap goes through
        // onClick below.
        editinfo_btn.setOnClickListener(this);
        getView(R.id.feedback_tv).setOnClickListener(this);
        getView(R.id.aboutus_tv).setOnClickListener(this);
        getView(R.id.setting_tv).setOnClickListener(this);
        // First fill of the header; later fills come only from the update broadcast.
        refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches registering in onViewCreated, so each recreated view holds
        // exactly one registration of receiverOfMe.
        LocalBroadcastManager.getInstance(requireActivity()).
                unregisterReceiver(receiverOfMe);
        // dismissAllowingStateLoss lets the panel close even after the host's state has been
        // saved, where a plain dismiss would throw.
        if(rightDialogFragment!=null){
            rightDialogFragment.dismissAllowingStateLoss();
            rightDialogFragment=null;
        }
    }

    /**
     * Reloads the header on each update broadcast; it is registered only between onViewCreated and
     * onDestroyView.
     */
    BroadcastReceiver receiverOfMe = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                refreshData();
        }
    };

    private void refreshData() {
        // Offline (serial) mode: show a placeholder profile instead of fetching user info
        if(SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)){
            // One decoded bitmap feeds both the avatar and its blurred backdrop, with the same
            // radius 32 the online path uses.
            Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.mipmap.img_default_avatar,null);
            avatar_imgview.setImageBitmap(bitmap);
            bg_avatar_imgview.setImageBitmap(BlurUtils.fastblur(getActivity(),bitmap,32));
            username_tv.setText("家庭");
            phone_tv.setText("隐藏");
            return;
        }
        // The fetch starts from a pool thread, and the view updates are posted with runOnUiThread,
        // so they run on the main thread whichever thread delivers the callback.
        BlockedThreadPool.getBlockedThreadPool().submit(()->{
            AccountBiz.getUserInfo(requireActivity(),(status, text, data)->{
                // A null result leaves the header and accountBean unchanged, so the feedback entry
                // stays unavailable until a fetch succeeds. A screen already left takes nothing.
                if(data==null || !isAdded()){
                    return;
                }
                // accountBean is written from the callback and read by onClick on the main thread;
                // the feedback entry stays inert until this line has run.
                accountBean=data;
                requireActivity().runOnUiThread(()->{
                    Glide.with(requireActivity())
                            .asBitmap()
                            .load((!TextUtils.isEmpty(data.avatar) &&
                                    (data.avatar.startsWith("http://") || data.avatar.startsWith("https://")))?data.avatar:R.mipmap.img_default_avatar)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The decoded bitmap goes to the avatar as is and to the
                                    // backdrop as a blurred copy.
                                    avatar_imgview.setImageBitmap(resource);
                                    bg_avatar_imgview.setImageBitmap(BlurUtils.fastblur(getActivity(),resource,32));
                                }
                            });
                    // The text fields are set at once, while the image arrives later through the
                    // Glide target.
                    username_tv.setText(data.userNickname);
                    phone_tv.setText(data.userName);
                });
            });
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each branch that opens a panel first dismisses the one still held, then passes
        // fragment_path so RightDialogFragment knows which class to host.
        switch (v.getId()){
            case R.id.editinfo_btn:
                if(rightDialogFragment!=null){
                    rightDialogFragment.dismissAllowingStateLoss();
                    rightDialogFragment=null;
                }
                // Editing info opens in both modes, with no switch_serial check.
                rightDialogFragment=new RightDialogFragment();
                Bundle bundle=new Bundle();
                bundle.putString("fragment_path","com.app.ral.me.EditInfoActivity");
                rightDialogFragment.setArguments(bundle);
                rightDialogFragment.show(getChildFragmentManager(),"EditInfoActivity");
                break;
            case R.id.feedback_tv:
                // In switch_serial mode feedback cannot open and a long toast is shown instead.
                if(SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)){
                    Toast.makeText(getContext(),"该功能需联网模式",Toast.LENGTH_LONG).show();
                    break;
                }
                // With no fetched account there is no uuid to pass, so the tap does nothing.
                if(accountBean==null){
                    break;
                }
                if(rightDialogFragment!=null){
                    rightDialogFragment.dismissAllowingStateLoss();
                    rightDialogFragment=null;
                }
                rightDialogFragment=new RightDialogFragment();
                Bundle fb=new Bundle();
                fb.putString("fragment_path","com.app.ral.me.FeedBackActivity");
                // The feedback panel receives the account's uuid from the last successful fetch.
                fb.putString("uuid",accountBean.uuid);
                rightDialogFragment.setArguments(fb);
                rightDialogFragment.show(getChildFragmentManager(),"FeedBackActivity");
                break;
            case R.id.aboutus_tv:
                // About-us has the same switch_serial guard as feedback, but needs no account.
                if(SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)){
                    Toast.makeText(getContext(),"该功能需联网模式",Toast.LENGTH_LONG).show();
                    break;
                }
                if(rightDialogFragment!=null){
                    rightDialogFragment.dismissAllowingStateLoss();
                    rightDialogFragment=null;
                }
                rightDialogFragment=new RightDialogFragment();
                Bundle aboutus=new Bundle();
                aboutus.putString("fragment_path",
                        "com.app.devlib.common.WebContentActivity");
                // The page address comes from the app config held in AppData.
                aboutus.putString("url", AppData.appConf.aboutUsUrl);
                rightDialogFragment.setArguments(aboutus);
                rightDialogFragment.show(getChildFragmentManager(),"WebContentActivity");
                break;
            case R.id.setting_tv:
                if(rightDialogFragment!=null){
                    rightDialogFragment.dismissAllowingStateLoss();
                    rightDialogFragment=null;
                }
                // Settings opens in both modes; its own entries check switch_serial themselves.
                rightDialogFragment=new RightDialogFragment();
                Bundle setting=new Bundle();
                setting.putString("fragment_path","com.app.ral.me.SettingActivity");
                rightDialogFragment.setArguments(setting);
                rightDialogFragment.show(getChildFragmentManager(),"SettingActivity");
                break;
        }
    }

    @Override
    public int getContentView() {
        // The layout must contain every id looked up in onViewCreated.
        return R.layout.me_layout;
    }
}
