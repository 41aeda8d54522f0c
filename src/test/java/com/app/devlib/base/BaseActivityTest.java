package com.app.devlib.base;

import static org.junit.Assert.assertEquals;

import com.app.devlib.app.App;

import org.junit.Test;

public class BaseActivityTest {

    @Test
    public void designPixelsScaleFrom1920x1080ToTheScreen() {
        App.width = 1280;
        App.height = 800;
        assertEquals(1280, BaseActivity.getViewWidth(1920));
        assertEquals(414, BaseActivity.getViewWidth(621));
        assertEquals(800, BaseActivity.getViewHeight(1080));
        assertEquals(266, BaseActivity.getViewHeight(360));
    }
}
