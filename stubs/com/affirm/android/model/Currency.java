// Stand-in for Affirm's Android SDK model (com.affirm.android.model.Currency): the value the app uses.
package com.affirm.android.model;

public enum Currency { USD }
