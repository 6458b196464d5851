/*
 * Names the command and sensor-reading string values that the client code exchanges with the
 * device service. The `MUFIS_DEVICE_CONTROL_COMMAND_*` strings are passed as the "command" field
 * of `/device/controlDevice` requests. The sensor names are keys for sensor readings.
 */
package com.syvovio.jedge;

public class MufisConsts {
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_reset = "reset";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_scanDevice = "scanDevice";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_stopScanDevice = "stopScanDevice";

    /**
     * addDevice and deleteDevice register or remove a device by its id. The client sends them with
     * a "client_id" field.
     */
    public static final String  MUFIS_DEVICE_CONTROL_COMMAND_addDevice = "addDevice";
    public static final String  MUFIS_DEVICE_CONTROL_COMMAND_deleteDevice = "deleteDevice";


    public static final String MUFIS_DEVICE_CONTROL_COMMAND_turnOn = "turnOn";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_turnOnAll = "turnOnAll";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_turnOff = "turnOff";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_turnOffAll = "turnOffAll";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_setBrightness = "setBrightness";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_adjustBrightness = "adjustBrightness";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_setColorTemperature = "setColorTemperature";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_adjustColorTemperature = "adjustColorTemperature";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_setSaturation = "setSaturation";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_setColorMode = "setColorMode";
    public static final String MUFIS_DEVICE_CONTROL_COMMAND_setFlowMode = "setFlowMode";

    /**
     * Each constant is spelled exactly like the string values above, so `name()` gives the same
     * command text. The enum also has setLighterMode, which has no matching string constant.
     */
    public enum MufisDeviceControlCommand {
        reset,
        scanDevice,
        stopScanDevice,
        addDevice,
        deleteDevice,
        turnOn,
        turnOnAll,
        turnOff,
        turnOffAll,
        setBrightness,
        adjustBrightness,
        setColorTemperature,
        adjustColorTemperature,
        setSaturation,
        setLighterMode,
        setColorMode,
        setFlowMode,


    }

    public static final String MUFIS_SensorInfo_Battery = "Battery";
    public static final String MUFIS_SensorInfo_Activity = "Activity";
    public static final String MUFIS_SensorInfo_Illumination = "Illumination";
    public static final String MUFIS_SensorInfo_Temperature = "Temperature";
    public static final String MUFIS_SensorInfo_Humidity = "Humidity";
    public static final String MUFIS_SensorInfo_Smog = "Smog";
    public static final String MUFIS_SensorInfo_FuelGas = "FuelGas";
    public static final String MUFIS_SensorInfo_Water = "Water";
    public static final String MUFIS_SensorInfo_CarbonDioxide = "CarbonDioxide";
    public static final String MUFIS_SensorInfo_Oxygen = "Oxygen";
    /**
     * The value contains a dot, which a Java identifier cannot, so the constant name uses PM25.
     */
    public static final String MUFIS_SensorInfo_PM25 = "PM2.5";

}
