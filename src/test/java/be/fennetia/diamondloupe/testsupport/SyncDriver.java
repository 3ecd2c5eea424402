package be.fennetia.diamondloupe.testsupport;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import be.fennetia.diamondloupe.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android sync manager's part, which Robolectric leaves out: takes the sync the app
 * requested (ContentResolver.requestSync), binds SyncService, starts the sync with the requested
 * extras through the adapter's ISyncAdapter binder, waits for it to finish and runs the main
 * looper so the result broadcast reaches its receivers. Call it on the main (test) thread.
 */
public final class SyncDriver {
    private static final long TIMEOUT_MS = 60000;

    private SyncDriver() {
    }

    /**
     * Runs the pending sync request for the account and authority, if there is one, and marks it
     * done.
     *
     * @return the sync's result, or null when no sync was requested
     */
    public static SyncResult runRequestedSync(Account account, String authority) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        if (status == null || status.syncRequests == 0) {
            return null;
        }
        status.syncRequests = 0;
        return runSync(account, authority, status.syncExtras);
    }

    /** Binds SyncService and runs one sync with the given extras through its sync binder. */
    public static SyncResult runSync(Account account, String authority, Bundle extras) throws Exception {
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                service.get().onBind(new Intent("android.content.SyncAdapter")));
        final CountDownLatch finished = new CountDownLatch(1);
        final AtomicReference<SyncResult> result = new AtomicReference<>();
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result.set(syncResult);
                finished.countDown();
            }
        };
        // The adapter only takes calls from the system's uid, as the sync manager makes them.
        int callingUid = Binder.getCallingUid();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(syncContext, authority, account, extras == null ? new Bundle() : extras);
        } finally {
            ShadowBinder.setCallingUid(callingUid);
        }
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!finished.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sync did not finish");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        return result.get();
    }
}
