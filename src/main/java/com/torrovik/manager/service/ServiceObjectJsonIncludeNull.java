package com.torrovik.manager.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 *  Sometimes certain variable need to be marked null, some setters on
 *  the database actually validate to check whether or not the field
 *  is not supplied. By default they will NOT be added to the jsonObject.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceObjectJsonIncludeNull {}
