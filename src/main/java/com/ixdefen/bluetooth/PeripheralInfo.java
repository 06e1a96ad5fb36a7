/*
 * Mutable holder for one discovered device's address, name, type and four firmware version
 * numbers.
 */
package com.ixdefen.bluetooth;

public class PeripheralInfo {
    public String name;
    public String address;
    public int deviceType;
    public int firmwareMajorVersion;
    public int firmwareProtocolVersion;
    public int firmwareMinorVersion;
    public int firmwareDebugVersion;
}
