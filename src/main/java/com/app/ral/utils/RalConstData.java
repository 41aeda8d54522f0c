/*
 * Holds constant lookup tables for operating modes and wind speeds. The lists in each group are
 * parallel, so the same index gives a mode's title, key and icon, or a speed's value and label.
 */
package com.app.ral.utils;

import com.app.ral.R;

import java.util.Arrays;
import java.util.List;

/**
 * 模式、风速常量（同一下标对应同一项）
 */
public class RalConstData {
    /**
     * Four entries matched by index with MODE_KEYS and MODE_ICONS; for example, index 1 pairs with
     * "heating" and icon_mode_heating.
     */
    public static final List<String> MODE_TITLES = Arrays.asList("制冷", "制热", "除湿", "通风");
    public static final List<String> MODE_KEYS = Arrays.asList("refrigeration", "heating", "dehumidity", "ventilate");
    public static final int[] MODE_ICONS = {R.drawable.icon_mode_refrigeration, R.drawable.icon_mode_heating,
            R.drawable.icon_mode_dehumidity, R.drawable.icon_mode_ventilate};

    /**
     * Three entries matched by index with WIND_SPEED_TEXT.
     */
    public static final List<String> WIND_SPEED_VALUE = Arrays.asList("lowWind", "mediWind", "highWind");
    public static final List<String> WIND_SPEED_TEXT = Arrays.asList("低风", "中风", "高风");
}
