package com.jalnedex.edgehvac.hvac.computation.policy.action;

import cn.hutool.http.HttpUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * An edge whose product info names a master is its slave: at most once a minute it fetches the
 * master's system state from the cloud and asks for the same switch, mode, scene and fan speed.
 * With no master it does nothing.
 */
public class MasterSlavePolicy extends Policy {

    /**
     * Time of the last fetch attempt, not of the last success.
     */
    private Long limitTimestamp = null;

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.MS);
    }

    @Override
    public Boolean process(PolicyMode input) {
        try {
            RLProductInfo.Edge edge = ReallinksEventBus.getProductInfo().getEdge();
            // A standalone edge returns false, meaning the policy did nothing.
            if (edge == null || edge.getMaster() == null || edge.getMaster().isEmpty()) {
                return false;
            }
            // Within 60 000 ms of the last attempt the fetch is skipped, but the call still
            // reports handled.
            if (limitTimestamp != null && System.currentTimeMillis() - limitTimestamp < 60000) {
                return true;
            }
            // Stamped before the request, so a failed fetch also waits a full minute.
            limitTimestamp = System.currentTimeMillis();
            JsonNode state = getFromCloud("/platform/edge/systemState?edgeNo=" + edge.getMaster());
            if (state == null) {
                XLog.e("master system state not available, master->" + edge.getMaster());
                return true;
            }
            // A missing systemSwitch reads as false and turns this edge off. The other fields are
            // copied only when present.
            ReallinksEventBus.newSysData.setSystemSwitch(state.path("systemSwitch").asBoolean());
            if (state.hasNonNull("mode")) {
                // Mode text this edge does not know becomes a null mode.
                ReallinksEventBus.newSysData.setMode(ModeType.toModeType(state.get("mode").asText()));
            }
            if (state.hasNonNull("scene")) {
                ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(state.get("scene").asText()));
            }
            if (state.hasNonNull("fanSpeed")) {
                ReallinksEventBus.newSysData.setFanSpeed(state.get("fanSpeed").asText());
            }
        } catch (Exception e) {
            XLog.e("masterSlavePolicy process exception->", e);
        }
        return true;
    }

    /**
     * GET of domain + path, domain read from baseconfig.json as RestorePolicy reads it; the
     * answer's data when its code is 0, else null.
     */
    static JsonNode getFromCloud(String path) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // baseconfig.json is read on every call. A missing file or a missing domain key throws to
        // the caller.
        String base = FileUtils.readFileToString(new File(ReallinksEventBus.getPath() + "baseconfig.json"), "UTF-8");
        String domain = mapper.readTree(base).get("domain").asText();
        JsonNode node = mapper.readTree(HttpUtil.createGet(domain + path).execute().body());
        // A missing code counts as -1, so only an explicit 0 returns data. Data can still be null
        // when the answer has none.
        return node.path("code").asInt(-1) == 0 ? node.get("data") : null;
    }
}
