/*
 * Lets a user's second factors travel in a Parcel as a plain list. writeToParcel writes the list
 * with writeList. The CREATOR reads it back into a fresh ArrayList, using MultiFactorInfo's class
 * loader to rebuild the elements. fromList stores a copy, so later changes to the caller's list do
 * not show here.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.MultiFactorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The second factors a user has enrolled, kept with the user and parcelled with it.
 */
final class EnrollmentList implements Parcelable {

    public static final Parcelable.Creator<EnrollmentList> CREATOR = new Parcelable.Creator<EnrollmentList>() {
        @Override
        public EnrollmentList createFromParcel(Parcel parcel) {
            List<MultiFactorInfo> factors = new ArrayList<>();
            // The class loader is needed to recreate each parcelled MultiFactorInfo element.
            parcel.readList(factors, MultiFactorInfo.class.getClassLoader());
            return new EnrollmentList(factors);
        }

        @Override
        public EnrollmentList[] newArray(int size) {
            return new EnrollmentList[size];
        }
    };
    private final List<MultiFactorInfo> factors;

    private EnrollmentList(List<MultiFactorInfo> factors) {
        this.factors = factors;
    }

    /** A null list enrolls nothing. */
    static EnrollmentList fromList(List<MultiFactorInfo> factors) {
        // The copy is shallow: the list is new, the MultiFactorInfo elements are shared.
        return new EnrollmentList(factors == null ? new ArrayList<>() : new ArrayList<>(factors));
    }

    List<MultiFactorInfo> getFactors() {
        // Returns the held list itself, so a caller that changes it changes this object.
        return factors;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(factors);
    }
}
