/*
 * Three connection states; their declaration order fixes each constant's ordinal value.
 */
package unnamed;

public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }
