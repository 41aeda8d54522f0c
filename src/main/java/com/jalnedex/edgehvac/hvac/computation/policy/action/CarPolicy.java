/*
 * Watches cars linked to the home and acts on two car scenes. On each process call while the home
 * scene is LEAVEHOME, it samples every moving car's distance to the edge device's location. Once a
 * car within 2 km gets closer than the nearest of its first ten samples, it turns the system on
 * with the mode and scene saved in the temp config file, or switches the scene to AUTO if the
 * system is already on, then posts the system state. The noticeUpdateCarScene event handler
 * instead applies a car's leaveHome settings to its air conditioning and may switch on garage
 * doors. The per-car sample lists are the only state kept between calls.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.SmartCarController;
import com.jalnedex.edgehvac.hvac.business.SmartHomeController;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.StrMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CarPolicy extends Policy {
    /**
     * Equatorial Earth radius in kilometres, so getDistance returns kilometres and the 2 km
     * threshold in process compares kilometres.
     */
    private final static double EARTH_RADIUS = 6378.137;
    /**
     * Per car, distances under 2 km gathered while it is moving. Each list holds at most 10
     * entries and is cleared once that car is 2 km or more from home.
     */
    private final Map<String, ArrayList<Double>> tendencys = new HashMap<>();
    @Override
    public boolean matches(PolicyMode mode) {
        // Applies only to CAR modes, with the system switch on or off.
        return mode.getType().equals(PolicyType.CAR);
    }

    /**
     * Returns false when the temp config file is missing, or when the scene is not LEAVEHOME.
     * Otherwise it returns true, even if an exception was caught and logged.
     */
    @Override
    public Object process(PolicyMode policyMode) {
        // Any exception thrown inside the nested lambdas, such as a failed cast or unboxing or a
        // null sceneType in the switch, ends the loop over the remaining devices and lands in the
        // catch below.
        try {
            String tempPath = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
            File tpFile = new File(tempPath);
            if(!tpFile.exists())
            {
                return false;
            }

            if(!getCurrentScene().equal(SceneType.LEAVEHOME))
            {
                return false;
            }

            SmartCarController carController = (SmartCarController) getSCController();
            Map<String, CarSceneData> carSceneDates = carController.getSceneDatas();
            Map<String, Device> devices = carController.getDevices();
            // Only devices whose deviceType metadata contains "car", ignoring case, are handled,
            // and every device must carry a deviceType value.
            devices.values()
                    .stream()
                    .filter(dev -> ((String) dev.getMetaExpand("deviceType").get()).toLowerCase().contains("car"))
                    .forEach(dev -> {
                        CarSceneData carSceneContent = carSceneDates.get(dev.getDeviceId());
                        // The sample list is created before the enable and scene checks, so every
                        // car device gets an entry even if it is then skipped.
                        ArrayList<Double> tendencyArrs = tendencys.computeIfAbsent(dev.getDeviceId(), id -> new ArrayList<>());

                        // The device's enable value is a map keyed by the current mode's string
                        // form, and the cast to boolean needs an entry for that mode. A return
                        // inside these forEach lambdas skips only the current device or scene
                        // entry, not the rest.
                        boolean isEnable = (boolean) ((Map) dev.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr());
                        if(!isEnable)
                        {
                            return;
                        }

                        if(carSceneContent == null)
                        {
                            return;
                        }
                        carSceneContent.getSceneContent().forEach(content -> {
                            boolean isOn = (boolean) content.getParams().get("status");
                            if(!isOn)
                            {
                                return;
                            }
                            String sceneType = (String) content.getParams().get("sceneType");
                            // Only the goHome scene entry is acted on here; other scene types fall
                            // through the switch with no effect.
                            switch (sceneType)
                            {
                                case "goHome":
                                {
                                    double lo = ReallinksEventBus.getProductInfo().getEdge().getLocation().getLongitude();
                                    double la = ReallinksEventBus.getProductInfo().getEdge().getLocation().getLatitude();
                                    AtomicReference<Double> carLongitude = new AtomicReference<>();
                                    AtomicReference<Double> carLatitude = new AtomicReference<>();
                                    // Without a speed reading the car is not sampled, and a car
                                    // whose speed is 0 or less leaves its list untouched.
                                    if(!dev.getMetaExpand("speed").isPresent())
                                    {
                                        return;
                                    }
                                    BigDecimal speed = new BigDecimal(String.valueOf(dev.getMetaExpand("speed").get()));
                                    XLog.i("car speed->" + speed.floatValue() + " running");

                                    if(speed.floatValue() > 0)
                                    {
                                        dev.getPropertyMetadataWithId("longitude").ifPresent(value -> {
                                            carLongitude.set(value.getValue() != null ? new BigDecimal(String.valueOf(value.getValue())).doubleValue(): null);
                                        });
                                        dev.getPropertyMetadataWithId("latitude").ifPresent(value -> {
                                            carLatitude.set(value.getValue() != null ? new BigDecimal(String.valueOf(value.getValue())).doubleValue(): null);
                                        });
                                        // A missing position property or a null value leaves the
                                        // reference unset or null, and the sample is dropped.
                                        if(carLongitude.get() == null || carLatitude.get() == null)
                                        {
                                            return;
                                        }
                                        // Argument order is home latitude, home longitude, car
                                        // latitude, car longitude, matching getDistance's
                                        // parameters.
                                        double distanceToHome = getDistance(la, lo, carLatitude.get(), carLongitude.get());
                                        XLog.i("car carLongitude->" + carLongitude.get() + " carLatitude->" + carLatitude.get() + " offset home: distance->" +distanceToHome);
                                        // Within 2 km the first ten samples only fill the list.
                                        // From the eleventh call on, the list no longer grows and
                                        // each new distance is compared with the smallest of those
                                        // ten. Example: stored samples 1.9, 1.8 and so on down to
                                        // 1.0 give a minimum of 1.0, so a new reading of 0.9
                                        // starts the go-home action while 1.2 returns without
                                        // change.
                                        if(distanceToHome < 2)
                                        {
//											time window for getting close to home
                                            if(tendencyArrs.size() < 10)
                                            {
                                                tendencyArrs.add(distanceToHome);
                                                return;
                                            }
                                            else
                                            {
                                                double minDistance = getMin(tendencyArrs.toArray());
                                                XLog.i("tendencys arr count > 10, last min->" + minDistance);
                                                if(distanceToHome >= minDistance)
                                                {
                                                    return;
                                                }
                                                else
                                                {
                                                    //read lmode, scenetype
                                                    Map<String, String> result = CommonUtils.getAllProperties(tempPath);
                                                    // Both keys must be present in the temp config file;
                                                    // if either is missing, no state is changed.
                                                    String lmode = result.get("lmode");
                                                    String scenetype = result.get("scenetype");
                                                    if(lmode == null || scenetype == null)
                                                    {
                                                        return;
                                                    }

                                                    // When the system is off, it is turned on with the
                                                    // scene and mode read from the file. When it is
                                                    // already on, only the scene is set to AUTO and the
                                                    // mode is kept. These changes are written to
                                                    // newSysData.
                                                    if(!getCurrentSysSwitch())
                                                    {
                                                        XLog.i("go home scene start. open system switch & last mode");
                                                        ReallinksEventBus.newSysData.setSystemSwitch(true);
                                                        ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scenetype));
                                                        ReallinksEventBus.newSysData.setMode(ModeType.toModeType(lmode));
                                                    }
                                                    else
                                                    {
                                                        XLog.i("go home scene start. change scene to auto");
                                                        ReallinksEventBus.newSysData.setSceneType(SceneType.AUTO);
                                                    }
                                                    // The posted message is built from systemState, not
                                                    // from the newSysData values just written, with an
                                                    // empty message id and the current time in
                                                    // milliseconds.
                                                    EventBusUtil.post(new SystemStateMessage().setSSMessageId("").
                                                            setSSTimestamp(String.valueOf(System.currentTimeMillis())).
                                                            setSystemSwitch(ReallinksEventBus.systemState.getSystemSwitch()).//System switch
                                                            setMode(ReallinksEventBus.systemState.getMode().toStr()). // runningMode
                                                            setScene(ReallinksEventBus.systemState.getSceneType().getName()). // system scene type
                                                            setFanSpeed(ReallinksEventBus.systemState.getFanSpeed()));
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // A reading of 2 km or more clears this car's samples,
                                            // so a later approach starts a fresh ten-sample
                                            // window.
                                            tendencyArrs.clear();
                                        }
                                    }
                                }
                            }
                        });
                    });
        } catch (Exception e) {
           // The exception is logged and the method still returns true below.
           XLog.e("CarPolicy process exception->", e);
        }
        return true;
    }

    /**
     * Returns the smallest value in an array of Double and needs at least one element. That holds
     * here because it is only called once the list has ten entries.
     */
    public static double getMin(Object[] arr){
        double min = (Double) arr[0];
        for (int i = 1; i < arr.length; i++) {
            if(min > (Double) arr[i]){
                min = (Double) arr[i];
            }
        }
        return min;
    }

    /**
     * notice scene status change
     * @param message
     */
    @Subscribe
    public void noticeUpdateCarScene(StrMessage message){
        // Acts only on a message named "carScene" with the value "leaveHome"; other messages are
        // ignored. Unlike process, this handler checks neither the current scene nor the temp
        // config file, and it has no catch of its own.
        if(message == null)
        {
            return;
        }
        if(message.getName().equals("carScene"))
        {
            if(message.getValue().equals("leaveHome"))
            {
                SmartCarController carController = (SmartCarController) getSCController();
                SmartHomeController houseController = (SmartHomeController) getSHController();

                Map<String, CarSceneData> carSceneDates = carController.getSceneDatas();
                Map<String, Device> devices = carController.getDevices();
                devices.values()
                        .stream()
                        .filter(dev -> ((String) dev.getMetaExpand("deviceType").get()).toLowerCase().contains("car"))
                        .forEach(dev -> {
                            CarSceneData carSceneContent = carSceneDates.get(dev.getDeviceId());

                            // Same per-device gate as in process: the enable map must hold an
                            // entry for the current mode, and disabled devices or devices without
                            // scene data are skipped.
                            boolean isEnable = (boolean) ((Map) dev.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr());
                            if(!isEnable)
                            {
                                return;
                            }

                            if(carSceneContent == null)
                            {
                                return;
                            }
                            carSceneContent.getSceneContent().forEach(content -> {
                                boolean isOn = (boolean) content.getParams().get("status");
                                if(!isOn)
                                {
                                    return;
                                }
                                String sceneType = (String) content.getParams().get("sceneType");
                                switch (sceneType)
                                {
                                    case "leaveHome":
                                    {
                                        XLog.i("leave home scene start.");
                                        // The AC switch and both set temperatures come from the
                                        // scene entry's params and are passed on as stored.
                                        Boolean acSwitch = (Boolean) content.getParams().get("acSwitch");
                                        Object mainSetTemp = content.getParams().get("mainSetTemperature");
                                        Object secSetTemp = content.getParams().get("secSetTemperature");
//										set car control
                                        carController.setACSwitch(dev.getDeviceId(), acSwitch);
                                        // A car with a single setTemperature property gets only
                                        // the main temperature. Otherwise main and secondary
                                        // temperatures are set separately, and in that branch
                                        // every home device whose deviceType is exactly
                                        // "garageDoor" is switched on.
                                        if(dev.getPropertyMetadataWithId("setTemperature").isPresent())
                                        {
                                            carController.setTemperature(dev.getDeviceId(), mainSetTemp);
                                        }
                                        else
                                        {
                                            carController.setMainTemperature(dev.getDeviceId(), mainSetTemp);
                                            carController.setSecTemperature(dev.getDeviceId(), secSetTemp);
                                            houseController.getDevices().values()
                                                    .stream()
                                                    .filter(door -> (door.getMetaExpand("deviceType").isPresent() && ((String)door.getMetaExpand("deviceType").get()).equals("garageDoor")))
                                                    .forEach(door -> {
                                                        houseController.setSwitch(door.getDeviceId(), true);
                                                    });
                                        }
                                    }
                                }
                            });
                        });
            }
        }
    }

    /**
     * distance calculate
     *
     * @param lat1
     * @param long1
     * @param lat2
     * @param long2
     * @return
     */
    private double getDistance(double lat1, double long1, double lat2, double long2) {
        // Haversine formula: a and b are the latitude and longitude differences in radians, and d
        // is the great-circle distance in kilometres.
        double a, b, d, sa2, sb2;
        lat1 = rad(lat1);
        lat2 = rad(lat2);
        a = lat1 - lat2;
        b = rad(long1) - rad(long2);

        sa2 = Math.sin(a / 2.0);
        sb2 = Math.sin(b / 2.0);
        d = 2 * EARTH_RADIUS
                * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2)
                * sb2 * sb2));
        // Rounded to four decimals, about 0.1 m. Example: home at latitude 0 and car at latitude
        // 0.01 on the same longitude give a ≈ 0.00017453 rad and d = 6378.137 × 0.00017453 ≈
        // 1.113195 km, returned as 1.1132.
        return Math.round(d * 10000d) / 10000d;
    }
    /**
     * Converts degrees to radians.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }
}
