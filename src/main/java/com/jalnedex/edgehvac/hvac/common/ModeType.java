package com.jalnedex.edgehvac.hvac.common;

/**
 * 运行模式. toStr is the key used in configs, enable maps and messages; getMain is the mode family
 * (dehumidity runs in the refrigeration family).
 */
public enum ModeType {
    REFRIGERATION("refrigeration", "refrigeration"),
    HEATING("heating", "heating"),
    /**
     * Dehumidity belongs to the refrigeration family, so every getMain check treats it as cooling.
     */
    DEHUMIDITY("dehumidity", "refrigeration"),
    VENTILATE("ventilate", "ventilate");

    private final String str;
    private final String main;

    ModeType(String str, String main) {
        this.str = str;
        this.main = main;
    }

    public String toStr() {
        return str;
    }

    public String getMain() {
        return main;
    }

    /**
     * Identity comparison; enum constants are singletons, so this gives the same result as equals.
     */
    public boolean equal(ModeType other) {
        return this == other;
    }

    /**
     * The mode whose toStr is the given text, or null for an unknown text.
     */
    public static ModeType toModeType(String str) {
        // Exact, case-sensitive match on the config key; a null text matches nothing and returns
        // null.
        for (ModeType type : values()) {
            if (type.str.equals(str)) {
                return type;
            }
        }
        return null;
    }
}
