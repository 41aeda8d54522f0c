/*
 * Produces a blurred copy of a bitmap with separable box blurs on an int pixel array. fastblur
 * copies the bitmap and reads its pixels into an array. It then calls blur four times, and blur
 * writes its result transposed. Each pair of calls therefore blurs rows and then columns and
 * leaves the array in its original orientation.
 */
package com.app.devlib.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 图片模糊（用作头像背景）
 */
public class BlurUtils {

    /**
     * 返回 bitmap 的模糊副本（原图不变，可随后回收）：横竖各做两遍半径为 radius 的均值模糊
     */
    public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth(), h = out.getHeight();
        // A radius below 1 or an empty bitmap gives back the unblurred copy.
        if (radius < 1 || w == 0 || h == 0) {
            return out;
        }
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pix, 0, w, 0, 0, w, h);
        // Each call blurs along rows and transposes, so the second call of a pair blurs the
        // original columns. Two pairs make two full blur passes.
        for (int pass = 0; pass < 2; pass++) {
            blur(pix, tmp, w, h, radius);
            blur(tmp, pix, h, w, radius);
        }
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    /** 按行均值模糊 src（w x h），结果转置写入 dst（h x w） */
    private static void blur(int[] src, int[] dst, int w, int h, int r) {
        // Window size, for example 5 pixels for r = 2; channel sums are divided by it with integer
        // truncation.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, g = 0, b = 0;
            // Primes the window for x = 0 with edge clamping: with r = 2, indices -2 and -1 read
            // pixel 0, so the edge pixel is counted three times.
            for (int i = -r; i <= r; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
                // Slides the window one pixel right: adds the pixel entering at x+r+1 and removes
                // the one leaving at x-r, both clamped to the row ends.
                int pin = src[row + Math.min(x + r + 1, w - 1)];
                int pout = src[row + Math.max(x - r, 0)];
                a += (pin >>> 24) - (pout >>> 24);
                red += ((pin >> 16) & 0xff) - ((pout >> 16) & 0xff);
                g += ((pin >> 8) & 0xff) - ((pout >> 8) & 0xff);
                b += (pin & 0xff) - (pout & 0xff);
            }
        }
    }
}
