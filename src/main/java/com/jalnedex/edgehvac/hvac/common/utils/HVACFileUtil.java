package com.jalnedex.edgehvac.hvac.common.utils;

import cn.hutool.core.io.FileUtil;

public class HVACFileUtil {

    /**
     * Creates the file and its missing parent folders; an existing file is left as it is.
     */
    public static void createFile(String path) {
        // The File that touch returns is dropped; callers receive nothing.
        FileUtil.touch(path);
    }
}
