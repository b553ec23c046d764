/*
 * Holds a server-built report and loads it through three calls. all lists the available reports as
 * ReportInfo, build requests one by type, and link fetches any path under the API host. A Report
 * carries a title, date navigation, summary items and links, filters with selectable values, and
 * sections made of lines with fields and links. Each call catches a parse exception while building
 * its response and returns null in its place.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;
import java.util.Date;

/**
 * Report
 */
public class Report extends ServiceModel {

    public static class ReportInfo extends ServiceModel {
        public String name;
        public String type;
        public String information;
    };
    public static class DateScope extends ServiceObject {
        public String name;
        public Boolean active;
        public String scopeLabel;
        public String key;
        public String url;

        /**
         * A DateScope converts to a string as its scopeLabel, not its name or key.
         */
        @Override
        public String toString() {
            return scopeLabel;
        }
    };
    public static class Dates extends ServiceObject {
        public String previousDateUrl;
        public String nextDateUrl;
        public String customDateUrl;
        public String scopeLabel;
    };

    public static class SummaryLink extends ServiceObject {
        public String title;
        public String url;
    };
    public static class SummaryItem extends ServiceObject {
        public String title;
        public String value;
    };

    public static class Filter extends ServiceObject {
        public String name;
        public String code;
        public ArrayList<Value> values;

        public static class Value extends ServiceObject {
            public String title;
            public String value;
            public String url;
            public Boolean active;
        }
    };


    /**
     * A Section names its columns in fieldNames and holds Lines, each with an item, a list of
     * field strings and its own links.
     */
    public static class Section extends ServiceObject {
        public String title;
        public String itemName;
        public ArrayList<String> fieldNames;
        public ArrayList<Line> lines;

        public static class Line extends ServiceObject {
            public String item;
            public ArrayList<String> fields;
            public ArrayList<Link> links;

            public static class Link extends ServiceObject {
                public String title;
                public String url;
            }
        }
    }

    public String title;
    public String infoLabel;

    public Dates dates;
    public ArrayList<DateScope> dateScopes;

    public Boolean canModifyDates;
    public Date date;

    public ArrayList<SummaryItem> summaryItems;
    public ArrayList<SummaryLink> summaryLinks;

    public ArrayList<Section> sections;
    public ArrayList<Filter> filters;

    public void all(ServiceTaskResponseHandler<ServiceListResponse<Report.ReportInfo>> responseHandler) {
        new ServiceTask<ServiceListResponse<Report.ReportInfo>>(new ServiceTaskHandler<ServiceListResponse<Report.ReportInfo>>() {
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/all");
            }
            public ServiceListResponse<Report.ReportInfo> getResponse(ServiceTask.HttpResponse response) {
                // A parse failure is caught here and null is returned, so the exception does not
                // propagate out of getResponse.
                try {
                    return new ServiceListResponse<Report.ReportInfo>(response, Report.ReportInfo.class);
                } catch (Exception exception) {
                    return null;
                }
            }

        }, responseHandler).executeOnExecutor(getExecutor());
    }

    public void build(final String type, ServiceTaskResponseHandler<ServiceGetResponse<Report>> responseHandler) {
        new ServiceTask<ServiceGetResponse<Report>>(new ServiceTaskHandler<ServiceGetResponse<Report>>() {
            public ServiceTask.HttpRequest getRequest() {
                // type is appended to the query without URL encoding, so it must already be
                // URL-safe.
                return new Auth.HttpGet(getModelBaseURL() + "/build?type=" + type);
            }
            public ServiceGetResponse<Report> getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceGetResponse<Report>(response, Report.class);
                } catch (Exception exception) {
                    return null;
                }
            }

        }, responseHandler).executeOnExecutor(getExecutor());
    }

    public void link(final String link, ServiceTaskResponseHandler<ServiceGetResponse<Report>> responseHandler) {
        new ServiceTask<ServiceGetResponse<Report>>(new ServiceTaskHandler<ServiceGetResponse<Report>>() {
            public ServiceTask.HttpRequest getRequest() {
                // Unlike all and build, this joins the path to the API host rather than the model
                // base URL, so link must be a full path from the host root, including any query
                // string.
                return new Auth.HttpGet(getApiHostURL() + link);
            }
            public ServiceGetResponse<Report> getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceGetResponse<Report>(response, Report.class);
                } catch (Exception exception) {
                    return null;
                }
            }

        }, responseHandler).executeOnExecutor(getExecutor());
    }
}
