/*
 * Checks that an exception escaping a thread is written to ralpad_crash.txt in external storage.
 * The file must contain the exception's class and message and the asterisk marker line the second
 * assertion names.
 */
package com.app.devlib.util;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsWrittenToCrashFile() throws Exception {
        // App (the manifest's application) has installed CrashHandler at start
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash-handler-test");
        });
        thread.start();
        // The uncaught handler runs on the dying thread, so join waits until the file is written
        // before it is read.
        thread.join();
        File file = new File(Environment.getExternalStorageDirectory(), "ralpad_crash.txt");
        String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(log, log.contains("IllegalStateException: crash-handler-test"));
        assertTrue(log, log.contains("**************************20"));
    }
}
