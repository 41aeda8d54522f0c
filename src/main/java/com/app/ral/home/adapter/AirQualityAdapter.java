/*
 * Shows air-quality readings as rows, each with an icon, value, unit and name. Each row is one
 * third of the list's height, and icon and text sizes are adjusted for a 1024x552 screen. When the
 * switch_serial preference is off, the icon loads from the bean's icon source; when it is on, a
 * bundled icon is picked from the reading's key.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Air Quality List
 */
public class AirQualityAdapter extends BaseViewAdapter {
    private List<AirQualityBean> list;
    /**
     * Kept so each new holder can size its row from the list's height.
     */
    private RecyclerView rv;

    public AirQualityAdapter(Context context, RecyclerView rv) {
        super(context);
        this.rv = rv;
    }

    public void setList(List<AirQualityBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.airquality_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    class AirQualityViewHolder extends BaseViewHolder {
        TextView airquality_tv;
        TextView airquality_unit_tv;
        TextView airquality_title_tv;
        ImageView ap_img;

        public AirQualityViewHolder(Context context, BaseViewAdapter adapter, View item) {
            super(context, adapter, item);
            System.out.println("//////////////////item size is:" + item.getWidth() + ":" + item.getHeight() + " " + item.getId());
            // Row height is read from the list when the holder is created, so the list must
            // already be laid out; a list height of 600 gives rows of 200, and three rows fill it.
            item.getLayoutParams().height = rv.getHeight() / 3;
            ap_img = getView(item, R.id.ap_img);
            // On a 1024x552 screen the icon side is 0.99 of the row height, elsewhere 0.7; a 200
            // px row passes 198 or 140 to getViewWidth, which is used for both sides so the icon
            // stays square.
            if (App.width == 1024 && App.height == 552) {
                ap_img.setLayoutParams(new RelativeLayout.LayoutParams(
                        BaseActivity.getViewWidth((int) (item.getLayoutParams().height * 0.99)),
                        BaseActivity.getViewWidth((int) (item.getLayoutParams().height * 0.99))));
            } else {
                ap_img.setLayoutParams(new RelativeLayout.LayoutParams(
                        BaseActivity.getViewWidth((int) (item.getLayoutParams().height * 0.7)),
                        BaseActivity.getViewWidth((int) (item.getLayoutParams().height * 0.7))));
            }

            airquality_tv = getView(item, R.id.airquality_tv);
            airquality_unit_tv = getView(item, R.id.airquality_unit_tv);
            airquality_title_tv = getView(item, R.id.airquality_title_tv);
            // Only this screen size gets fixed text sizes, converted from pixels with px2sp; other
            // screens keep the sizes from the layout.
            if (App.width == 1024 && App.height == 552) {
                airquality_tv.setTextSize(Utils.px2sp(context, 18));
                airquality_unit_tv.setTextSize(Utils.px2sp(context, 12));
                airquality_title_tv.setTextSize(Utils.px2sp(context, 13));
            }
            if (ap_img.getLayoutParams() == null) {
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(BaseActivity.getViewWidth(30),
                        BaseActivity.getViewWidth(30));
                ap_img.setLayoutParams(rp);
            }
        }

        @Override
        public void refreshUi(int position, BaseBean entity) {
            super.refreshUi(position, entity);
            AirQualityBean bean = (AirQualityBean) entity;
            // The temperature icon is the fallback for any key not listed below, so an unknown
            // reading still shows an image in serial mode.
            int icoId = R.mipmap.ico_aqi_temperature;
            if (!SharedPrefUtils.obtainBooleanData(AirQualityAdapter.this.context, "switch_serial", false)) {
                Glide.with(AirQualityAdapter.this.context).load(bean.icon).into(ap_img);
            } else {
                switch (bean.key) {
                    case "tvocCon":
                    case "tvocLevel":
                        icoId = R.mipmap.ico_aqi_tvoclevel;
                        break;
                    case "humidity":
                        icoId = R.mipmap.ico_aqi_humidity;
                        break;
                    case "PM25":
                        icoId = R.mipmap.ico_aqi_pm25;
                        break;
                    case "co2":
                        icoId = R.mipmap.ico_aqi_co2;
                        break;
                }
                Glide.with(AirQualityAdapter.this.context).load(icoId).into(ap_img);
            }
            // Strips a trailing .0 so whole numbers read cleanly, e.g. 25.0 shows as 25; replace
            // acts on every occurrence of .0 in the text.
            airquality_tv.setText(bean.value.endsWith(".0") ? bean.value.replace(".0", "") : bean.value);
            airquality_unit_tv.setText(bean.unit);
            airquality_title_tv.setText(bean.name);
        }


    }
}
