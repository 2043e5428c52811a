/*
 * Holds two custom permission name strings as constants in a nested permission class, for
 * reference from code.
 */
package com.belmetix.app;

public final class Manifest
{
    public static final class permission
    {
        public final static java.lang.String  C2D_MESSAGE = "com.belmetix.app.permission.C2D_MESSAGE";
        public final static java.lang.String  BROADCAST = "com.belmetix.app.permission.BROADCAST";
    }

}
