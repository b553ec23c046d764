/*
 * Declares an empty class with no fields or methods.
 */
package com.torrovik.manager;

public class JSONUtils {
}
