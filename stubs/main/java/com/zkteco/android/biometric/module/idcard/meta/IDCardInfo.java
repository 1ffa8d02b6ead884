package com.zkteco.android.biometric.module.idcard.meta;

/** Stand-in for the ID card reader's SDK (a device): the data read from an ID card. */
public class IDCardInfo {
    public String name, sex, nation, birth, address, id, depart, validityTime;

    public String getName() { return name; }
    public String getSex() { return sex; }
    public String getNation() { return nation; }
    public String getBirth() { return birth; }
    public String getAddress() { return address; }
    public String getId() { return id; }
    public String getDepart() { return depart; }
    public String getValidityTime() { return validityTime; }
}
