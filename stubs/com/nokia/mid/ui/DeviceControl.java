package com.nokia.mid.ui;

// Stand-in for the phone's backlight control, which this machine lacks.
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
