/*
 * Models one line of an order (a reservation, service, product, charge, discount, payment, credit,
 * gift card or pass) as a ServiceObject whose integer type field decides which other fields
 * matter. The editAllow and editShow methods map that type to the edit controls that apply. The
 * refund helpers follow a payment line to its CustomerPayment, and from there to an Integration
 * found by processor code. jsonObject builds on the inherited serialisation and adds the
 * employee's id. The nested Payment, Charge and Discount classes hold the fields of those line
 * kinds as the server sends them.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.integrations.PayPalHereIntegration;
import com.torrovik.manager.integrations.SquareIntegration;
import com.torrovik.manager.integrations.StripeIntegration;
import com.torrovik.manager.integrations.SumUpIntegration;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderItem extends ServiceObject {

    //Type
    public static final Integer TYPE_RESERVATION = 0;
    /**
     * Type codes are not in numeric order (6 and 9 are service kinds, 10 is a pass), so compare
     * against these constants rather than testing ranges.
     */
    public static final Integer TYPE_RESERVATION_CUSTOMER = 1;
    public static final Integer TYPE_RESERVATION_SERVICE = 6;
    public static final Integer TYPE_SERVICE = 9;
    public static final Integer TYPE_PRODUCT = 2;
    public static final Integer TYPE_CHARGE = 3;
    public static final Integer TYPE_DISCOUNT = 4;
    public static final Integer TYPE_PAYMENT = 5;
    public static final Integer TYPE_CUSTOMER_CREDIT = 7;
    public static final Integer TYPE_GIFT_CARD = 8;
    public static final Integer TYPE_CUSTOMER_PASS = 10;

    //paymentType
    public static final Integer PAYMENT_TYPE_CUSTOM = 0;
    public static final Integer PAYMENT_TYPE_CASH = 1;
    public static final Integer PAYMENT_TYPE_CUSTOMER_CREDIT = 2;
    public static final Integer PAYMENT_TYPE_GIFT_CARD = 3;
    public static final Integer PAYMENT_TYPE_LOYALTY_POINTS = 4;
    public static final Integer PAYMENT_TYPE_CUSTOMER_PAYMENT = 5;

    //Amount Type
    public static final Integer AMOUNT_TYPE_FIXED = 0;
    public static final Integer AMOUNT_TYPE_PERCENTAGE = 1;

    //DiscountType
    public static final Integer DISCOUNT_TYPE_FIXED = 0;
    public static final Integer DISCOUNT_TYPE_PERCENTAGE = 1;

    //Refund Type
    public static final Integer REFUND_TYPE_NONE = 0;
    public static final Integer REFUND_TYPE_NO_INTERACTION = 1;
    public static final Integer REFUND_TYPE_SERVER_HEADLESS = 2;
    public static final Integer REFUND_TYPE_SERVER_WITH_UI_INTERACTION = 3;
    public static final Integer REFUND_TYPE_MOBILE_NATIVE_INTERACTION = 4;

    public Integer idOrderItem;
    /**
     * Must be non-null before any edit or refund method runs, since each of them calls
     * type.equals.
     */
    public Integer type;        // constants.
    public String title;
    public Boolean refund;
    public String refundSystemName;
    public Integer refundType;
    public Double refundedAmount;

    /**
     * Read only when type is TYPE_PAYMENT, because the refund helpers test type first and
     * short-circuit.
     */
    public Integer paymentType; //constants.

    public Integer amountType;

    public Double price;
    public Integer quantity; //quantity of items

    public ArrayList<Integer> taxIDs;
    public Boolean loyaltyEnabled;

    //reservation customer.
    public Integer idReservationCustomer;

    //payment.
    public static class CustomerPayment extends ServiceObject {
        /**
         * No code 4 is defined here, and PAYPAL (0) and IZETTLE (2) have no direct branch in
         * integration(), so they are resolved by its search loop.
         */
        public static final Integer PROCESSOR_PAYPAL = 0;
        public static final Integer PROCESSOR_STRIPE = 1;
        public static final Integer PROCESSOR_IZETTLE = 2;
        public static final Integer PROCESSOR_PAYPAL_HERE = 3;
        public static final Integer PROCESSOR_SQUARE = 5;
        public static final Integer PROCESSOR_SUMUP = 6;

        public Integer idLocationCustomerPayment;
        public Integer idCustomer;
        public Integer processor;
        public String transactionID;
        public Double gross;
        public String currency;
        public String cardLast4;
        public String cardType;


        /**
         * Resolves the Integration for this payment's processor code, which must be non-null.
         * Square, SumUp, Stripe and PayPal Here map straight to their integration class; any other
         * code, such as PROCESSOR_PAYPAL (0), falls through to the search below.
         */
        public Integration integration() {
            if (processor.equals(PROCESSOR_SQUARE))
                return Integration.getIntegrationForClass(SquareIntegration.class);
            else if (processor.equals(PROCESSOR_SUMUP))
                return Integration.getIntegrationForClass(SumUpIntegration.class);
            else if (processor.equals(PROCESSOR_STRIPE))
                return Integration.getIntegrationForClass(StripeIntegration.class);
            else if (processor.equals(PROCESSOR_PAYPAL_HERE))
                return Integration.getIntegrationForClass(PayPalHereIntegration.class);


            // Asks each registered integration in turn, and the first that claims the code wins,
            // so the order of getIntegrations decides between overlapping handlers.
            for (Integration integration : Integration.getIntegrations()) {
                if (integration.handlesCustomerPaymentProcessor(processor))
                    return integration;
            }

            // Null means no integration handles the code, which both refund helpers treat as not
            // refundable and nameless.
            return null;
        }
    }
    @ServiceObjectJsonIgnore
    public CustomerPayment customerPayment;
    //end payment

    @ServiceObjectJsonIgnore
    public Employee employee;

    @ServiceObjectJsonIgnore
    public String priceLabel;
    public Double priceWithIncludedTaxes; //Price including the tax amounts
    @ServiceObjectJsonIgnore
    public String displayLabel;

    @ServiceObjectJsonIgnore
    public Images images;
    @ServiceObjectJsonIgnore
    public Boolean canDelete, canRefund;



    /**
     * Lists only six field names; title, type, paymentType, the refund fields and
     * idReservationCustomer are not among them.
     */
    public ArrayList<String> attributesForJSONObject() {
        ArrayList<String> attributes = new ArrayList<String>();

        attributes.add("idOrderItem");
        attributes.add("amountType");
        attributes.add("price");
        attributes.add("quantity");
        attributes.add("loyaltyEnabled");
        attributes.add("taxIDs");

        return attributes;
    }

    /**
     * Starts from the inherited JSON and adds idEmployee from the linked Employee when one is set;
     * the employee field itself is marked ServiceObjectJsonIgnore.
     */
    public JSONObject jsonObject() {
        JSONObject object = super.jsonObject();

        try {
            // An exception from put is swallowed, so the object comes back without idEmployee
            // instead of failing.
            if (employee != null) object.put("idEmployee", employee.idEmployee);
        } catch (Exception exception) {

        }

        return object;
    }

    /**
     * True for the six item kinds (the three reservation types, service, product and charge);
     * discounts, payments, credit, gift cards and passes give false. editShowLoyalty and
     * editShowTaxes test the same six types.
     */
    public Boolean editAllow() {
        return type.equals(TYPE_RESERVATION) ||
                type.equals(TYPE_RESERVATION_CUSTOMER) ||
                type.equals(TYPE_RESERVATION_SERVICE) ||
                type.equals(TYPE_SERVICE) ||
                type.equals(TYPE_PRODUCT) ||
                type.equals(TYPE_CHARGE);
    }

    /**
     * Quantity applies only to charges and products: type 2 gives true, type 9 (service) gives
     * false.
     */
    public Boolean editShowQuantity() {
        return type.equals(TYPE_CHARGE) || type.equals(TYPE_PRODUCT);
    }

    /**
     * The fixed-or-percentage choice applies to charges and discounts, the two server classes
     * below that carry amountType.
     */
    public Boolean editShowAmountType() {
        return type.equals(TYPE_CHARGE) || type.equals(TYPE_DISCOUNT);
    }

    public Boolean editShowLoyalty() {
        return type.equals(TYPE_RESERVATION) ||
                type.equals(TYPE_RESERVATION_CUSTOMER) ||
                type.equals(TYPE_RESERVATION_SERVICE) ||
                type.equals(TYPE_SERVICE) ||
                type.equals(TYPE_PRODUCT) ||
                type.equals(TYPE_CHARGE);
    }

    public Boolean editShowTaxes() {
        return type.equals(TYPE_RESERVATION) ||
                type.equals(TYPE_RESERVATION_CUSTOMER) ||
                type.equals(TYPE_RESERVATION_SERVICE) ||
                type.equals(TYPE_SERVICE) ||
                type.equals(TYPE_PRODUCT) ||
                type.equals(TYPE_CHARGE);
    }

    /**
     * Covers sold items and credit, gift card and pass sales, but not reservation types, discounts
     * or payments.
     */
    public Boolean editShowEmployee() {
        if (type.equals(TYPE_SERVICE)  ||
                type.equals(TYPE_PRODUCT) ||
                type.equals(TYPE_CHARGE) ||
                type.equals(TYPE_CUSTOMER_CREDIT) ||
                type.equals(TYPE_GIFT_CARD) || type.equals(TYPE_CUSTOMER_PASS))
            return true;

        return false;
    }



    /**
     * Pairs a payment type code with its display name; toString returns the name, so string
     * conversion shows the label.
     */
    public static class PaymentType {
        public Integer paymentType;
        public String displayName;
        public PaymentType(Integer paymentType, String string) {
            this.paymentType = paymentType;
            displayName = string;
        }

        public String toString() {
            return displayName;
        }
    }

    /**
     * True only for a customer-processor payment whose integration's refundType is neither NONE
     * nor NO_INTERACTION. For example, SERVER_HEADLESS (2) gives true and NO_INTERACTION (1) gives
     * false. A missing customerPayment or an unresolved integration gives false.
     */
    public Boolean canRefundWithCustomerPaymentProcessor() {
        if (type.equals(TYPE_PAYMENT) && paymentType.equals(PAYMENT_TYPE_CUSTOMER_PAYMENT)) {
            if (customerPayment == null) return false;

            Integration integration = customerPayment.integration();
            if (integration == null) return false;

            return !integration.refundType().equals(REFUND_TYPE_NO_INTERACTION) && !integration.refundType().equals(REFUND_TYPE_NONE);
        }
        return false;
    }

    /**
     * Uses the same gate as the refund check and returns the integration's name, or null when the
     * line is not a customer-processor payment or no integration resolves.
     */
    public String customerPaymentProcessorName() {
        if (type.equals(TYPE_PAYMENT) && paymentType.equals(PAYMENT_TYPE_CUSTOMER_PAYMENT)) {
            if (customerPayment == null) return null;

            Integration integration = customerPayment.integration();
            if (integration == null) return null;

            return integration.name();
        }
        return null;
    }


    //Server models loading.
    public static class Payment extends ServiceObject {
        /**
         * Payment holds a payment line as loaded from the server; here customerPayment is a plain
         * field, unlike OrderItem's, which carries ServiceObjectJsonIgnore.
         */
        public String title;
        public Double price;
        public Integer paymentType;
        public CustomerPayment customerPayment;
        public Integer giftCard;
    }
    public static class Charge extends ServiceObject {
        public String title;
        public Integer amountType;
        public Double price;
        public ArrayList<Integer> taxIDs;
        /**
         * Here loyaltyEnabled is an Integer, while OrderItem's is a Boolean, so copying between
         * them needs a conversion.
         */
        public Integer loyaltyEnabled;
    }
    public static class Discount extends ServiceObject {
        public String title;
        public Integer amountType;
        public Double price;
    }
}
