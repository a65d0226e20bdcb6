package com.quanomex.ihealth.Model;

/**
 * Addresses of the account server. The base URL comes from the system property
 * "ihealth.server", so a run points the app at its own server; it defaults to this machine.
 */
public class Constant {
    /** Property that holds the server's base URL, e.g. "http://127.0.0.1:8080". */
    public static final String SERVER_PROPERTY = "ihealth.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    private static String server() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /** URL that takes the login form (email, password, ...). */
    public static String userLogin() {
        return server() + "/api/login";
    }

    /** URL that takes the registration form (name, email, password, ...). */
    public static String userRegistration() {
        return server() + "/api/register";
    }
}
