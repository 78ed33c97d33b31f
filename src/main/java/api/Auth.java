package api;

/**
 * Marker type for the credentials a login form submits; RegisterDeviceTask sends them to the
 * server.
 */
public interface Auth {}
