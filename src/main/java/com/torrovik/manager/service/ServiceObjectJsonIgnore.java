package com.torrovik.manager.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 *  Sometimes certain variable travel through our code that we don't
 *  want to push back to the server, these are annotations cannot
 *  be pushed through. By default they will be added to the jsonObject.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceObjectJsonIgnore {}
