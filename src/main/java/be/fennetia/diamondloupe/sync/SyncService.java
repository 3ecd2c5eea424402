package be.fennetia.diamondloupe.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands the SyncAdapter to the system and broadcasts the result of each sync.
 */
public class SyncService extends Service implements SyncAdapter.SyncListener {
    public static final String SUCCESS = "success";
    public static final String NEW_ARTICLES = "new_articles";
    public static final String RELOAD_TYPE = "reload_type";
    /**
     * Broadcast action for every sync result. On failure only SUCCESS (false) is sent, so
     * receivers get default values for NEW_ARTICLES and RELOAD_TYPE.
     */
    public static final String MESSAGE = "be.fennetia.diamondloupe.sync.SyncService";

    // Storage for an instance of the sync adapter
    private static SyncAdapter syncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object syncAdapterLock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        /*
         * Create the sync adapter.
         * Set the sync adapter as syncable
         * Disallow parallel syncs
         */
        synchronized (syncAdapterLock) {
            // The adapter is static and replaced on each onCreate. Its listener is this service,
            // so results are broadcast through the latest service instance.
            syncAdapter = new SyncAdapter(getApplicationContext(), true, this);
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The system's sync manager drives onPerformSync through this binder.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onSyncFinished(boolean newArticles, int reloadType) {
        Intent intent = new Intent();
        intent.setAction(MESSAGE);
        intent.putExtra(SUCCESS, true);
        intent.putExtra(NEW_ARTICLES, newArticles);
        intent.putExtra(RELOAD_TYPE, reloadType);
        sendBroadcast(intent);
    }

    @Override
    public void onSyncFailed() {
        Intent intent = new Intent();
        intent.setAction(MESSAGE);
        intent.putExtra(SUCCESS, false);
        sendBroadcast(intent);
    }
}
