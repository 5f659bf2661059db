// Stand-in for Affirm's Android SDK logo type (com.affirm.android.AffirmLogoType): the value the app uses.
package com.affirm.android;

public enum AffirmLogoType { AFFIRM_DISPLAY_TYPE_LOGO }
