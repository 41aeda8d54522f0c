package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.app.cloud.StandInCloud;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared test support: the stand-in cloud, waiting on the paused main looper, the edge's files. */
public final class TestEnv {
    private static StandInCloud cloud;

    /**
     * Starts the stand-in cloud once per class loader and sets ral.server.url, ral.mqtt.broker and ral.chat.url.
     * Call it first (in @BeforeClass), before any app class reads those settings.
     */
    public static synchronized StandInCloud cloud() {
        // A failed start leaves cloud null, so the next call tries again.
        if (cloud == null) {
            try {
                cloud = new StandInCloud(StandInCloud.DEFAULT_DATA).start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in cloud did not start", e);
            }
        }
        return cloud;
    }

    /** Idles the main looper until the condition holds; fails after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        // The limit is wall-clock time. idle() runs only tasks already due on the paused main
        // looper.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so one that already holds returns without
            // sleeping.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + ms + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Points the edge hub at the cloud (its baseconfig.json, also in the folder of a hub already open) and gives it
     * the first box's licence key.
     */
    public static void edge(Context context) {
        // baseUrl() ends with "/", which is dropped, so the domain has no trailing slash.
        String domain = cloud().baseUrl().substring(0, cloud().baseUrl().length() - 1);
        byte[] config = ("{\"domain\": \"" + domain + "\"}").getBytes(StandardCharsets.UTF_8);
        for (String dir : new String[]{context.getFilesDir() + "/edgehvac/", ReallinksEventBus.getPath()}) {
            // getPath() can give null; that folder is then skipped.
            if (dir == null) continue;
            try {
                new File(dir).mkdirs();
                Files.write(new File(dir, "baseconfig.json").toPath(), config);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        ReallinksEventBus.setLicenseKey("EDGE-HVAC-0001");
    }
}
