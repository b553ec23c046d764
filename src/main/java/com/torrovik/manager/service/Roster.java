/*
 * Client model of a weekly roster. It is fetched with week and written back one EmployeeRoster at
 * a time with save, while the break methods send single break changes as JSON PUT bodies. Each
 * call builds a ServiceTask whose request is created in getRequest, runs it on getExecutor(), and
 * hands the parsed response to the caller's handler. Nested types model each employee's roster as
 * a current week of CurrentDay entries plus a DefaultData block of repeating DefaultWeek and
 * DefaultDay templates.
 */
package com.torrovik.manager.service;

import android.util.Log;

import com.torrovik.manager.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Roster extends ServiceModel {
    private static final String TAG = "Torrovik::" + Roster.class.getSimpleName();
    public static final String BreakAddedNotification = "BreakAddedNotification";
    public static final String BreakMovedNotification = "BreakMovedNotification";
    public static final String BreakDeletedNotification = "BreakDeletedNotification";

    public Integer date;
    public ArrayList<RosterDate> dates;
    @ServiceObjectJsonIgnore
    public String dateLabel;

    public ArrayList<EmployeeRoster> rosters;

    public Roster() { }

    /**
     * Returns 2 in place of ServiceModel's own value for this model.
     */
    @Override
    public Integer getModelApiVersion() {
        return 2;
    }

    /**
     * The date is converted with DateUtils.dateToYMD once, at call time, so later edits to the
     * passed Date do not reach the request. The reply is parsed into a separate Roster, and this
     * instance is not modified.
     */
    public void week(final Date date, ServiceTaskResponseHandler<ServiceGetResponse<Roster>> responseHandler) {
        final int ymdDate = DateUtils.dateToYMD(date);

        ServiceTask<ServiceGetResponse<Roster>> task = new ServiceTask<ServiceGetResponse<Roster>>(new ServiceTaskHandler<ServiceGetResponse<Roster>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/week?date=" + String.valueOf(ymdDate);
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<Roster> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<Roster>(response, Roster.class);
            }
        }, responseHandler);
        task.executeOnExecutor(getExecutor());
    }

    /**
     * PUTs employeeRoster.jsonObject() to /save as the JSON body. Serialisation happens inside
     * getRequest, so the body reflects the roster at that moment.
     */
    public void save(final Roster.EmployeeRoster employeeRoster, ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTask<ServiceResponse> task = new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPut request = new Auth.HttpPut(getModelBaseURL() + "/save");
                request.setHeader("Content-type", "application/json");
                request.setBody(employeeRoster.jsonObject().toString());
                return request;
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceResponse(response);
            }
        }, responseHandler);
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Dates are sent as whole seconds because getTime()/1000 drops the milliseconds; a Date at
     * 90,500 ms is sent as 90. time, duration and label are objects, so org.json's put leaves the
     * key out of the body when one of them is null.
     */
    public void moveBreak(final EmployeeBreak employeeBreak, final Date fromDate, final Date toDate, final Employee employee, final Integer time, final Integer duration, final String label, ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTask<ServiceResponse> task = new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("break", employeeBreak.jsonObject());
                    jsonObject.put("fromDate", fromDate.getTime() / 1000);
                    jsonObject.put("toDate", toDate.getTime() / 1000);
                    jsonObject.put("time", time);
                    jsonObject.put("duration", duration);
                    jsonObject.put("label", label);
                    jsonObject.put("employee", employee.jsonObject());
                    Auth.HttpPut request = new Auth.HttpPut(getModelBaseURL() + "/moveBreak");
                    request.setHeader("Content-type", "application/json");
                    request.setBody(jsonObject.toString());
                    return request;
                } catch (Exception ex) {
                    Log.d(TAG, "exception: " + ex.toString());
                    return null;
                }
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceResponse(response);
            }
        }, responseHandler);
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Uses the same body layout as moveBreak, without break, fromDate and toDate, and with a
     * single date in seconds. Unlike the other break calls, the reply is parsed as an
     * EmployeeBreak.
     */
    public void newBreak(final Date date, final Employee employee, final Integer time, final Integer duration, final String label, ServiceTaskResponseHandler<ServiceGetResponse<EmployeeBreak>> responseHandler) {
        ServiceTask<ServiceGetResponse<EmployeeBreak>> task = new ServiceTask<ServiceGetResponse<EmployeeBreak>>(new ServiceTaskHandler<ServiceGetResponse<EmployeeBreak>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("date", date.getTime() / 1000);
                    jsonObject.put("time", time);
                    jsonObject.put("duration", duration);
                    jsonObject.put("label", label);
                    jsonObject.put("employee", employee.jsonObject());
                    Auth.HttpPut request = new Auth.HttpPut(getModelBaseURL() + "/newBreak");
                    request.setHeader("Content-type", "application/json");
                    request.setBody(jsonObject.toString());
                    return request;
                } catch (Exception ex) {
                    Log.d(TAG, "exception: " + ex.toString());
                    return null;
                }
            }

            @Override
            public ServiceGetResponse<EmployeeBreak> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<EmployeeBreak>(response, EmployeeBreak.class);
            }
        }, responseHandler);
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Sends only the break and the date (in seconds) as a PUT to /deleteBreak, not as an HTTP
     * DELETE. The reply is parsed only as a plain ServiceResponse.
     */
    public void deleteBreak(final EmployeeBreak employeeBreak, final Date date, ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTask<ServiceResponse> task = new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("break", employeeBreak.jsonObject());
                    jsonObject.put("date", date.getTime() / 1000);
                    Auth.HttpPut request = new Auth.HttpPut(getModelBaseURL() + "/deleteBreak");
                    request.setHeader("Content-type", "application/json");
                    request.setBody(jsonObject.toString());
                    return request;
                } catch (Exception ex) {
                    Log.d(TAG, "exception: " + ex.toString());
                    return null;
                }
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceResponse(response);
            }
        }, responseHandler);
        task.executeOnExecutor(getExecutor());
    }

    /**
     * rosterFrequency and rosterWeek start at FREQUENCY_WEEKLY and WEEK_A. The week constants run
     * from 1 to 4, while the frequency constants are 1, 2 and 4.
     */
    public static class EmployeeRoster extends ServiceObject {
        public static final Integer FREQUENCY_WEEKLY = 1;
        public static final Integer FREQUENCY_FORTNIGHTLY = 2;
        public static final Integer FREQUENCY_MONTHLY = 4;

        public static final String TYPE_DEFAULT = "default";
        public static final String TYPE_NONE = "none";
        public static final String TYPE_OVERRIDE = "override";

        public static final Integer WEEK_A = 1;
        public static final Integer WEEK_B = 2;
        public static final Integer WEEK_C = 3;
        public static final Integer WEEK_D = 4;

        public Integer rosterFrequency = FREQUENCY_WEEKLY;
        public String rosterFrequencyLabel;
        public Integer rosterWeek = WEEK_A;
        public String rosterWeekLabel;

        public Employee employee;

        public static class CurrentDay extends ServiceObject {
            public Integer date;
            @ServiceObjectJsonIgnore
            public String dateLabel;

            public EmployeeHour hour;
            @ServiceObjectJsonIgnore
            public EmployeeHour defaultHour;

            public ArrayList<EmployeeBreak> breaks;
            @ServiceObjectJsonIgnore
            public ArrayList<EmployeeBreak> defaultBreaks;

            @ServiceObjectJsonIgnore
            public  String type;
        }

        public DefaultData defaultWeek;

        public ArrayList<CurrentDay> currentWeek;

        public static class DefaultData extends ServiceObject {
            public Integer frequency = FREQUENCY_WEEKLY;
            public ArrayList<DefaultWeek> weeks;

            /**
             * Scans weeks in order and returns the first DefaultWeek whose week equals the
             * argument, or null if none matches or the argument is null. With weeks holding 1 and
             * 2, getWeek(2) returns the second entry and getWeek(3) returns null. Integer.equals
             * compares values, but weeks must be non-null and every entry needs a non-null week,
             * or the scan throws.
             */
            public DefaultWeek getWeek(Integer week) {
                DefaultWeek result = null;
                for (Roster.EmployeeRoster.DefaultWeek _week : weeks) {
                    if (_week.week.equals(week)) {
                        result = _week;
                        break;
                    }
                }
                return result;
            }
        }

        /**
         * week starts at WEEK_A, the key getWeek matches against; days holds that week's
         * DefaultDay templates.
         */
        public static class DefaultWeek extends ServiceObject {
            public Integer week = WEEK_A;
            @ServiceObjectJsonIgnore
            public  String weekLabel;

            public ArrayList<DefaultDay> days;

        }

        public static class DefaultDay extends ServiceObject {
            public Integer day;
            @ServiceObjectJsonIgnore
            public String dayLabel;

            public EmployeeHour hour;

            public ArrayList<EmployeeBreak> breaks;
            @ServiceObjectJsonIgnore
            public  String type;
        }
    }

    /**
     * Integer date with its display label; Roster.dates holds these entries.
     */
    public static class RosterDate extends ServiceObject {
        public Integer date;
        @ServiceObjectJsonIgnore
        public  String dateLabel;
    }
}
