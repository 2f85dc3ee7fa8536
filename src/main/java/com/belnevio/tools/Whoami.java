package com.belnevio.tools;

import decoder.StringDecoder;

public class Whoami {

    public static int baseValue() {
        return 41;
    }

    public static int divisor = 2; // Divisor for modulo operation.
    public static int seed = 84; // Initial seed value.
    public static int offset = 1; // Offset value.
    public static int expectedRemainder;


    public static boolean isApplicationProtected() {

            boolean tmpCheck = false;

            if (Whoami.class.getCanonicalName().contains(StringDecoder.decodeWithThreeKeys("", '\u0093', '\u00f0', '\u0002'))) {
                tmpCheck = true;
            }

        int result = seed * (seed + offset);
        if ( (offset + baseValue())*baseValue() % divisor != expectedRemainder){
            seed = 53;
            expectedRemainder = baseValue();
        }

        if ( result % divisor != 0 ){
            seed = baseValue();
            offset = baseValue();
        }
        if ( (seed + offset)*seed % divisor != expectedRemainder){
            seed = baseValue();
            expectedRemainder = 90;
        }

        return !tmpCheck;
    }
}
