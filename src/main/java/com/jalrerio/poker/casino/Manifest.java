/*
 * Holds the package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.jalrerio.poker.casino;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalrerio.poker.casino.permission.C2D_MESSAGE";
    }
}
