/*
 * Item purchase model that extends EventExtras rather than TrackEvent, so it carries no event
 * type; all values, including the extra JSON properties, are given once to the constructor and
 * read back through getters.
 */
package engine.model;

import org.json.JSONObject;

/**
 * Product purchase
 */
public class PurchaseItemEvent extends EventExtras {

  /**
   * Product ID
   */
  public String itemId;

  /**
   * Product name
   */
  public String itemName;

  /**
   * Product quantity
   */
  public int quantity;

  /**
   * Item category
   */
  public String category;

  /**
   * Currency for the transaction
   */
  public String currency;

  /**
   * Unit price for the item
   */
  public double price;

  /**
   * Order ID
   */
  public String orderId;

  /**
   * Transaction success identifier
   */
  public boolean success;

  public PurchaseItemEvent(
          String itemId,
          String itemName,
          int quantity,
          String category,
          String currency,
          double price,
          String orderId,
          boolean success,
          JSONObject extendedProperties) {

    this.itemId = itemId;
    this.itemName = itemName;
    this.quantity = quantity;
    this.category = category;
    this.currency = currency;
    // Unit price only; nothing here multiplies it by quantity, so 2 items at 4.5 keep price 4.5.
    this.price = price;
    this.orderId = orderId;
    this.success = success;
    // The extras object is kept through the inherited setter, so null is allowed and leaves
    // getExtras returning null.
    this.setExtras(extendedProperties);
  }

  public String getCurrency() {
    return currency;
  }

  public String getCategory() {
    return category;
  }

  public String getItemId() {
    return itemId;
  }

  public int getQuantity() {
    return quantity;
  }

  public String getOrderId() {
    return orderId;
  }

  public double getPrice() {
    return price;
  }

  public String getItemName() {
    return itemName;
  }

  public boolean isSuccess() {
    return success;
  }
}
