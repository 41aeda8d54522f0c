package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

/**
 * Common supertype of the property data types; fromJson maps dataType.type (bool, enum, int,
 * number) to its class and gives null for any other type.
 */
public abstract class DataType {

    public static DataType fromJson(JsonNode node) {
        // null means the property has no "dataType" key.
        if (node == null) {
            return null;
        }
        // A missing "type" reads as "" and falls to the default, which gives null.
        switch (node.path("type").asText()) {
            case "bool":
                return new BooleanType();
            case "int":
                return new IntType();
            case "number":
                return new NumberType();
            case "enum":
                EnumType type = new EnumType();
                // Each element maps its key and value. Extra fields are ignored by the shared
                // mapper.
                node.path("elements").forEach(e -> type.getElements().add(Jsonable.MAPPER.convertValue(e, EnumType.Element.class)));
                return type;
            default:
                return null;
        }
    }
}
