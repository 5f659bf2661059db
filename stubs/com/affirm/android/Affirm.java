// Stand-in for Affirm's Android SDK (com.affirm.android.Affirm), which no reachable registry serves: only the members the app calls. Affirm's checkout and promotion services are not rebuilt; a checkout ends cancelled and a promotion fetch fails unless a test sets another result.
package com.affirm.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;

import com.affirm.android.exception.AffirmException;
import com.affirm.android.model.Checkout;
import com.affirm.android.model.PromoPageType;

import java.math.BigDecimal;

public final class Affirm {
    public static final int CHECKOUT_REQUEST = 8076;
    public static final int PREQUAL_REQUEST = 8078;
    public static final int RESULT_ERROR = -8575;
    public static final String CHECKOUT_TOKEN = "checkout_token";
    public static final String CHECKOUT_ERROR = "checkout_error";
    public static final String PREQUAL_ERROR = "prequal_error";
    public static final int LOG_LEVEL_DEBUG = 3;
    public static final int LOG_LEVEL_ERROR = 6;

    /** Stand-in only: the promotion message a test's own call sets; null means the promotion service can't be reached. */
    public static String promotionMessage;

    private static Configuration configuration;

    private Affirm() {
    }

    public enum Environment { SANDBOX, PRODUCTION }

    public enum Location { US, CA }

    public interface CheckoutCallbacks {
        void onAffirmCheckoutError(String message);

        void onAffirmCheckoutCancelled();

        void onAffirmCheckoutSuccess(String token);
    }

    public interface PrequalCallbacks {
        void onAffirmPrequalError(String message);
    }

    public static final class Configuration {
        final String publicKey;
        final Environment environment;
        final String merchantName;
        final int logLevel;
        final Location location;

        private Configuration(Builder b) {
            publicKey = b.publicKey;
            environment = b.environment;
            merchantName = b.merchantName;
            logLevel = b.logLevel;
            location = b.location;
        }

        public static final class Builder {
            private final String publicKey;
            private final Environment environment;
            private String merchantName;
            private int logLevel = LOG_LEVEL_ERROR;
            private Location location = Location.US;

            public Builder(String publicKey, Environment environment) {
                this.publicKey = publicKey;
                this.environment = environment;
            }

            public Builder setMerchantName(String merchantName) {
                this.merchantName = merchantName;
                return this;
            }

            public Builder setLogLevel(int logLevel) {
                this.logLevel = logLevel;
                return this;
            }

            public Builder setLocation(Location location) {
                this.location = location;
                return this;
            }

            public Configuration build() {
                if (publicKey == null || publicKey.isEmpty()) throw new IllegalArgumentException("public key is required");
                return new Configuration(this);
            }
        }
    }

    public static final class PromoRequestData {
        final BigDecimal amount;
        final boolean showCta;
        final AffirmLogoType logoType;
        final AffirmColor color;
        final PromoPageType pageType;

        private PromoRequestData(Builder b) {
            amount = b.amount;
            showCta = b.showCta;
            logoType = b.logoType;
            color = b.color;
            pageType = b.pageType;
        }

        public static final class Builder {
            private final BigDecimal amount;
            private final boolean showCta;
            private AffirmLogoType logoType;
            private AffirmColor color;
            private PromoPageType pageType;

            public Builder(BigDecimal amount, boolean showCta) {
                this.amount = amount;
                this.showCta = showCta;
            }

            public Builder setAffirmLogoType(AffirmLogoType logoType) {
                this.logoType = logoType;
                return this;
            }

            public Builder setAffirmColor(AffirmColor color) {
                this.color = color;
                return this;
            }

            public Builder setPageType(PromoPageType pageType) {
                this.pageType = pageType;
                return this;
            }

            public PromoRequestData build() {
                return new PromoRequestData(this);
            }
        }
    }

    public static void initialize(Configuration configuration) {
        Affirm.configuration = configuration;
    }

    private static void requireInitialized() {
        if (configuration == null) throw new IllegalStateException("Affirm is not initialized");
    }

    /** Opens the checkout screen; its result comes back to the activity on CHECKOUT_REQUEST. */
    public static void startCheckout(Activity activity, Checkout checkout, boolean useVcn) {
        requireInitialized();
        // The checkout and useVcn arguments are ignored in this stub, and the intent carries no
        // data; Affirm's SDK sends that checkout to Affirm and picks its checkout screen by
        // useVcn.
        activity.startActivityForResult(new Intent(activity, AffirmActivity.class), CHECKOUT_REQUEST);
    }

    public static boolean handleCheckoutData(CheckoutCallbacks callbacks, int requestCode, int resultCode, Intent data) {
        if (requestCode != CHECKOUT_REQUEST) return false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            callbacks.onAffirmCheckoutSuccess(data.getStringExtra(CHECKOUT_TOKEN));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callbacks.onAffirmCheckoutCancelled();
        } else {
            callbacks.onAffirmCheckoutError(data == null ? null : data.getStringExtra(CHECKOUT_ERROR));
        }
        return true;
    }

    public static boolean handlePrequalData(PrequalCallbacks callbacks, int requestCode, int resultCode, Intent data) {
        if (requestCode != PREQUAL_REQUEST) return false;
        if (resultCode == RESULT_ERROR) {
            callbacks.onAffirmPrequalError(data == null ? null : data.getStringExtra(PREQUAL_ERROR));
        }
        return true;
    }

    /** The answer is posted to the main thread when the returned request is created. */
    public static AffirmRequest fetchPromotion(PromoRequestData data, float textSize, Context context, PromotionCallback callback) {
        return () -> {
            requireInitialized();
            // The amount, text size and context play no part in this stub, unlike Affirm's SDK,
            // which asks Affirm's service for a promotion for the given amount.
            String message = promotionMessage;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (message == null) {
                    callback.onFailure(new AffirmException("Affirm promotion service is not reachable"));
                } else {
                    callback.onSuccess(new SpannableString(message), data.showCta);
                }
            });
        };
    }

    /** Opens the promotion (prequalification when showPrequal, its result on PREQUAL_REQUEST). */
    public static void onPromotionClick(Activity activity, PromoRequestData data, boolean showPrequal) {
        Intent intent = new Intent(activity, AffirmActivity.class);
        if (showPrequal) {
            activity.startActivityForResult(intent, PREQUAL_REQUEST);
        } else {
            activity.startActivity(intent);
        }
    }
}
