package model;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart as the chat page sees it: lines keyed by kind and sku, the cart total and the order
 * they belong to. A change marks the basket pending until ChatWidget has sent it; a completed
 * order is neither sent again nor attached to views.
 */
public class Basket {
    /**
     * LinkedHashMap keeps lines in insertion order for getOrderInfo. Replacing a key keeps the
     * line's first place.
     */
    private final Map<String, BasketItem> items = new LinkedHashMap<>();
    private String orderId, currency, orderLines;
    private BigDecimal total = BigDecimal.ZERO;
    private boolean complete, pending;

    public Basket(String orderId, String currency) {
        this.orderId = orderId;
        this.currency = currency;
    }

    public Map<String, BasketItem> getItems() {
        return items;
    }

    /** Adds the line or replaces the one of the same kind and sku. */
    public void putItem(BasketItem item) {
        // For example, kind "product" and sku "A1" give the key "product:A1". A second put with
        // the same pair replaces the line.
        items.put(item.kind + ":" + item.sku, item);
        pending = true;
    }

    /** Removes the sku's lines of the given kind, or of every kind when kind is null. */
    public void removeItem(String kind, String sku) {
        for (Iterator<BasketItem> it = items.values().iterator(); it.hasNext(); ) {
            BasketItem item = it.next();
            // A null kind matches every kind, so a product line and its warranty line with the
            // same sku go together.
            if (item.sku.equals(sku) && (kind == null || item.kind.equals(kind))) {
                it.remove();
                // pending is set only when a line was really removed; an unknown sku leaves it as
                // it was.
                pending = true;
            }
        }
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
        pending = true;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * This marks the basket pending even when it was already empty. The order id, currency and
     * orderLines stay.
     */
    public void clear() {
        items.clear();
        total = BigDecimal.ZERO;
        pending = true;
    }

    /** Starts (complete false) or confirms (complete true) an order; a null total keeps the cart total. */
    public void beginOrder(String orderId, String currency, BigDecimal total, boolean complete, String orderLines) {
        // Unlike the cart edits above, this leaves pending unchanged.
        this.orderId = orderId;
        this.currency = currency;
        if (total != null) {
            this.total = total;
        }
        this.complete = complete;
        this.orderLines = orderLines;
    }

    /** The order and all its lines, attached to tracked views while the order is open. */
    public JSONObject getOrderInfo() {
        JSONObject json = toOrderJson();
        JSONArray lines = new JSONArray();
        // Lines come out in the order they were first put.
        for (BasketItem item : items.values()) {
            lines.put(item.toJson());
        }
        try {
            json.put("items", lines);
        } catch (JSONException e) {
            // The exception is rethrown unchecked so callers need no JSONException handling.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** The order as the chat page's trackOrder takes it; its lines go through addItem first. */
    public JSONObject toOrderJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out a null id, currency or orderLines.
            json.putOpt("id", orderId);
            json.put("total", total);
            json.putOpt("currency", currency);
            json.putOpt("orderLines", orderLines);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
