package com.hc.so;

/** Stand-in for the handheld's power-line control (a device); it keeps the line states. */
public class HcPowerCtrl {

    private static int sCtrl, sPower;

    public void identityCtrl(int on) {
        sCtrl = on;
    }

    public void identityPower(int on) {
        sPower = on;
    }
}
