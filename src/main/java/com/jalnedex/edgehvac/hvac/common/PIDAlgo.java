package com.jalnedex.edgehvac.hvac.common;

import lombok.Data;

/**
 * PID loop for a valve rate. In the refrigeration family the output rises while the current value
 * is above the target, otherwise (heating) while it is below; the output and the integral part
 * stay within [min, max].
 */
@Data
public class PIDAlgo {
    private double kp = 8;
    private double ki = 0.5;
    private double kd = 2;
    private double max;
    private double min;
    private String condition;
    private double integral;
    private Double lastError;

    public Double execute(double target, double current) {
        // condition is compared with the family name, so only "refrigeration" cools; any other
        // text, null included, counts as heating.
        double error = ModeType.REFRIGERATION.getMain().equals(condition) ? current - target : target - current;
        integral = clamp(integral + ki * error);
        // There is no derivative on the first call. With error 1 and integral 0.5, the raw output
        // is 8 + 0.5 + 0 = 8.5 before clamping.
        double derivative = lastError == null ? 0 : error - lastError;
        lastError = error;
        return clamp(kp * error + integral + kd * derivative);
    }

    private double clamp(double value) {
        // min and max both start at 0, so every output is 0 until they are set.
        return Math.min(Math.max(value, min), max);
    }
}
