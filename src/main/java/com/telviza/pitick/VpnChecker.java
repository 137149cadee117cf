/*
 * Two independent checks for a running VPN: isVpnOn asks ConnectivityManager whether any network
 * carries the VPN transport, and probeVpnGateway scans local network interfaces by name. Both
 * return false on any error instead of throwing.
 */
package com.telviza.pitick;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.NetworkInterface;
import java.util.Collections;

/** VPN 是否已连上：系统网络状态 + 本机隧道网卡。 */
public final class VpnChecker {
    private VpnChecker() {}

    public static boolean isVpnOn(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // One VPN-transport network among all of them is enough; a null manager or any
            // exception yields false.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 有已启用、非回环、带地址的 tun/ppp/wg 网卡即视为隧道已建立。 */
    public static boolean probeVpnGateway() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // String.valueOf turns a null name into the text null, which matches no prefix; an
                // up tun0 with an address counts, while wlan0 or a down tun0 is skipped.
                String name = String.valueOf(ni.getName()).toLowerCase();
                if (!ni.isUp() || ni.isLoopback()) continue;
                if (!name.startsWith("tun") && !name.startsWith("ppp") && !name.startsWith("wg")) continue;
                if (ni.getInetAddresses().hasMoreElements()) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
