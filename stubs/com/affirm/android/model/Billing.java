// Stand-in for Affirm's Android SDK model (com.affirm.android.model.Billing): billing name and address.
package com.affirm.android.model;

public final class Billing {
    public final Address address;
    public final Name name;

    private Billing(Builder b) {
        address = b.address;
        name = b.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Address address;
        private Name name;

        public Builder setAddress(Address address) {
            this.address = address;
            return this;
        }

        public Builder setName(Name name) {
            this.name = name;
            return this;
        }

        public Billing build() {
            return new Billing(this);
        }
    }
}
