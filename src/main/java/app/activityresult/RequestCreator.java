/*
 * Parcelable.Creator of IntentSenderRequest (kind 1): reads the sender, the fill-in Intent, the
 * flag values and the flag mask in the order writeToParcel writes them.
 */
package app.activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class RequestCreator implements Parcelable.Creator<IntentSenderRequest> {
    public final int kind;

    public RequestCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public IntentSenderRequest createFromParcel(Parcel parcel) {
        IntentSender sender = parcel.readParcelable(IntentSender.class.getClassLoader());
        Intent intent = parcel.readParcelable(Intent.class.getClassLoader());
        int flagsValues = parcel.readInt();
        return new IntentSenderRequest(sender, intent, flagsValues, parcel.readInt());
    }

    @Override
    public IntentSenderRequest[] newArray(int size) {
        return new IntentSenderRequest[size];
    }
}
