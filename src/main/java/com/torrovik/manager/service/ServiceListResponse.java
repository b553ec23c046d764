/*
 * Parses a list response into items, optional paging and optional deleted IDs. items is created
 * before parsing, so it is never null. paging and deleted stay null when their keys are absent or
 * null.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceListResponse<Type> extends ServiceResponse {
    private static final String TAG = "Torrovik::" + "ServiceListResponse";
    public ArrayList<Type> items;
    public Paging paging;
    public ArrayList<Integer> deleted;

    public ServiceListResponse(ServiceTask.HttpResponse response, Class type) {
        super(response);
        this.items = new ArrayList<>();

        try {
            if (this.jsonObject != null) {
                // All six paging keys are required. A missing one throws to the outer catch after
                // paging has been assigned, which leaves it partly filled and skips data and
                // deleted.
                if (this.jsonObject.has("paging") && !this.jsonObject.isNull("paging")) {
                    JSONObject paging = this.jsonObject.getJSONObject("paging");

                    this.paging = new Paging();
                    this.paging.page = paging.getInt("page");
                    this.paging.limit = paging.getInt("limit");
                    this.paging.itemCount = paging.getInt("itemCount");
                    this.paging.pageCount = paging.getInt("pageCount");
                    this.paging.previous = paging.getString("previous");
                    this.paging.next = paging.getString("next");
                }

                if (this.jsonObject.has("data") && !this.jsonObject.isNull("data")) {
                    JSONArray data = this.jsonObject.getJSONArray("data");

                    // An element that fails mid-array stops the loop but keeps the items already
                    // added.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject itemData = data.getJSONObject(i);
                        ServiceObject item = (ServiceObject) type.getConstructor().newInstance();
                        item.fromJSONObject(itemData);
                        // List items are marked unsaturated, unlike the single item in
                        // ServiceGetResponse.
                        item.saturated = false;
                        this.items.add((Type) item);
                    }
                }

                if (this.jsonObject.has("deleted") && !this.jsonObject.isNull("deleted")) {
                    JSONArray data = this.jsonObject.getJSONArray("deleted");
                    this.deleted = new ArrayList<>();

                    for (int i = 0; i < data.length(); i++) {
                        Integer item = data.getInt(i);
                        this.deleted.add(item);
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    public static class Paging {
        public Integer page;
        public Integer limit;
        public Integer itemCount;
        public Integer pageCount;
        public String previous;
        public String next;

        /**
         * page must be non-null.
         */
        public Boolean isFirstPage() {
            return this.page.equals(1);
        }

        /**
         * Example: itemCount 0 counts as last whatever the page. Page 3 with pageCount 2 is also
         * last through the greater-than clause.
         */
        public Boolean isLastPage() {
            return this.itemCount == 0 || this.page.equals(this.pageCount) || this.page > this.pageCount;
        }

        /**
         * Example: page 2 of 4 gives 0.5. With pageCount 0, the double division yields infinity
         * rather than throwing.
         */
        public Double getProgress() {
            return (double) this.page / (double) this.pageCount;
        }
    }
}
