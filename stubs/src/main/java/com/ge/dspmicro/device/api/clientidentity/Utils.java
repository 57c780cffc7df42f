// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {
    /**
     * The machine's first non-zero hardware address as hex pairs, for example "02:fc:00:00:00:01".
     */
    public static String getDeviceMACAddress() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nic.getHardwareAddress();
                if (mac == null || mac.length != 6 || nic.isLoopback()) {
                    continue;
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : mac) {
                    hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                if (!"00:00:00:00:00:00".equals(hex.toString())) {
                    return hex.toString();
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No hardware address found");
    }
}
