/*
 * Holds a location's settings as read from the service: owner details, notification and consent
 * switches, payment and social connections, display and receipt options, app PIN rules and a map
 * of native mobile integrations. Apart from the data, isPinValid is the only added behaviour; it
 * checks an entered PIN against the stored hash.
 */
package com.torrovik.manager.service;

import android.util.Log;

import com.torrovik.manager.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Location extends ServiceObject {

    /**
     * Describes one entry of nativeMobileIntegrations: info labels, accepted processor codes, and
     * free-form params and auth data.
     */
    public static class NativeMobileIntegration extends ServiceObject {

        public static class InfoLabel extends ServiceObject {
            public String name;
            public String value;
        }

        public static class Data extends ServiceObject {
            public HashMap<String, Object> params;
            public HashMap<String, Object> authData;
        }

        public String name;
        public String paymentTitle;
        public Boolean hasCapturePage;
        public Boolean hasPaymentPage;
        public Boolean enabled;
        public Boolean authConnected;
        public ArrayList<InfoLabel> infoLabels;
        public ArrayList<Integer> customerPaymentProcessorCodes;
        public ArrayList<Integer> customerCreditCardProcessorCodes;
        public Data data;
        public Integer refundType;

        /**
         * Lets the superclass fill the fields first, then logs data at debug level, so the logged
         * value is the one just parsed.
         */
        @Override
        public void fromJSONObject(JSONObject jsonObject) {
            super.fromJSONObject(jsonObject);
            Log.d("NativeMobileIntegration", "data: "+data);
        }

    }

    public Integer idLocation;
    public String pinHash;
    public Integer idClient;
    public String firstName;
    public String lastName;
    public String title;
    public String email;

    public String address;

    public String currencySymbol;
    public Integer timeZoneOffset;

    public Boolean sendInternalReservationCreateNotifications;
    public Boolean sendInternalReservationCancelNotifications;
    public Boolean sendInternalReservationMoveNotifications;
    public Boolean sendInternalReservationConfirmNotifications;
    public Boolean sendInternalOrderCloseNotifications;
    public Boolean sendInternalCustomerCreateNotifications;

    public Boolean customerConsentEnabled;
    public String customerConsentTitle;
    public String customerConsentContent;
    public String customerConsentAcceptLabel;

    public Boolean customerMarketingConsentEnabled;
    public String customerMarketingConsentTitle;
    public String customerMarketingConsentContent;
    public String customerMarketingConsentAcceptLabel;

    public Boolean stripeConnected;
    public String stripePublishableKey;

    public Boolean enableConnect;

    public Boolean facebookConnected;
    public Boolean twitterConnected;

    public Images images;

    public Integer scheduleDisplaySize;
    public Integer scheduleShowPrices;
    
    public Integer giftCardExpiryDays;

    public String receiptHeader;
    public String receiptFooter;

    public String supportEmail;
    public String supportPhone;

    public HashMap<String, NativeMobileIntegration> nativeMobileIntegrations;

    public Boolean appPINRequired;
    public Integer appPINTimeout;

    public String notesFormulaTemplate;

    public Boolean onlinePaymentProcessor;

    /**
     * Hashes the PIN joined with the location id and a fixed salt through StringUtils.md5, and
     * compares the result exactly with pinHash, so pinHash must be built the same way and in the
     * same text form. idLocation must be non-null. A null pin is joined as "null", and a null
     * pinHash gives false.
     */
    public boolean isPinValid(String pin) {
        String passwordHash = StringUtils.md5(pin + idLocation.toString() + "<PIN_SALT>");
        return passwordHash.equals(pinHash);
    }

}
