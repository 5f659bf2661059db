// Stand-in for Affirm's Android SDK model (com.affirm.android.model.Address): an address as the checkout sends it.
package com.affirm.android.model;

public final class Address {
    public final String city;
    public final String country;
    public final String line1;
    public final String line2;
    public final String state;
    public final String zipcode;

    private Address(Builder b) {
        city = b.city;
        country = b.country;
        line1 = b.line1;
        line2 = b.line2;
        state = b.state;
        zipcode = b.zipcode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String city;
        private String country;
        private String line1;
        private String line2;
        private String state;
        private String zipcode;

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLine1(String line1) {
            this.line1 = line1;
            return this;
        }

        public Builder setLine2(String line2) {
            this.line2 = line2;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setZipcode(String zipcode) {
            this.zipcode = zipcode;
            return this;
        }

        public Address build() {
            return new Address(this);
        }
    }
}
