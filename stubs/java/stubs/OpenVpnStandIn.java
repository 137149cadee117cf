/*
 * Stand-in for OpenVPN for Android (package de.blinkt.openvpn) and its remote API service, in
 * process under Robolectric: the package manager lists the app and a service for the API action,
 * and binding that service hands this Stub. startVPN brings a VPN network up in Robolectric's
 * ConnectivityManager and reports CONNECTED to the registered callbacks; disconnect takes it down.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.RemoteException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public final class OpenVpnStandIn extends IOpenVPNAPIService.Stub {
    public static final String PKG = "de.blinkt.openvpn";
    public static final String ACTION = "de.blinkt.openvpn.api.IOpenVPNAPIService";
    public static final ComponentName API = new ComponentName(PKG, PKG + ".api.ExternalOpenVPNService");

    /** The profiles startVPN was given, in order. */
    public final List<String> configs = new ArrayList<>();
    public int disconnects = 0;
    /** False until the user allows the app: prepare then answers the confirm screen's intent. */
    public boolean allowed = true;
    /** False: the engine never gets the tunnel up. */
    public boolean connects = true;

    private final List<IOpenVPNStatusCallback> callbacks = new ArrayList<>();
    private final ConnectivityManager cm;
    private final Network vpn = ShadowNetwork.newInstance(4242);

    private OpenVpnStandIn(Context ctx) {
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static OpenVpnStandIn install(Context ctx) {
        OpenVpnStandIn api = new OpenVpnStandIn(ctx);
        HostApps.install(ctx, PKG, "OpenVPN for Android");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(API);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(API, new IntentFilter(ACTION));
        shadowOf((Application) ctx.getApplicationContext()).setComponentNameAndServiceForBindService(API, api);
        return api;
    }

    public boolean isUp() {
        for (Network n : cm.getAllNetworks()) if (n.equals(vpn)) return true;
        return false;
    }

    @Override public Intent prepare(String packageName) {
        return allowed ? null : new Intent().setClassName(PKG, PKG + ".api.ConfirmDialog");
    }

    /**
     * Always returns null here, so the VPN permission screen never appears; the real service
     * returns the system's VpnService.prepare intent while that permission is missing.
     */
    @Override public Intent prepareVPNService() {
        return null;
    }

    @Override public void startVPN(String config) throws RemoteException {
        configs.add(config);
        if (!connects) { report("CONNECTING"); return; }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        report("CONNECTED");
    }

    @Override public void disconnect() throws RemoteException {
        disconnects++;
        shadowOf(cm).removeNetwork(vpn);
        report("NOPROCESS");
    }

    @Override public void registerStatusCallback(IOpenVPNStatusCallback cb) {
        if (!callbacks.contains(cb)) callbacks.add(cb);
    }

    private void report(String state) throws RemoteException {
        for (IOpenVPNStatusCallback cb : callbacks) cb.newStatus("stand-in", state, state.toLowerCase(), "LEVEL_" + state);
    }
}
