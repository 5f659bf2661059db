// Stand-in for Affirm's Android SDK colour choice (com.affirm.android.AffirmColor): the value the app uses.
package com.affirm.android;

public enum AffirmColor { AFFIRM_COLOR_TYPE_BLUE_BLACK }
