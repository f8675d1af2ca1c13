package com.nortavo.caitu;

public final class Manifest {
    public static final class permission {
        /**
         * JPush message permission, named under the com.nortavo.caitu package prefix.
         */
        public static final String JPUSH_MESSAGE="com.nortavo.caitu.permission.JPUSH_MESSAGE";
    }
}
