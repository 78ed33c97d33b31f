/*
 * Holds a badge lookup outcome: success with a URI, or, through failure(), an error message and a
 * null URI.
 */
package api;

import android.net.Uri;

public final class BadgeResult {

  public BadgeResult(boolean success, Uri uri, String error) {
    this.success = success;
    this.uri = uri;
    this.errorMessage = error;
  }

  public boolean success;
  public Uri uri;
  public String errorMessage;

  public static BadgeResult failure(String message) {
    return new BadgeResult(false, null, message);
  }

}
