// Stand-in for the Baidu speech SDK wrapper (com.baidu.aip.asrwakeup3.core, not served): the SDK's auth parameters.
package com.baidu.aip.asrwakeup3.core.util;

import java.util.HashMap;
import java.util.Map;

public class AuthUtil {
    public static Map<String, Object> getParam() {
        return new HashMap<>();
    }
}
