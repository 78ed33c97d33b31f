/*
 * Declares six outcome constants for an image fetch; the enum has no fields or methods.
 */
package api;

public enum ImageFetchResult {
  OK,
  NETWORK_FAILURE,
  KODIAK_NO_IMAGE,
  HTTP_ERROR,
  IMAGE_ERROR,
  LOCAL_FILE_ERROR
}
