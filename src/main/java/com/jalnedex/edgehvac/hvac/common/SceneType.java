package com.jalnedex.edgehvac.hvac.common;

/**
 * 场景. The names are those the panel and the system state message use.
 */
public enum SceneType {
    /**
     * AUTO's name is "default", so lookups go by getName, not by the constant name.
     */
    AUTO("default"),
    LEAVEHOME("leaveHome");

    private final String name;

    SceneType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equal(SceneType other) {
        return this == other;
    }

    /**
     * The scene with the given name, or null for an unknown name.
     */
    public static SceneType toSceneType(String name) {
        // Exact, case-sensitive match; a null name matches nothing and returns null.
        for (SceneType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
