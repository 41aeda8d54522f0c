/*
 * Builds a property from its JSON node. Missing keys keep the defaults: writable is false, the
 * maps are empty, and sValue stays null because fromJson never reads it.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.types.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * One device property: its reported value, the target sValue of the last write, and its type.
 */
@Data
public class PropertyMetadata {
    private String id;
    private Object value;
    private Object sValue;
    private boolean writable;
    private DataType metaDataType;
    private Map<String, Object> expands = new LinkedHashMap<>();
    private Map<String, CapacityMetadata> capabilities = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static PropertyMetadata fromJson(JsonNode node) {
        PropertyMetadata p = new PropertyMetadata();
        p.id = node.path("id").asText();
        // node.get returns null when value is absent, and converting null yields null, so value
        // stays unset.
        p.value = Jsonable.MAPPER.convertValue(node.get("value"), Object.class);
        p.writable = node.path("writable").asBoolean(false);
        // null for a missing dataType or for a type name DataType does not map.
        p.metaDataType = DataType.fromJson(node.get("dataType"));
        if (node.hasNonNull("expands")) {
            p.expands = Jsonable.MAPPER.convertValue(node.get("expands"), LinkedHashMap.class);
        }
        // Each capabilities entry becomes a CapacityMetadata under its field name. An absent node
        // iterates nothing.
        node.path("capabilities").fields().forEachRemaining(e ->
                p.capabilities.put(e.getKey(), Jsonable.MAPPER.convertValue(e.getValue(), CapacityMetadata.class)));
        return p;
    }
}
