package com.talrator.AndroidApp;

/*
 * Used to reference the custom permission for GCM
 * 
 */
public final class Manifest {
    
    /**
     * Nested like the generated Manifest.permission, so callers write
     * Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talrator.gcm.permission.C2D_MESSAGE";
    }
}
