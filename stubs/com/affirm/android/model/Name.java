// Stand-in for Affirm's Android SDK model (com.affirm.android.model.Name): a buyer's name.
package com.affirm.android.model;

public final class Name {
    public final String full;

    private Name(Builder b) {
        full = b.full;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String full;

        public Builder setFull(String full) {
            this.full = full;
            return this;
        }

        public Name build() {
            return new Name(this);
        }
    }
}
