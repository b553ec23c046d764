/*
 * Data for one service inside a reservation, with minute-based timing fields and display labels;
 * timesLabel renders the span as text.
 */
package com.torrovik.manager.service;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ReservationService extends ServiceObject {
    public Integer idReservationService;
    public Integer processing;
    public Integer finishing;
    public Double price;
    @ServiceObjectJsonIgnore
    public String priceLabel;
    public Integer startTime;
    @ServiceObjectJsonIgnore
    public Service service;
    @ServiceObjectJsonIgnore
    public Employee employee;
    @ServiceObjectJsonIgnore
    public ArrayList<Reservation.ReservationResource> resources;

    @ServiceObjectJsonIgnore
    public String infoLabel;
    @ServiceObjectJsonIgnore
    public String dateLabel;

    @ServiceObjectJsonIgnore
    public String servicesLabel;
    @ServiceObjectJsonIgnore
    public String blockLabel;

    public Integer bufferTimePre;
    public Integer bufferTimePost;
    public Integer bufferTimeMode;

    public Integer duration;

    /**
     * Treats the values as minutes, converts them to milliseconds and formats in UTC so only a
     * time of day shows. For example, startTime 540, duration 45, processing 0 and finishing 15
     * give 540 and 600 minutes, shown as "9:00 AM - 10:00 AM" under an en-US default locale.
     * Buffer times are left out. Any null field throws on unboxing, and the int multiply stays
     * exact only below 35,791 minutes.
     */
    public String timesLabel() {
        Date startDate = new Date(startTime * 60 * 1000);
        Date endDate = new Date((startTime + duration + processing + finishing) * 60 * 1000);

        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(startDate) + " - " + formatter.format(endDate);
    }
}
