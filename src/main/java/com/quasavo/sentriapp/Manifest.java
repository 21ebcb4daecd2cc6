package com.quasavo.sentriapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated class. Change the manifest rather than editing this file.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.quasavo.sentriapp.permission.C2D_MESSAGE";
    }
}
