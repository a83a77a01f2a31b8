/*
 * Holds the string for the app's C2D_MESSAGE permission.
 */
package com.selveno.qrscanner;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selveno.qrscanner.permission.C2D_MESSAGE";
    }
}
