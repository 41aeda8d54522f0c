package com.jalnedex.edgehvac.core.metadata.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.Getter;

/**
 * An enum property: each element pairs a code (key) with the value written to the device.
 */
@Getter
public class EnumType extends DataType {

    /**
     * DataType.fromJson fills this list through the getter.
     */
    private final List<Element> elements = new ArrayList<>();

    /** The key of the element with this value, or null when none has it. */
    public String getElementKey(Object value) {
        // Objects.equals is type-sensitive: Integer 1 matches neither Long 1 nor "1". If values
        // repeat, the first element wins.
        return elements.stream().filter(e -> Objects.equals(e.getValue(), value)).map(Element::getKey).findFirst().orElse(null);
    }

    @Data
    public static class Element {
        private String key;
        private Object value;
    }
}
