package com.app.devlib.util.retrofit;

public class TokenUtils {
    /**
     * @param expire token 到期时间（毫秒时间戳）
     * @return 距到期还剩的小时数，已过期时为负
     */
    public static int checkIsExpire(long expire) {
        // Integer division truncates toward zero. 90 minutes left gives 1, and 30 minutes past
        // expiry gives 0. It turns negative only an hour after expiry.
        return (int) ((expire - System.currentTimeMillis()) / 3600000L);
    }
}
