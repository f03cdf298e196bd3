/*
 * Holds the app's C2D_MESSAGE permission name as one string constant.
 */
package com.quadebex.otogiprod;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.google.FirebaseUnityMessagingTestApp.dev.permission.C2D_MESSAGE";
    }
}
