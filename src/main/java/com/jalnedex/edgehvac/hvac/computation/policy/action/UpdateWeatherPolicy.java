/*
 * Fetches the weather for the edge's stored longitude and latitude through
 * MasterSlavePolicy.getFromCloud. The answer is stored as a map in the shared product info, with
 * at most one attempt every 30 minutes.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.Map;

/**
 * At most every 30 minutes, fetches the outdoor weather for the edge's location from the cloud and
 * keeps it in the product info.
 */
public class UpdateWeatherPolicy extends Policy {

    private Long limitTimestamp = null;

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.WEATHER);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Boolean process(PolicyMode input) {
        try {
            // Returns false while throttled, and true once an attempt has been made, whatever its
            // result.
            if (limitTimestamp != null && System.currentTimeMillis() - limitTimestamp < 30 * 60 * 1000) {
                return false;
            }
            // The stamp is set before the request, so after a failed or empty answer the next try
            // still waits 30 minutes.
            limitTimestamp = System.currentTimeMillis();
            RLProductInfo.Edge edge = ReallinksEventBus.getProductInfo().getEdge();
            if (edge == null || edge.getLocation() == null) {
                return true;
            }
            JsonNode weather = MasterSlavePolicy.getFromCloud("/platform/weather?longitude=" + edge.getLocation().getLongitude()
                    + "&latitude=" + edge.getLocation().getLatitude());
            if (weather == null) {
                XLog.e("weather not available");
                return true;
            }
            // The data node is turned into a plain map that replaces the previous weather.
            ReallinksEventBus.getProductInfo().setWeather(new ObjectMapper().convertValue(weather, Map.class));
        } catch (Exception e) {
            XLog.e("updateWeatherPolicy process exception->", e);
        }
        return true;
    }
}
