/*
 * Defines notification delivery codes and maps each one to a display title.
 */
package com.torrovik.manager.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class Notifications {

    public static final Integer SEND_NONE = 0;
    public static final Integer SEND_ALL = 1;
    public static final Integer SEND_EMAIL = 2;
    public static final Integer SEND_SMS = 3;
    public static final Integer SEND_EMAIL_PREFERRED = 4;
    public static final Integer SEND_SMS_PREFERRED = 5;

    /**
     * Builds a new LinkedHashMap on every call, so a caller may change its copy, and iteration
     * follows the order in which the entries are put below.
     */
    public static Map<Integer,String> sendTypes() {
        LinkedHashMap<Integer,String> sendTypes = new LinkedHashMap<>();
        sendTypes.put(SEND_NONE, "None");
        sendTypes.put(SEND_ALL, "All");
        sendTypes.put(SEND_EMAIL, "Email only");
        sendTypes.put(SEND_SMS, "SMS only");
        sendTypes.put(SEND_EMAIL_PREFERRED, "Email preferred");
        sendTypes.put(SEND_SMS_PREFERRED, "SMS preferred");
        return sendTypes;
    }

    /**
     * Returns null for a null or unknown code such as 9.
     */
    public static String titleForSendType(Integer type) {
        return sendTypes().get(type);
    }

}
