// Stand-in for Affirm's Android SDK model (com.affirm.android.model.CardDetails): a type the app's unused virtual-card callbacks name.
package com.affirm.android.model;

public final class CardDetails {
}
