/*
 * Covers the three kinds of ContractVariant: kind 0 requests a runtime permission, kind 1 passes
 * an activity intent and its result through, and kind 2 wraps an IntentSenderRequest. The
 * permission case uses Robolectric's shadow to grant the permission mid-test. The IntentSender is
 * built from a bare Binder written into a Parcel.
 */
package app.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Binder;
import android.os.Parcel;

import androidx.activity.result.ActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activityresult.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class ContractVariantTest {
    static final String AUDIO = "android.permission.RECORD_AUDIO";
    static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionKindAsksOnlyWhenNotHeld() {
        ContractVariant permission = new ContractVariant(0);
        Intent ask = permission.createIntent(app, AUDIO);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", ask.getAction());
        assertArrayEquals(new String[]{AUDIO}, ask.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));
        // The synchronous result is null while the permission is not held; after granting, it is
        // ready with the value true.
        assertNull(permission.getSynchronousResult(app, AUDIO));
        shadowOf(app).grantPermissions(AUDIO);
        assertEquals(Boolean.TRUE, permission.getSynchronousResult(app, AUDIO).getValue());
        // A true result needs result code -1 (RESULT_OK) and a grant array holding 0 (granted), as
        // the {-1, 0} case shows. A lone -1 (denied), result code 0 or a null intent each give
        // false.
        assertEquals(true, permission.parseResult(-1, new Intent().putExtra(GRANTS, new int[]{-1, 0})));
        assertEquals(false, permission.parseResult(-1, new Intent().putExtra(GRANTS, new int[]{-1})));
        assertEquals(false, permission.parseResult(0, new Intent().putExtra(GRANTS, new int[]{0})));
        assertEquals(false, permission.parseResult(-1, null));
    }

    @Test
    public void activityAndIntentSenderKindsPassRequestsThrough() {
        Intent target = new Intent("open");
        assertSame(target, new ContractVariant(1).createIntent(app, target));
        // Kind 1 wraps the code and the intent into an ActivityResult unchanged.
        ActivityResult result = (ActivityResult) new ContractVariant(1).parseResult(-1, target);
        assertEquals(-1, result.getResultCode());
        assertSame(target, result.getData());

        Parcel parcel = Parcel.obtain();
        // An IntentSender can be read from a parcel holding just a binder, which gives a real
        // instance without a PendingIntent.
        parcel.writeStrongBinder(new Binder());
        parcel.setDataPosition(0);
        IntentSenderRequest request = new IntentSenderRequest(IntentSender.readIntentSenderOrNullFromParcel(parcel), new Intent("fill"), 1, 3);
        Intent wrapped = new ContractVariant(2).createIntent(app, request);
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", wrapped.getAction());
        // The same request object comes back because intent extras are not marshalled within one
        // process.
        assertSame(request, wrapped.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"));

        // The parcel is rewound and overwritten to round-trip the request; the sender, fill-in
        // intent, flag values and mask must all survive.
        parcel.setDataPosition(0);
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IntentSenderRequest back = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        assertEquals(request.intentSender, back.intentSender);
        assertEquals("fill", back.intent.getAction());
        assertEquals(1, back.flagsValues);
        assertEquals(3, back.flagsMask);
    }
}
