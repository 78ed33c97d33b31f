/*
 * Marker type for the registration listener; it declares no methods.
 */
package api;

public interface RegisterListener {}
