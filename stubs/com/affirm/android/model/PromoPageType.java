// Stand-in for Affirm's Android SDK model (com.affirm.android.model.PromoPageType): the value the app uses.
package com.affirm.android.model;

public enum PromoPageType { PRODUCT }
