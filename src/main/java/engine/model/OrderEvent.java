/*
 * Order event model: a TrackEvent whose type is fixed to the application-order value at
 * construction, with public fields for currency, order number, amount, product and payment method,
 * set directly or through the setters.
 */
package engine.model;

import engine.event.EventType;

/**
 * Order event, tracks the user's order behavior.
 */
public class OrderEvent extends TrackEvent {
    /**
     * Currency type
     */
    public String currency;
    /**
     * Order number
     */
    public String orderId;
    /**
     * Payment amount
     */
    public double amount;
    /**
     * Product ID
     */
    public String productId;
    /**
     * Payment method
     */
    public String paymentMethod;


    /**
     * The type tag comes from the base class setter, so a later setEventType call would overwrite
     * it.
     */
    public OrderEvent() {
        super.setEventType(EventType.TRACK_EVENT_TYPE_APPLICATION_ORDER.getValue());
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getProductId() {
        return productId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Stored as a double with no rounding or sign check, so 19.99 is kept as given.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
