package com.belnevio;

import decoder.StringDecoder;

public final class BuildConfig {
    // Counter and value driving the opaque state checks in the static initializer.
    public static int stateCounter;

    public static int offsetOne = 1;

    public static int divisorTwo = 2;

    public static int stateValue;
    public static int modulusTwo() {
        return 2;
    }

    public static int modulusFour() {
        return 4;
    }
    public static final String LIBRARY_PACKAGE_NAME;
    @Deprecated
    public static final String APPLICATION_ID;
    public static final String BUILD_TYPE;
    public static final String FLAVOR;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME;
    public static final boolean DEBUG = false;

    public static final String FLAVOR_default;
    public static final String FLAVOR_guarded;

    public static final String VERSION_BUILD_FLAVOR;

    public static final String PROTECTION_STATUS;
    public static final String VERSION_INMOBILE;

    public static final String VERSION_LIBINAUTH;

    static {
        stateCounter = 3;
        LIBRARY_PACKAGE_NAME = StringDecoder.decode("", (char) 10, (char) 2);
        APPLICATION_ID = StringDecoder.decodeExtended("", (char) 146, '(', '\u0001');
        BUILD_TYPE = StringDecoder.decodeExtended("", (char) 252, 'P', '\u0002');
        FLAVOR = StringDecoder.decode("", (char) 236, '\u0003');
        int firstCheck = ((offsetOne + stateCounter) * stateCounter) % modulusTwo();
        if (((offsetOne + stateCounter) * stateCounter) % divisorTwo != stateValue) {
            stateCounter = 22;
            stateValue = modulusFour();
        }
        if (firstCheck != stateValue) {
            stateCounter = 66;
            stateValue = modulusFour();
        }

        VERSION_NAME = StringDecoder.decodeExtended("", (char) 95, '\t', '\u0001');

        FLAVOR_default = StringDecoder.decode("", (char) 8, '\u0003');
        FLAVOR_guarded = StringDecoder.decode("", (char) 184, '\u0005');

        VERSION_BUILD_FLAVOR = StringDecoder.decodeExtended("", (char) 155, 'T', '\u0001');

        PROTECTION_STATUS = StringDecoder.decodeExtended("", (char) 235, (char) 157, '\u0001');
        VERSION_INMOBILE = StringDecoder.decode("", (char) 9, '\u0001');
        if ((stateCounter * (offsetOne + stateCounter)) % modulusTwo() != stateValue) {
            stateCounter = 51;
            stateValue = modulusFour();
        }
        VERSION_LIBINAUTH = StringDecoder.decodeExtended("", (char) 96, (char) 146, '\u0003');
    }

}
