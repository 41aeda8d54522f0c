package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Gives a bean toJson. The class argument only names the caller's intent: the object is written
 * with its own runtime type.
 */
public interface Jsonable {

    /**
     * This mapper is shared by every reader and writer here. Unknown JSON fields are skipped
     * instead of failing.
     */
    ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    default String toJson(Class<?> clazz) throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }
}
