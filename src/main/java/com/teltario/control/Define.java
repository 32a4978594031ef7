/*
 * Holds shared constants: the scan duration and default device name for scanning, characteristic
 * UUID strings, and one-byte type codes that the information classes compare against when choosing
 * which name table applies.
 */
package com.teltario.control;

public class Define {

    public static final long SCAN_MILLIS = 3000; // 停止掃描的延遲時間(單位ms)
    public static final String NAME_TUF_DONGLE = "TUF Dongle"; // 預設要掃描BLE裝置的名稱

    public static final String UUID_REMOTE_CHARACTERISTIC = "0000abd3-0000-1000-8000-00805f9b34fb";
    public static final String UUID_MONITOR_CHARACTERISTIC = "0000abd2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_INFORMATION_CHARACTERISTIC = "0000abd1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_POSTER_CHARACTERISTIC = "0000abd2-0000-1000-8000-00805f9b34fb";

    /**
     * These codes are boxed Byte values. Autoboxing and Byte.valueOf return cached instances for
     * every byte value, so the == test in MonitorInfo.getNameById matches only when the caller's
     * Byte was boxed the same way, not made with new Byte.
     */
    public static final Byte TYPE_INI = (byte)0x01;
    public static final Byte TYPE_POSTER = (byte)0x10;
    public static final Byte TYPE_INFORMATION_BASIC = (byte)0x20;
    public static final Byte TYPE_INFORMATION_ADVANCE = (byte)0x21;
    public static final Byte TYPE_MONITOR_VOLTAGE = (byte)0x30;
    public static final Byte TYPE_MONITOR_TEMPERATURE = (byte)0x31;
    public static final Byte TYPE_MONITOR_FAN = (byte)0x32;
    public static final Byte TYPE_MONITOR_ALL = (byte)0x3F;
    public static final Byte TYPE_REMOTE = (byte)0x40;

}
