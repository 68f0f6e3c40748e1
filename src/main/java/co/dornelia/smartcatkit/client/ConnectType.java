/*
 * Read by MessageClient at each drop; after disconnect() the link never reconnects automatically.
 */
package co.dornelia.smartcatkit.client;

/**
 * CONNECT_AUTO reconnects to the same robot after a drop that the app did not ask for;
 * CONNECT_NORMAL reports it.
 */
public enum ConnectType {
    CONNECT_NORMAL, CONNECT_AUTO
}
