/*
 * Holds two custom permission names scoped to this package as string constants.
 */
package com.ixdatia.customer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixdatia.customer.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.ixdatia.customer.permission.MAPS_RECEIVE";
    }
}
