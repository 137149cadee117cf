// Stand-in: the OpenVPN for Android remote API, outside code; only the members the app calls.
package de.blinkt.openvpn.api;

import android.content.Intent;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    Intent prepare(in String packagename);
    Intent prepareVPNService();
    void startVPN(in String inlineconfig);
    void disconnect();
    void registerStatusCallback(in IOpenVPNStatusCallback cb);
}
