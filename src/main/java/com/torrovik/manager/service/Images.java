/*
 * Groups four image-size strings into one value object, filled like other service objects.
 */
package com.torrovik.manager.service;

public class Images extends ServiceObject {

    public String square;
    public String small;
    public String medium;
    public String large;

}
