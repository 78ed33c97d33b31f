/*
 * Holds an email and password pair that serves as the Auth value for device registration.
 */
package api;

public final class Credentials implements Auth {
    public String email;
    public String password;
}
