package com.torrovik.manager.service;

/**
 * Plain data record for one employee break: its day or date, start time, duration and label.
 */
public class EmployeeBreak extends ServiceObject {
  public Integer idEmployeeBreak;
  public Integer day;
  public Integer date;
  public Integer time;
  public Integer duration;
  public Integer idEmployeeDefaultBreak;
  public String label;
}
