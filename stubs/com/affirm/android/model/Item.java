// Stand-in for Affirm's Android SDK model (com.affirm.android.model.Item): one checkout item.
package com.affirm.android.model;

import java.math.BigDecimal;

public final class Item {
    public final String displayName;
    public final String imageUrl;
    public final Integer qty;
    public final String sku;
    public final BigDecimal unitPrice;
    public final String url;

    private Item(Builder b) {
        displayName = b.displayName;
        imageUrl = b.imageUrl;
        qty = b.qty;
        sku = b.sku;
        unitPrice = b.unitPrice;
        url = b.url;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String displayName;
        private String imageUrl;
        private Integer qty;
        private String sku;
        private BigDecimal unitPrice;
        private String url;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setQty(Integer qty) {
            this.qty = qty;
            return this;
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setUnitPrice(BigDecimal unitPrice) {
            this.unitPrice = unitPrice;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
