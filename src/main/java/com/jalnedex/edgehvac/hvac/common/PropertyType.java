/*
 * Property ID strings for device properties. SyncDeviceProperty passes SWITCH, SWITCHFDBK, MODE,
 * MODEFDBK, COOLMODE, HEATMODE and VENTMODE to Device.getPropertyMetadataWithId to find a device's
 * properties. Several constants come in set and feedback pairs, such as MODE and MODEFDBK:
 * syncMode reads the feedback one to learn the real state and writes the set one. The class holds
 * only constants. A lookup goes by the string value, so two constants with equal values find the
 * same property, and changing a value changes which property is found.
 */
package com.jalnedex.edgehvac.hvac.common;

/**
 * 属性ID常量
 */
public class PropertyType {
    /*设备开关状态*/
    public static final String SWITCH = "switch";
    // 反馈属性
    public static final String SWITCHFDBK = "switchFdbk";
    /*是否为制冷模式*/
    public static final String COOLMODE = "coolMode";
    /*是否为制热模式*/
    public static final String HEATMODE = "heatMode";
    /*是否为通风模式*/
    public static final String VENTMODE = "ventMode";
    /*模式设置*/
    public static final String MODE = "mode";
    /*模式反馈*/
    public static final String MODEFDBK = "modeFdbk";
    /*设置温度*/
    public static final String TEMPSET = "tempSet";
    /*转速设置*/
    public static final String PUMPSETRATE = "pumpSetRate";
    /*转速设置(制热)*/
    public static final String PUMPSETRATEHEAT = "pumpSetRateHeat";
    /*外侧水调阀*/
    public static final String WWWSETRATE = "wwwSetRate";// 外侧水调阀开度
    /**
     * Its ID differs from WWWSETRATE only by the trailing R, and both carry the same description,
     * so only the string tells the two properties apart.
     */
    public static final String WWWSETRATER = "wwwSetRateR"; // 外侧水调阀开度
    /**
     * This is a separate ID from the two opening values above. The C and O constants below each
     * extend this ID by one letter.
     */
    public static final String WWWSETRATESWITCH = "wwwSetRateSwitch";// 外侧水调阀开关
    /**
     * Only its final C sets it apart from WWWSETRATESWITCH and WWWSETRATESWITCHO, so one letter
     * decides which of the three is used.
     */
    public static final String WWWSETRATESWITCHC = "wwwSetRateSwitchC"; // 关
    /**
     * Paired with WWWSETRATESWITCHC; the two IDs differ only in their last letter.
     */
    public static final String WWWSETRATESWITCHO = "wwwSetRateSwitchO"; // 开

    /*新风阀状态*/
    public static final String FRAIRVALSTAT = "frAirValStat";
    /*新风设备状态*/
    public static final String FREQUIPSTAT = "frEquipStat";
    /*回风阀状态*/
    public static final String REAIRVALSTAT = "reAirValStat";
    /*辅助加热*/
    public static final String AUXILIARYHOT = "auxiliaryHot";
    /*供风目标温度1*/
    public static final String SUTARTEMP1 = "suTarTemp1";
    /*供风目标温度2*/
    public static final String SUTARTEMP2 = "suTarTemp2";
    /*制冷供风目标温度*/
    public static final String SUTARTEMPCO = "suTarTempCo";
    /*制热供风目标温度*/
    public static final String SUTARTEMPHE = "suTarTempHe";
    /*制冷温度设置上限*/
    public static final String COTEMPSETULIM = "coTempSetULim";
    /*制冷温度设置下限*/
    public static final String COTEMPSETLLIM = "coTempSetLLim";
    /*制冷温度设置值*/
    public static final String COTEMPSET = "coTempSet";
    /*回风目标露点*/
    public static final String REAIRTARDEWP = "reAirTarDewP";
    /*回风目标温度*/
    public static final String REAIRTARTEMP = "reAirTarTemp";
    /*系统高压*/
    public static final String SYSHIGHPRESSURE = "sysHighPressure";
    /*系统低压*/
    public static final String SYSLOWPRESSURE = "sysLowPressure";
    /*制热开关*/
    public static final String HESWITCH = "heSwitch";
    /*加湿设备*/
    public static final String HUMICSWITCH = "humiCSwitch";
    /*除湿设备状态*/
    public static final String DEHUMIEQUIPSTAT = "deHumiEquipStat";
    // 关闭开关
    public static final String CLOSESWITCH = "closeSwitch";
    // 打开开关
    public static final String OPENSWITCH = "openSwitch";

    /*设备状态*/
    public static final String TOPEQUIPSTAT = "topEquipStat";
    /*制冷设备控制模式 (1:制冷（默认）；2:除湿) */
    public static final String HUMICMODE = "humiCMode";
    /* 制冷工作模式下-电磁阀 */
    public static final String ACSWITCH = "acSwitch";
    /* 制冷工作模式下-风机 */
    public static final String EXFANSWITCH = "exFanSwitch";
    /*制热设备温度设置上限*/
    public static final String HETEMPSETULIM = "heTempSetULim";
    /*制热设备温度设置下限*/
    public static final String HETEMPSETLLIM = "heTempSetLLim";
    /*制热设备温度设置值*/
    public static final String HETEMPSET = "heTempSet";

    /*供风开关*/
    public static final String SUAIRRHSWITCH = "suAirRhSwitch";
    /*供风风机开关*/
    public static final String SUAIRAHSWITCH = "suAirAhSwitch";
    /*供风风扇*/
    public static final String SUAIRSETFANSP = "suAirSetFanSp";
    /*回风开关*/
    public static final String RESWITCH = "reSwitch";
    /*供风除湿开关*/
    public static final String SUAIRDHSWITCH = "suAirDhSwitch";
    /*排风风速设置*/
    public static final String EXAIRSETFANSP = "exAirSetFanSp";
    /*供风除湿设置*/
    public static final String SUAIRDHSETRATE = "suAirDhSetRate";
    /*供风使能*/
    public static final String SUAIRAHENABLE = "suAirAhEnable";

    /*回风温度*/
    public static final String RETEMP = "reTemp";
    /*回风口温度设置值*/
    public static final String RETARTEMP = "reTarTemp";
    /*制冷设备回风口温度设置值*/
    public static final String RETARTEMPCO = "reTarTempCo";
    /*制热设备回风口温度设置值*/
    public static final String RETARTEMPHE = "reTarTempHe";
    /*动态范围启用开关*/
    public static final String MDSWITCH = "mdSwitch";
    /*设置温度*/
    public static final String SETTEMPERATURE = "setTemperature";
    /*混风风机*/
    public static final String FANSETRATE = "fanSetRate";
    /*混风风机*/
    public static final String FANRATE = "fanRate";

    /*扩展模块状态*/
    public static final String EQUIPSTAT = "equipStat";
    /*二氧化碳浓度*/
    public static final String CO2 = "co2";
    /* 温湿度转换器新风文件字段 */
    public static final String EXTSENSOR = "extSensor";
    /**
     * Listed with EXTSENSOR as part of the same group of fields, along with the next three IDs.
     */
    public static final String BOARDTEMP = "boardTemp";
    /**
     * A plain humidity ID, distinct from HUMISET and SUAIRHUMI.
     */
    public static final String HUMIDITY = "humidity";
    /**
     * A plain temperature ID, distinct from SETTEMPERATURE, RETEMP and SUTEMP.
     */
    public static final String TEMPERATURE = "temperature";
    /**
     * EXTSENSOR's ID with Set appended, following the set-suffix naming of IDs such as TEMPSET and
     * HUMISET.
     */
    public static final String EXTSENSORSET = "extSensorSet";

    /*PM2.5传感器状态*/
    public static final String PM25 = "PM25";
    /*主设定温度*/
    public static final String MAINSETTEMPERATURE = "mainSetTemperature";
    /*露点*/
    public static final String DEWPOINT = "dewPoint";
    /*净化模块属性*/
    /*低风速*/
    public static final String LOWWIND = "lowWind";
    /*中风速*/
    public static final String MEDIWIND = "mediWind";
    /*高风速*/
    public static final String HIGHWIND = "highWind";
    /*除臭*/
    public static final String DENOISE = "denoise";
    /*净能*/
    public static final String DEENERGY = "deenergy";

    /*除湿露点偏移*/
    public static final String DEWPROOFFSET = "dewProOffset";
    /*制冷温度偏移*/
    public static final String TEMPCONOFFSET = "tempConOffset";

    /*供风制冷风速设置*/
    public static final String COWINDSPEEDSET = "coWindSpeedSet";
    /*供风制热风速设置*/
    public static final String HEWINDSPEEDSET = "heWindSpeedSet";
    /*供风温度*/
    public static final String SUTEMP = "suTemp";
    /*风速设置*/
    public static final String WINDSPEEDSET = "windSpeedSet";
    /*湿度设定值*/
    public static final String HUMISET = "humiSet";

    /*室外温度*/
    public static final String OUTSIDETEMP = "outsideTemp";
    /*TVOC等级*/
    public static final String TVOCLEVEL = "tvocLevel";

    /*TVOC浓度*/
    public static final String TVOCCON = "tvocCon";
    /**
     * Named like REAIRTARDEWP, with suAir in place of reAir, and it is a separate ID.
     */
    public static final String SUAIRTARDEWP = "suAirTarDewP";
    /**
     * The unnumbered form of SUTARTEMP1 and SUTARTEMP2, and a distinct ID from both.
     */
    public static final String SUTARTEMP = "suTarTemp";
    /**
     * Holds the same string as SETTEMPERATURE, so either constant finds the same property.
     */
    public static final String SECSETTEMPERATURE = "setTemperature";
    /**
     * Compare SUAIRTARHUMIALONE below, which adds Tar and Alone and names a different property.
     */
    public static final String SUAIRHUMI = "suAirHumi";
    /** 二级设备带宽设置 */
    public static final String SECDEVICEBANDWIDTHSET = "secDeviceBandwidthSet";
    /**
     * Ends in Alone like SUAIRTARTEMPALONE, which is the temperature ID with the same suffix.
     */
    public static final String SUAIRTARHUMIALONE = "suAirTarHumiAlone";
    /**
     * Differs from SUAIRTARDEWP only by lacking Tar.
     */
    public static final String SUAIRDEWP = "suAirDewP";
    /**
     * The base of the suAirTarTemp family. The Alone, Dehumi, Heat and RGT IDs below each append a
     * suffix and name a separate property.
     */
    public static final String SUAIRTARTEMP = "suAirTarTemp";
    public static final String SUAIRTARTEMPALONE = "suAirTarTempAlone";
    /**
     * The suAirTarTemp base ID with Dehumi appended.
     */
    public static final String SUAIRTARTEMPDEHUMI = "suAirTarTempDehumi";
    /**
     * The suAirTarTemp base ID with Heat appended.
     */
    public static final String SUAIRTARTEMPHEAT = "suAirTarTempHeat";
    /**
     * The suAirTarTemp base ID with RGT appended.
     */
    public static final String SUAIRTARTEMPRGT = "suAirTarTempRGT";
    /**
     * Differs from SUAIRTARTEMP by lacking Tar and from SUTEMP by including Air, so all three are
     * separate IDs.
     */
    public static final String SUAIRTEMP = "suAirTemp";
}
