/*
 * Holds the error codes sent back to callers as strings, grouped by leading digit: 1xxx for media
 * and player lookups, 2xxx for audio requests, 3xxx for uploads and 4xxx for tasks.
 */
package com.cl.app.videoflutter.types;

public class CLVideoError {

    /**
     * Codes are Strings, not ints, so callers must compare them with equals rather than ==.
     */
    public static final String ERR_NO_ACTIVITY              = "1001";
    public static final String ERR_MEDIA_NOT_FIND           = "1002";
    public static final String ERR_THUMBNAIL_GET_FAILED     = "1003";
    public static final String ERR_VIDEO_INFO_GET_FAILED    = "1004";
    public static final String ERR_PLAYER_NOT_PREPARED      = "1005";
    public static final String ERR_PLAYER_ID_NOT_FOUND      = "1006";
    public static final String ERR_PLAYER_CREATE_FAILED     = "1007";
    /**
     * The 1100 block keeps video info and seek outcomes apart from the 1001 to 1007 player errors.
     */
    public static final String ERR_VIDEO_INFO_NOT_FOUND     = "1100";
    public static final String ERR_VIDEO_SEEK_CANCELLED     = "1101";
    public static final String ERR_REQUEST_AUDIO_FAILED     = "2001";
    public static final String ERR_RELEASE_AUDIO_FAILED     = "2002";
    public static final String ERR_CANCEL_UPLOAD_BY_NEW_TASK= "3001";
    public static final String ERR_UPLOAD_FAILED            = "3002";
    public static final String ERR_UPLOAD_TOKEN_EXPIRED     = "3003";
    public static final String ERR_UPLOAD_TIMEOUT           = "3004";
    public static final String ERR_UPLOAD_CANCEL            = "3005";
    public static final String ERR_ONLY_ONE_TASK            = "4001";
    public static final String ERR_TASK_CANCEL              = "4002";
    public static final String ERR_TASK_FAILED              = "4003";
}
