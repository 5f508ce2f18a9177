/*
 * Holds the app's custom Android permission names as string constants, grouped under a nested
 * permission class for lookup.
 */
package com.cl.app.renrenyue;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.cl.app.renrenyue.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.cl.app.renrenyue.permission.MIPUSH_RECEIVE";
        public static final String MESSAGE = "com.cl.app.renrenyue.push.permission.MESSAGE";
    }
}
