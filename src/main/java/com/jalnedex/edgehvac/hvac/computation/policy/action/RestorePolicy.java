/*
 * Restores the main MQTT cloud connection and a second "dog" connection when run as a RESTORE
 * policy. Real work happens at most once per 60 seconds, gated by the instance field
 * limitTimestamp. For each client that is not ready and has network, it ensures a license key from
 * a MAC address, reads the platform domain from baseconfig.json, fetches broker settings over
 * HTTP, derives a password and opens the client. For a ready main client it may republish each
 * device's state and properties from the client's resend set. The method returns true whether or
 * not anything was restored.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.server.dog.DogMqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.core.utils.MacUtils;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.model.MqttConfig;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public class RestorePolicy extends Policy{

    /**
     * Time of the last pass that got past the throttle, in epoch milliseconds. It is null until
     * the first call, so the first call always runs. The field is held per instance, so each
     * RestorePolicy object throttles on its own.
     */
    private Long limitTimestamp=null;

    @Override
    public boolean matches(PolicyMode policyMode) {
        // Selects this policy only for modes whose type is RESTORE.
        return policyMode.getType().equals(PolicyType.RESTORE);
    }

    @Override
    public Object process(PolicyMode policyMode) {

        try {
            // Throttle: a call 30000 ms after the last accepted pass returns true at once and does
            // nothing. At 60000 ms or more the stamp is reset and the pass runs. The stamp is
            // updated before any connection attempt, so a failed attempt still waits a full minute
            // before the next try.
            if(limitTimestamp==null){

                limitTimestamp = System.currentTimeMillis();
            }else {
                if (System.currentTimeMillis()-limitTimestamp< 60000){
                    return true;
                }
                //重新赋值
                limitTimestamp = System.currentTimeMillis();
            }
            // The main client is not ready, so its whole configuration is rebuilt and it is
            // opened. This only happens while CommonUtils reports the network enabled; otherwise
            // this client waits for a later pass.
            if (!Mqtt5Client.getInstance().isReady()){
                if(CommonUtils.isNetworkEnable()){
                    //防止重复赋值，只在第一次赋值licenseKey
                    try {
                        // The key is written only when none is set yet, so a key already present
                        // is kept across passes. The wlan0 MAC is preferred, and en0 is used only
                        // when wlan0 gives null.
                        Optional<String> licenseKey = Optional.ofNullable(ReallinksEventBus.getLicenseKey());
                        if (licenseKey.isEmpty()) {
                            //赋值licenseKey
                            if(MacUtils.getMacAddress("wlan0")!=null){
                                ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("wlan0"));
                            }else {
                                ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("en0"));
                            }
                        }
                        // The path from ReallinksEventBus is joined to the file name with no
                        // separator, so it must already end with one. A missing file, bad JSON or
                        // a missing domain field throws into the catch below, which only logs.
                        String baseConfig = FileUtils.readFileToString(new File(ReallinksEventBus.getPath() + "baseconfig.json"), "UTF-8");
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode jsonNode = objectMapper.readTree(baseConfig);

                        String domain = jsonNode.get("domain").asText();
                        // The edge number sent to the platform is the license key with a hvac_
                        // prefix, the same identity later used as the MQTT username.
                        String result = HttpUtil.createGet(domain+"/platform/auth/getMqttConfig?edgeNo=hvac_" + ReallinksEventBus.getLicenseKey()).execute().body();
                        XLog.i("re init mqtt serviceurl->"+domain+" licenseKey->"+ReallinksEventBus.getLicenseKey());
                        // the config response carries the broker secret, so only its presence is logged
                        XLog.i("re init mqtt getConfig result received, empty->"+Strings.isNullOrEmpty(result));
                        // emptyToNull turns an empty body into null, so a null response and an
                        // empty one both take the error branch.
                        Optional<String> optionalJson = Optional.ofNullable(Strings.emptyToNull(result));
                        if (optionalJson.isEmpty()) {
                            XLog.e("re init mqtt connect failure, get config result->null or empty!");
                        } else {
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode node = mapper.readTree(result);
                            // Only code 0 counts as success, and its data node is mapped to
                            // MqttConfig. A missing code field throws and is caught by the
                            // enclosing catch.
                            int code = node.get("code").asInt();
                            if (code == 0) {
                                MqttConfig config = MqttConfig.fromJson(node.get("data"));
                                // Hutool's sha256 hex of the secret, followed by the ts value and
                                // a fixed suffix, is hashed again with md5 to give the connection
                                // password.
                                String password = SecureUtil.md5(SecureUtil.sha256(config.getSecret()) + config.getTs() + "salt_placeholder");
                                try {
                                    // Client id, username and edge id all derive from the license
                                    // key, and the callback is the ReallinksEventBus instance. A
                                    // failure while opening is logged here and does not reach the
                                    // outer catch, so no stage message is posted in that case.
                                    Mqtt5Client.getInstance()
                                            .setClientid("mqttedge_edgehvac_" + ReallinksEventBus.getLicenseKey())
                                            .setUsername("hvac_" + ReallinksEventBus.getLicenseKey())
                                            .setEdgeId(ReallinksEventBus.getLicenseKey())
                                            .setPassword(password)
                                            .setBroker(config.getServerUrl())
                                            .setPort(config.getPort())
                                            .setCallback(ReallinksEventBus.of())
                                            .open();
                                    // The success stage message is posted only after open()
                                    // returns without throwing.
                                    EventBusUtil.post(SystemStageMessage.of("EdgeHVAC", ReallinksEventBus.eventType.getType(), ReallinksEventBus.eventType.getSubType(), HVACError.NONE.code, "连接云服务成功"));
                                } catch (Exception ex) {
                                    XLog.e("re init mqtt connect mqtt server failure, exception->", ex);
                                }
                            } else {
                                XLog.e("re init mqtt connect failure, get config result->null or empty!");
                                // A non-zero code posts an ERROR_INIT stage message, so the failed
                                // configuration fetch is reported on the event bus.
                                EventBusUtil.post(SystemStageMessage.of("EdgeHVAC", ReallinksEventBus.eventType.getType(), ReallinksEventBus.eventType.getSubType(), HVACError.ERROR_INIT.code, "获取云服务配置异常"));
                            }
                        }

                    } catch (Exception ex) {
                        XLog.e("re init mqtt service failured, exception->", ex);
                    }
                }
            }else{


                if(CommonUtils.isNetworkEnable()){
                    // The main client is ready. When recoverMqtt() returns false and the resend
                    // set holds device ids, each device's current state and its properties are
                    // published again.
                    if(!Mqtt5Client.getInstance().recoverMqtt() && !Mqtt5Client.getInstance().resendSet.isEmpty()){
                        // One timestamp is taken before the loop, so every online or offline
                        // message in this pass carries the same time.
                        String date = String.valueOf(System.currentTimeMillis());
                        Mqtt5Client.getInstance().resendSet.forEach(id ->{
                            // Ids with no entry in the device map are skipped silently.
                            Optional<Device> oDevice = Optional.ofNullable(ReallinksEventBus.getDevices().get(id));
                            if (oDevice.isPresent()) {
                                Device device = oDevice.get();
                                XLog.i("resend online or offline msg, deviceId->"+device.getDeviceId());
                                //发送消息
                                try {
                                    // ONLINE sends a zero return code. Any other state goes out as
                                    // offline, carrying the device's error code and detail.
                                    if (device.getState().equals(DeviceState.ONLINE)) {
                                        OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                                        onlineMessage.setOnlineAt(date);
                                        onlineMessage.setRetCode(0);
                                        onlineMessage.setRetMsg("");
                                        String onlineJsonStr = onlineMessage.toJson(OnlineMessage.class);
                                        Mqtt5Client.getInstance().publishMessage(TopicType.ONLINE, ReallinksEventBus.getLicenseKey(), onlineJsonStr, 0);
                                    } else {
                                        OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                                        offlineMessage.setOfflineAt(date);
                                        offlineMessage.setRetCode(device.getErrorType().code);
                                        offlineMessage.setRetMsg(device.getDetail());
                                        String offlineJsonStr = offlineMessage.toJson(OfflineMessage.class);
                                        Mqtt5Client.getInstance().publishMessage(TopicType.OFFLINE, ReallinksEventBus.getLicenseKey(), offlineJsonStr, 0);
                                    }
                                } catch (JsonProcessingException e) {
                                    XLog.e("restore policy online or offline to json failured, exception->",e);
                                }
                                //属性上报
                                ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
                                reportPropertyMessage.setDeviceId(String.valueOf(device.getDeviceId()));
                                reportPropertyMessage.setMessageId("");
                                reportPropertyMessage.setRetCode(device.getErrorType().code);
                                reportPropertyMessage.setRetMsg(device.getDetail());
                                // Unlike the state message, the property report takes a fresh
                                // timestamp for each device.
                                reportPropertyMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                                // The report is built even when the state message failed to
                                // serialize. Only properties with non-null values are copied,
                                // keyed by property id.
                                device.getProperties().forEach(property -> {
                                    if (property.getValue() != null)
                                        reportPropertyMessage.getProperties().put(property.getId(), property.getValue());
                                });
                                try {
                                    String jsonStr = reportPropertyMessage.toJson(ReportPropertyMessage.class);
                                    Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_REPORT, ReallinksEventBus.getLicenseKey(), jsonStr, 0);
                                } catch (JsonProcessingException e) {
                                    XLog.e("restore policy property report to json failured, exception->",e);
                                }
                            }
                        });
                    }
                }


            }

            // The dog client is handled after the main one and separately from it. When it is
            // ready and the network is up, recoverMqtt() is called and its result is ignored.
            if (DogMqtt5Client.getInstance().isReady()){

                if(CommonUtils.isNetworkEnable()){
                    DogMqtt5Client.getInstance().recoverMqtt();
                }

            }else {
                // Not ready: the same rebuild as for the main client, but with a dog_ prefix for
                // the edge number and username, an edgedog client id, and no stage messages.
                if(CommonUtils.isNetworkEnable()){
                    //防止重复赋值，只在第一次赋值licenseKey
                    try {
                        Optional<String> licenseKey = Optional.ofNullable(ReallinksEventBus.getLicenseKey());
                        if (licenseKey.isEmpty()) {
                            //赋值licenseKey
                            if(MacUtils.getMacAddress("wlan0")!=null){
                                ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("wlan0"));
                            }else {
                                ReallinksEventBus.setLicenseKey(MacUtils.getMacAddress("en0"));
                            }
                        }
                        String baseConfig = FileUtils.readFileToString(new File(ReallinksEventBus.getPath() + "baseconfig.json"), "UTF-8");
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode jsonNode = objectMapper.readTree(baseConfig);

                        String domain = jsonNode.get("domain").asText();
                        String result = HttpUtil.createGet(domain+"/platform/auth/getMqttConfig?edgeNo=dog_" + ReallinksEventBus.getLicenseKey()).execute().body();
                        XLog.i("(dog)re init mqtt serviceurl->"+domain+" licenseKey->"+ReallinksEventBus.getLicenseKey());
                        // the config response carries the broker secret, so only its presence is logged
                        XLog.i("(dog)re init mqtt getConfig result received, empty->"+Strings.isNullOrEmpty(result));
                        Optional<String> optionalJson = Optional.ofNullable(Strings.emptyToNull(result));
                        if (optionalJson.isEmpty()) {
                            XLog.e("(dog)re init mqtt connect failure, get config result->null or empty!");
                        } else {
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode node = mapper.readTree(result);
                            int code = node.get("code").asInt();
                            // Only code 0 opens the client; any other code ends the dog attempt
                            // with nothing further done.
                            if (code == 0) {
                                MqttConfig config = MqttConfig.fromJson(node.get("data"));
                                // Same password derivation as the main client, using the secret
                                // and ts from this response.
                                String password = SecureUtil.md5(SecureUtil.sha256(config.getSecret()) + config.getTs() + "salt_placeholder");
                                try {
                                    DogMqtt5Client.getInstance()
                                            .setClientid("mqttedge_edgedog_" + ReallinksEventBus.getLicenseKey())
                                            .setUsername("dog_" + ReallinksEventBus.getLicenseKey())
                                            .setEdgeId(ReallinksEventBus.getLicenseKey())
                                            .setPassword(password)
                                            .setBroker(config.getServerUrl())
                                            .setPort(config.getPort())
                                            .setCallback(ReallinksEventBus.of())
                                            .open();
                                } catch (Exception ex) {
                                    XLog.e("(dog)re init mqtt connect mqtt server failure, exception->", ex);
                                }
                            }
                        }

                    } catch (Exception ex) {
                        XLog.e("(dog)re init mqtt service failured, exception->", ex);
                    }
                }
            }

        }catch(Exception e) {
            // Any exception that escapes the inner handlers is logged here, and the method still
            // returns true.
            XLog.e("restore policy failured, exception->",e);
        }

        return true;

    }


}
