/*
 * Holds an IntentSender, an optional fill-in Intent and two flag ints, and flattens them into a
 * Parcel so the request can travel as an Intent extra. The constructor calls getClass on the
 * sender, which throws NullPointerException for a null sender; the Intent may be null.
 */
package app.activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new RequestCreator(1);
    public final IntentSender intentSender;
    public final int flagsMask;
    public final int flagsValues;
    public final Intent intent;

    public IntentSenderRequest(IntentSender intentSender, Intent intent, int flagsValues, int flagsMask) {
        intentSender.getClass();
        this.intentSender = intentSender;
        this.intent = intent;
        this.flagsValues = flagsValues;
        this.flagsMask = flagsMask;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in constructor order: sender, intent, flagsValues, flagsMask. A
        // reader must consume them in exactly this order.
        parcel.writeParcelable(this.intentSender, flags);
        parcel.writeParcelable(this.intent, flags);
        parcel.writeInt(this.flagsValues);
        parcel.writeInt(this.flagsMask);
    }
}
