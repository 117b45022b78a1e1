/*
 * Pairs a network name with its key; WiFiInfo reads the package-visible fields directly to check
 * their lengths.
 */
package com.peldenex.wifi.protocol;

public class WiFiInfoSSID {
    String name;
    String key;

    public WiFiInfoSSID(String aName, String aKey) {
        name = aName;
        key = aKey;
    }

    public WiFiInfoSSID() {
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
