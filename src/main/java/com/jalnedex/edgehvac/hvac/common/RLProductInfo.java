package com.jalnedex.edgehvac.hvac.common;

import cn.hutool.core.io.FileUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Product info of this edge, kept in productinfo.json under the hub's path.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RLProductInfo {
    /**
     * This can be null when the file has no edge entry, and the policies check for that.
     */
    private Edge edge;
    private List<Supply> supplies = new ArrayList<>();
    /** The cloud's last weather answer for the edge location. */
    private Map<String, Object> weather;

    public void updateProductInfoToDisk() throws JsonProcessingException {
        // Writes the whole object, weather included. The hub path is joined directly to the file
        // name, so it must end with a separator.
        FileUtil.writeUtf8String(new ObjectMapper().writeValueAsString(this), ReallinksEventBus.getPath() + "productinfo.json");
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Edge {
        /**
         * The master edge this one follows; empty for a standalone edge.
         */
        private String master = "";
        private RunTime runtime = new RunTime();
        private Location location = new Location();

        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RunTime {
            /**
             * Boxed with default false; AutoRestartPolicy counts only TRUE as enabled, so null
             * also means off.
             */
            private Boolean enable = false;
            private List<TimeRange> list = new ArrayList<>();
        }

        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class TimeRange {
            /** "HH:mm" */
            private String start;
            /**
             * Same "HH:mm" form as start.
             */
            private String end;
        }

        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Location {
            /**
             * Primitives, so coordinates missing from the JSON read as 0, not null.
             */
            private double longitude;
            private double latitude;
        }
    }

    /**
     * 耗材: type "fs" (filter), subType the fresh-air switch property it wears with, up the
     * remaining percent, policy the wear rules ("nature"/"auto").
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Supply {
        private String id;
        private String type;
        private String subType;
        /**
         * A percentage, so it is expected to stay within 0 to 100.
         */
        private double up;
        private List<Map<String, Object>> policy = new ArrayList<>();
    }
}
