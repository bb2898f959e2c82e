/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.quarobex.familyprayers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quarobex.familyprayers.permission.C2D_MESSAGE";
    }
}
