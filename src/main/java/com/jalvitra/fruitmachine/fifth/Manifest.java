/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.jalvitra.fruitmachine.fifth;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE 		 = "com.jalvitra.fruitmachine.fifth.permission.C2D_MESSAGE";
    }
}
