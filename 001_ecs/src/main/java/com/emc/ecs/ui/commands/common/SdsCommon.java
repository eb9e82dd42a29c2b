/*
 * Static constants with no state, in the units their names give (seconds, megabytes, characters).
 * The MAX_ values limit IP and device counts per SDS and the length of an SDS name.
 */
package com.emc.ecs.ui.commands.common;

/**
 * Constants shared between the different SDS panels
 */
public class SdsCommon {

    public static final int DEFAULT_SDS_PORT = 7072;

    public static final int DEFAULT_DEV_TEST_TIME_IN_SEC = 10;

    public static final int MAX_IPS_PER_SDS = 8;
    public static final int MAX_DEVS_PER_SDS = 32;
    public static final int TEST_TIMEOUT_DEFAULT = 10;
    public static final String SDS_NAME_CHANGED_EVENT = "AddSdsPanel_SdsNameChanged";
    public static final String DEFAULT_SDS_NAME = "";
    public static final int MAX_CHARS_FOR_SDS_NAME = 32;
    public static final int DEFAULT_RAM_CACHE_SIZE_IN_MB = 128;

}
