/*
 * Base class for rule policies over PolicyMode inputs: subclasses supply matches and process, and
 * this class gives them static shortcuts to the shared controllers, config, mode, system switch
 * and scene held by ReallinksEventBus. Each accessor reads the bus on every call rather than
 * caching, so a policy sees whatever the bus holds at that moment.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.core.rule.RuleI;
import com.jalnedex.edgehvac.hvac.business.ControllerExtend;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;

import java.util.Map;

public abstract class Policy implements RuleI<PolicyMode, Object> {

    /**
     * Each returns the bus field typed as ControllerExtend, and subclasses cast it to the concrete
     * controller they need, as HexPolicy does with the hex controller.
     */
    protected static ControllerExtend getEnergyController(){return ReallinksEventBus.energyController;}
    protected static ControllerExtend getFreshAirController(){return ReallinksEventBus.freshAirController;}
    protected static ControllerExtend getHexController(){return ReallinksEventBus.hexController;}
    protected static ControllerExtend getHMIController(){return ReallinksEventBus.hmiController;}
    protected static ControllerExtend getSHController(){return ReallinksEventBus.shController;}
    protected static ControllerExtend getSCController(){return ReallinksEventBus.scController;}
    protected static ControllerExtend getExtendController(){return ReallinksEventBus.extendController;}
    protected static ControllerExtend getSprayController(){return ReallinksEventBus.sprayController;}

    protected static Map<String,String> getConfig(){return ReallinksEventBus.getConfig();}
    protected static ModeType getCurrentModeType(){ return ReallinksEventBus.getCurrentModeType(); }
    protected static boolean getCurrentSysSwitch(){ return ReallinksEventBus.getSystemSwitch(); }
    protected static SceneType getCurrentScene(){ return ReallinksEventBus.getScene(); }
    /**
     * The only accessor that writes to the bus; every other method here only reads.
     */
    protected static void setScene(SceneType scene){  ReallinksEventBus.setScene(scene); }

}
