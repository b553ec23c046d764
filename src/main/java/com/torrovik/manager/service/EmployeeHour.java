package com.torrovik.manager.service;

/**
 * Plain data record for one day's start and finish times and working flag; the two constants are
 * values for type.
 */
public class EmployeeHour extends ServiceObject {
    public static final String TYPE_CURRENT = "hour";
    public static final String TYPE_DEFAULT = "defaultHour";

    public Integer day;
    public Integer date;
    public Integer startTime;
    public Integer finishTime;
    public Boolean working;
    public String label;
    public String type;
}
