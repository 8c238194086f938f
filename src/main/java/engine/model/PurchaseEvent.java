/*
 * Payment event model: a TrackEvent whose type is set to the application-purchase value when
 * constructed, with public fields for order, amount, discount, currency, product, transaction,
 * quantity and payment method. Each field has a plain getter and setter with no checks, and unset
 * fields stay null or zero.
 */
package engine.model;

import engine.event.EventType;

/**
 * Payment event, tracks the user's payment behavior.
 */
public class PurchaseEvent extends TrackEvent {

    /**
     * Order ID
     */
    public String orderId;

    /**
     * Payment amount
     */
    public double amount;

    /**
     * Discount Amount
     */
    public int discount;

    /**
     * Currency type
     */
    public String currency;

    /**
     * Product ID
     */
    public String productId;

    /**
     * Product Name
     */
    public String productName;

    /**
     * Transaction ID
     */
    public String transactionId;

    /**
     * Quantity
     */
    public int quantity;

    /**
     * Payment Method
     */
    public String paymentMethod;

    /**
     * Every instance starts with the purchase type; the other fields are left for the caller to
     * fill.
     */
    public PurchaseEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE.getValue());
    }

    public String getCurrency() {
        return currency;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getAmount() {
        return amount;
    }

    public int getDiscount() {
        return discount;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Stored unchanged; no currency conversion happens here.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Discount is an int while amount is a double, so a fractional discount such as 2.5 cannot be
     * held here.
     */
    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * No range check: zero or negative quantities are stored as given.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
