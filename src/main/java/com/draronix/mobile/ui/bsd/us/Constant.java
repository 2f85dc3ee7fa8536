/*
 * Fixes the build environment selector to PROD among five choices.
 */
package com.draronix.mobile.ui.bsd.us;

public class Constant {

    public  enum Type {
        SQS,
        SQM,
        SQP,
        SLN,
        PROD
    };

    public static final Type type = Type.PROD;


}
