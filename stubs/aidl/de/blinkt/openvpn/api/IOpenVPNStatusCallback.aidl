// Stand-in: the status callback of the OpenVPN for Android remote API, outside code; only the member the app calls.
package de.blinkt.openvpn.api;

interface IOpenVPNStatusCallback {
    oneway void newStatus(in String uuid, in String state, in String message, in String level);
}
