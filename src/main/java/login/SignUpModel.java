/*
 * Carries one e-mail string across an Intent as a Parcelable: writeToParcel writes it, and the
 * Parcel constructor, reached through CREATOR, reads it back.
 */
package login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the sign-up screen hands to VerifyEmailActivity (extra "sign_up_model"): the e-mail the
 * new owner registered with.
 */
public class SignUpModel implements Parcelable {

    private final String email;

    public SignUpModel(String email) {
        this.email = email;
    }

    protected SignUpModel(Parcel in) {
        // Reads the single string in the order writeToParcel wrote it, so any field added must be
        // written and read in the same order on both sides.
        email = in.readString();
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        // Zero means the contents hold no file descriptors.
        return 0;
    }

    public static final Creator<SignUpModel> CREATOR = new Creator<SignUpModel>() {
        @Override
        public SignUpModel createFromParcel(Parcel in) {
            return new SignUpModel(in);
        }

        @Override
        public SignUpModel[] newArray(int size) {
            return new SignUpModel[size];
        }
    };
}
