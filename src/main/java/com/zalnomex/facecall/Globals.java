package com.zalnomex.facecall;

/**
 * Holds app-wide constants only. The private constructor below keeps it from being instantiated.
 */
public class Globals {

    // Not allow to create object of this class
    private Globals() { }

    // Messangers
    public static final int QA3D_ID_MESSANGER = 12;
    public static final int QA3D_ID_3PARTY = 13;
    public static final int QA3D_ID_LOCATION = 14;

    // Google account-type for find all account currently on device
    public final static String GOOGLE_ACCOUNT_TYPE = "com.google";

    // User shared preferences file
    public final static String USER_SHARED_FILE_NAME = "facecallshared";

    public final static int DOWNLOAD_ICON_FAILED = 510;

}
