/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.quanomex.ihealth;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.quanomex.ihealth.permission.C2D_MESSAGE";
    }
}
