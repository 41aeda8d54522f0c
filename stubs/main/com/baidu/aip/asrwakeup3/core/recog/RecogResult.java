// Stand-in for the Baidu speech SDK wrapper (com.baidu.aip.asrwakeup3.core, not served): a recognition result.
package com.baidu.aip.asrwakeup3.core.recog;

public class RecogResult {
}
