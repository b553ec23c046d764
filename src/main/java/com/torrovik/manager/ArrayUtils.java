/*
 * Copies an ArrayList into an org.json JSONArray by appending each element with put, so the array
 * keeps the list's iteration order.
 */
package com.torrovik.manager;

import org.json.JSONArray;

import java.util.ArrayList;

public class ArrayUtils {
    /**
     * The list's elements in order, for example [3, 7, 12].
     */
    public static JSONArray jsonArrayFromArrayList(ArrayList list) {
        JSONArray array = new JSONArray();
        for (Object object : list) {
            array.put(object);
        }
        return array;
    }
}
