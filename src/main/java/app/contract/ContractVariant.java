/*
 * One contract class whose kind selects the behaviour. Kind 0 requests a single runtime permission
 * and yields a Boolean. Kind 1 launches the given Intent unchanged. Any other kind wraps an
 * IntentSenderRequest in a request Intent. Kinds other than 0 return an ActivityResult holding the
 * raw code and data.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import app.activityresult.IntentSenderRequest;

public final class ContractVariant extends ActivityResultContract {
    public final int kind;

    public ContractVariant(int kind) {
        this.kind = kind;
    }

    @Override
    public final Intent createIntent(Context context, Object obj) {
        switch (this.kind) {
            case 0:
                // The permissions extra is an array even for one permission, so the single String
                // input is wrapped in one.
                String[] permissions = {(String) obj};
                return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
            case 1:
                return (Intent) obj;
            default:
                IntentSenderRequest intentSenderRequest = (IntentSenderRequest) obj;
                Intent requestIntent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", intentSenderRequest);
                return requestIntent;
        }
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object obj) {
        switch (this.kind) {
            case 0:
                // When ContextCompat.checkSelfPermission returns PERMISSION_GRANTED, the contract
                // answers TRUE at once without launching. Any other value returns null, so the
                // request Intent is launched.
                if (ContextCompat.checkSelfPermission(context, (String) obj) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                return new ActivityResultContract.SynchronousResult(Boolean.TRUE);
            default:
                return super.getSynchronousResult(context, obj);
        }
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        switch (this.kind) {
            case 0:
                // A missing Intent, or any result code other than -1 (Activity.RESULT_OK), counts
                // as denied.
                if (intent == null || resultCode != Activity.RESULT_OK) {
                    return Boolean.FALSE;
                }
                int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                // Scans the grant results for any 0 (PackageManager.PERMISSION_GRANTED). For
                // example, [-1, 0] yields true, while an absent or empty array yields false.
                boolean granted = false;
                if (intArrayExtra != null) {
                    int length = intArrayExtra.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            break;
                        } else if (intArrayExtra[index] == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                            break;
                        } else {
                            index++;
                        }
                    }
                }
                return Boolean.valueOf(granted);
            case 1:
                return new ActivityResult(resultCode, intent);
            default:
                return new ActivityResult(resultCode, intent);
        }
    }
}
