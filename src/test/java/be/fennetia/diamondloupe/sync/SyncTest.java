/*
 * Runs the app's sync against the PortalServer from PortalStandIn and checks what lands in the
 * content providers. The first test starts MainActivity and runs the sync it requests. The second
 * checks provider rules: an insert with a stored id updates that row, source changes notify
 * observers, and projections are matched by value. The third calls SyncRepository directly to show
 * that favorites and sticky articles survive a refetch and that the table is trimmed to 60 rows.
 * The last traces one re-login after a 403, then a sync whose login also fails, which writes
 * nothing. The portal is started before each test, and the helpers close every cursor they open.
 */
package be.fennetia.diamondloupe.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import be.fennetia.diamondloupe.MainActivity;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.provider.ArticleAttachmentProviderContract;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.provider.SourceProviderContract;
import be.fennetia.diamondloupe.provider.TagProviderContract;
import be.fennetia.diamondloupe.testsupport.OpenCursors;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.testsupport.SyncDriver;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.portal.PortalServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/** The sync: the portal's data comes into the app's providers, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String AUTHORITY = MainActivity.AUTHORITY;
    /**
     * The test application; each provider query below goes through its content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        // Starting the portal before each test also waits for AsyncTasks queued by earlier tests
        // and resets the token lifetime to 0.
        portal = PortalStandIn.start();
    }

    @Test
    public void firstStartSyncsThePortalIntoTheApp() throws Exception {
        // Starting MainActivity requests the initial sync and registers the periodic sync itself.
        // The test only runs that request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Account account = new Account("api", "diamondloupe.fennetia.be");
        // Account equality compares name and type, so this new object finds the status of the
        // app's own sync account.
        assertEquals(SyncAdapter.RELOAD_TYPE_INITIAL, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getInt("reload_type"));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());

        // Runs the sync the activity requested, with the extras it set, rather than starting a new
        // one.
        assertNotNull(SyncDriver.runRequestedSync(account, AUTHORITY));

        // 12 served: the unpublished 1009 goes, and of 4 sticky ones the oldest (1011)
        assertEquals(ids("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1010", "1012"),
                articleIds(null));
        assertEquals(4, count(CategoryProviderContract.CONTENT_URI)); // und + en, not nl
        assertEquals(6, count(TagProviderContract.CONTENT_URI));
        assertEquals(2, count(SourceProviderContract.CONTENT_URI));
        assertEquals(4, count(ArticleAttachmentProviderContract.CONTENT_URI));
        assertTrue(SharedPreferencesController.hasDoneInitialSync(main));
        // A completed sync records when it fetched articles.
        assertTrue(SharedPreferencesController.getLastSyncArticles(main) > 0);
        // and every cursor it opened is closed again
        assertEquals(Collections.emptyList(), OpenCursors.openedBy("be.fennetia.diamondloupe.sync."));
    }

    @Test
    public void providersUpdateOnlyTheRowGivenAndTakeAnyProjection() throws Exception {
        // The initial sync fills the tables before the observer exists, so its own notifications
        // are not recorded.
        sync(MainActivity.createSyncAccount(app), SyncAdapter.RELOAD_TYPE_INITIAL);
        ContentResolver resolver = app.getContentResolver();
        final List<Uri> changed = new ArrayList<>();
        // notifyForDescendants is true, so changes reported on a row uri under sources would be
        // recorded too.
        resolver.registerContentObserver(SourceProviderContract.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });

        // an insert of a stored id on the collection updates that row alone and answers its uri
        String[][] tables = {{CategoryProviderContract.CONTENT_URI.toString(), "category_title"},
                {SourceProviderContract.CONTENT_URI.toString(), "source_title"}, {TagProviderContract.CONTENT_URI.toString(), "tag_name"}};
        // For each table, the lowest _id is read and inserted again with a new title. The provider
        // must answer with that row's uri, and exactly one row may then carry the title.
        for (String[] table : tables) {
            Uri uri = Uri.parse(table[0]);
            Cursor first = resolver.query(uri, null, null, null, "_id");
            first.moveToFirst();
            long id = first.getLong(first.getColumnIndex("_id"));
            first.close();
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put(table[1], "Renamed");
            assertEquals(ContentUris.withAppendedId(uri, id), resolver.insert(uri, values));
            Cursor renamed = resolver.query(uri, null, table[1] + " = ?", new String[] {"Renamed"}, null);
            // The table uri is the failure message, so a failing table can be identified.
            assertEquals(table[0], 1, renamed.getCount());
            renamed.close();
        }
        // a source's update tells the sources' observers
        changed.clear();
        ContentValues source = new ContentValues();
        source.put("source_url", "http://example.org/desk");
        resolver.update(ContentUris.withAppendedId(SourceProviderContract.CONTENT_URI, 100), source, null, null);
        // The update notifies once, on the collection uri rather than on the row uri it was given.
        assertEquals(Arrays.asList(SourceProviderContract.CONTENT_URI), changed);

        // column names built at run time, and one a provider does not know
        Cursor articles = resolver.query(ArticleProviderContract.CONTENT_URI, new String[] {new String("_id")}, null, null, null);
        assertEquals(10, articles.getCount());
        articles.close();
        Cursor sources = resolver.query(SourceProviderContract.CONTENT_URI,
                new String[] {new String("_id"), "source_date_changed", "source_title"}, null, null, "_id");
        // source_date_changed is dropped from the result, and the known columns keep their
        // requested order.
        assertEquals(Arrays.asList("_id", "source_title"), Arrays.asList(sources.getColumnNames()));
        assertEquals(2, sources.getCount());
        sources.close();
    }

    @Test
    public void repositoryKeepsFavoritesDropsUnpublishedAndTrims() throws Exception {
        Account account = MainActivity.createSyncAccount(app);
        sync(account, SyncAdapter.RELOAD_TYPE_INITIAL);
        ContentValues favorite = new ContentValues();
        favorite.put("article_favorite", true);
        // Marks 1001 as a favorite before a full refetch.
        app.getContentResolver().update(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, 1001), favorite, null, null);

        // a category change fetches every article again: the favorite stays one
        sync(account, SyncAdapter.RELOAD_TYPE_CATEGORY_CHANGE);
        assertEquals(ids("1001"), articleIds("article_favorite = ?", "1"));
        // Still three sticky articles; the fourth, 1011, stays out as in the first sync.
        assertEquals(ids("1003", "1005", "1008"), articleIds("sticky = ?", "1"));
        assertFalse(articleIds(null).contains("1009"));

        // 70 new, older articles: the oldest plain ones go down to 60 rows; favorite and sticky stay
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>)
                (json, type, context) -> new Date(json.getAsLong() * 1000)).create();
        List<Article> articles = new ArrayList<>();
        // Ids 2000 to 2069, with created 1000 to 1069 seconds, so 2000 is the oldest and 2069 the
        // newest; none is sticky, and all are published.
        for (int i = 0; i < 70; i++) {
            articles.add(gson.fromJson("{nid:'" + (2000 + i) + "',title:'t',category_id:'2',tag_id:'',source_id:'100',"
                    + "sticky:'0',published:'1',created:" + (1000 + i) + ",changed:" + (1000 + i) + "}", Article.class));
        }
        // A one-element array, because the anonymous listener can only write through a final
        // reference.
        final boolean[] newArticles = new boolean[1];
        // updateArticles merges the list into the provider and reports through this listener,
        // without any portal call.
        new SyncRepository(app, new SyncAdapter.SyncListener() {
            public void onSyncFinished(boolean news, int reloadType) { newArticles[0] = news; }
            public void onSyncFailed() { }
        }, 1).updateArticles(articles);
        // The listener is told there are new articles, since none of these ids was stored.
        assertTrue(newArticles[0]);
        // 10 stored plus 70 new makes 80 rows. Trimming to 60 drops 20 of the oldest plain
        // articles, so 2000 goes while 2069 and the favorite and sticky articles stay.
        assertEquals(60, count(ArticleProviderContract.CONTENT_URI));
        assertTrue(articleIds(null).containsAll(ids("1001", "1003", "1005", "1008", "2069")));
        assertFalse(articleIds(null).contains("2000"));
    }

    @Test
    public void expiredTokenLogsInAgainOnceOtherwiseTheSyncFails() throws Exception {
        Account account = MainActivity.createSyncAccount(app);
        portal.setTokenUses(2); // the session ends after two calls: the third is refused
        // Log index before this sync; callsSince reads from it.
        int before = portal.getRequests().size();
        sync(account, SyncAdapter.RELOAD_TYPE_INITIAL);
        List<String> calls = PortalStandIn.callsSince(portal, before);
        // The login and the first two calls use up the token, so the taxonomy call is refused with
        // 403. One new login follows, then that refused call again and the articles call, which
        // again use exactly two uses.
        assertEquals(Arrays.asList("POST /api/user/login/ 200", "GET /en/api/entity_node/ 200",
                "GET /en/api/entity_taxonomy_term 200", "GET /en/api/entity_taxonomy_term 403",
                "POST /api/user/login/ 200", "GET /en/api/entity_taxonomy_term 200",
                "GET /en/api/views/articles 200"), calls);
        // The sync finished despite the 403 and wrote all 10 articles.
        assertEquals(10, articleIds(null).size());
        // These times are kept so the failing sync below can be shown not to move them.
        long lastArticles = SharedPreferencesController.getLastSyncArticles(app);
        long lastTags = SharedPreferencesController.getLastSyncTags(app);

        // the session ends and the login is refused: every call stays 403, nothing is written
        portal.expireTokens();
        AccountManager.get(app).setPassword(account, "changed");
        // The articles table is emptied first, so any row the failing sync wrote would show in the
        // count.
        app.getContentResolver().delete(ArticleProviderContract.CONTENT_URI, null, null);
        sync(account, SyncAdapter.RELOAD_TYPE_CATEGORY_CHANGE);
        // The last broadcast the application sent carries the sync's result.
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SyncService.MESSAGE, result.getAction());
        // The default is true, so a broadcast without the extra also fails this assert.
        assertFalse(result.getBooleanExtra(SyncService.SUCCESS, true));
        assertEquals(0, articleIds(null).size());
        // A failed sync leaves both last-sync times where the successful one set them.
        assertEquals(lastArticles, SharedPreferencesController.getLastSyncArticles(app));
        assertEquals(lastTags, SharedPreferencesController.getLastSyncTags(app));
    }

    /**
     * Runs one sync with the given reload type, the way the app's sync requests pass it in extras.
     */
    private static void sync(Account account, int reloadType) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(SyncAdapter.RELOAD_TYPE, reloadType);
        SyncDriver.runSync(account, AUTHORITY, extras);
    }

    /**
     * Returns ids as a sorted TreeSet, so comparisons ignore the order rows come back in;
     * selection args are passed only together with a selection.
     */
    private TreeSet<String> articleIds(String selection, String... args) {
        TreeSet<String> ids = new TreeSet<>();
        Cursor cursor = app.getContentResolver().query(ArticleProviderContract.CONTENT_URI, new String[] {"_id"},
                selection, selection == null ? null : args, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    private static TreeSet<String> ids(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /**
     * Queries with a null projection and closes the cursor, so it adds nothing to the open-cursor
     * check.
     */
    private int count(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
