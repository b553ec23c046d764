/*
 * Data for a reservation status type: a name, a short name, a numeric colour with its hex form,
 * and Options listing hex/value colour pairs. toString returns name, so the object prints as its
 * name.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;

public class ReservationStatusType extends ServiceModel {
    public Integer idReservationStatusType;
    public String name;
    public String shortName;
    public Integer colour;
    @ServiceObjectJsonIgnore
    public String hexColour;

    @ServiceObjectJsonIgnore
    public Options options;

    public ReservationStatusType() {
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Options extends ServiceObject {
        public ArrayList<Color> colors;

        public static class Color extends ServiceObject {
            public String hex;
            public Integer value;
        }
    }
}
