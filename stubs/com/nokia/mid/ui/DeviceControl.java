/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the
 * device's vibration motor and lights. It only keeps what the device was told to do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    static boolean vibrating;
    static long lightsOffTime;

    public static void startVibra(int frequency, long duration) {
        vibrating = frequency > 0 && duration > 0;
    }

    public static void stopVibra() {
        vibrating = false;
    }

    public static void flashLights(long duration) {
        lightsOffTime = System.currentTimeMillis() + duration;
    }
}
