package com.jalnedex.edgehvac.hvac.common.utils;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CommonUtils {

    /**
     * A missing file gives empty properties. A read error is logged, not thrown.
     */
    private static Properties load(String file) {
        Properties properties = new Properties();
        if (new File(file).exists()) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(new File(file).toPath()), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                XLog.e("read properties failure, file->" + file, e);
            }
        }
        return properties;
    }

    /**
     * Sets one key in a properties file, keeping the others; the file is created when missing.
     */
    public static synchronized void setProperty(String file, String key, String value) {
        // Read, change and write back under the class lock, so two concurrent calls cannot drop
        // each other's key.
        Properties properties = load(file);
        properties.setProperty(key, value);
        // Parent folders are created before the write. getAbsoluteFile keeps a bare file name from
        // giving a null parent.
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(new File(file).toPath()), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            XLog.e("write properties failure, file->" + file, e);
        }
    }

    /**
     * Every key of a properties file, in a new mutable map; empty when the file is missing.
     */
    public static synchronized Map<String, String> getAllProperties(String file) {
        Map<String, String> result = new HashMap<>();
        Properties properties = load(file);
        properties.stringPropertyNames().forEach(key -> result.put(key, properties.getProperty(key)));
        return result;
    }

    /**
     * The address handed to ReallinksEventBus.setIp.
     */
    public static String getIpAddress() {
        return ReallinksEventBus.getIp();
    }

    /**
     * Both bounds inclusive.
     */
    public static boolean rangeInDefined(double current, double min, double max) {
        // If min is above max, every value returns false.
        return current >= min && current <= max;
    }

    /**
     * Dew point (°C) by the Magnus formula from temperature (°C) and relative humidity (%).
     */
    public static Double getDewpoint(double temperature, double humidity) {
        double a = 17.62, b = 243.12;
        // For 25 °C and 60 % the dew point is ≈ 16.7 °C. A humidity of 0 makes the log −∞ and the
        // result NaN.
        double gamma = Math.log(humidity / 100.0) + a * temperature / (b + temperature);
        return b * gamma / (a - gamma);
    }

    public static float getDewpoint(float temperature, float humidity) {
        return getDewpoint((double) temperature, (double) humidity).floatValue();
    }

    /**
     * True when some network interface other than loopback is up.
     */
    public static boolean isNetworkEnable() {
        try {
            // Any failure while listing interfaces is logged and counted as no network.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (Exception e) {
            XLog.e("check network failure", e);
        }
        return false;
    }
}
