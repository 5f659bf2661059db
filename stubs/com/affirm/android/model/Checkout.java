// Stand-in for Affirm's Android SDK model (com.affirm.android.model.Checkout): the checkout the app starts.
package com.affirm.android.model;

import java.math.BigDecimal;
import java.util.Map;

public final class Checkout {
    public final Map<String, Item> items;
    public final Billing billing;
    public final Shipping shipping;
    public final BigDecimal shippingAmount;
    public final BigDecimal taxAmount;
    public final BigDecimal total;
    public final String orderId;
    public final Currency currency;

    private Checkout(Builder b) {
        items = b.items;
        billing = b.billing;
        shipping = b.shipping;
        shippingAmount = b.shippingAmount;
        taxAmount = b.taxAmount;
        total = b.total;
        orderId = b.orderId;
        currency = b.currency;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Map<String, Item> items;
        private Billing billing;
        private Shipping shipping;
        private BigDecimal shippingAmount;
        private BigDecimal taxAmount;
        private BigDecimal total;
        private String orderId;
        private Currency currency;

        public Builder setItems(Map<String, Item> items) {
            this.items = items;
            return this;
        }

        public Builder setBilling(Billing billing) {
            this.billing = billing;
            return this;
        }

        public Builder setShipping(Shipping shipping) {
            this.shipping = shipping;
            return this;
        }

        public Builder setShippingAmount(BigDecimal shippingAmount) {
            this.shippingAmount = shippingAmount;
            return this;
        }

        public Builder setTaxAmount(BigDecimal taxAmount) {
            this.taxAmount = taxAmount;
            return this;
        }

        public Builder setTotal(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setCurrency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Checkout build() {
            return new Checkout(this);
        }
    }
}
