package be.fennetia.diamondloupe.testsupport;

import android.os.AsyncTask;

import be.fennetia.portal.PortalServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs the portal stand-in (stubs/) in this process on a free port and points the app at it
 * through the system property the app reads where it builds server URLs.
 */
public final class PortalStandIn {
    public static final String PROPERTY = "diamondloupe.portal";
    private static PortalServer server;

    private PortalStandIn() {
    }

    /**
     * Starts the server once (the app's Constants keep the URL they read first) and sets the
     * property; later calls return the same server with its token lifetime reset. First waits
     * for the AsyncTasks earlier tests left on the shared serial executor (each start of
     * MainActivity registers the device in one), so their calls stay out of this test.
     */
    public static synchronized PortalServer start() throws IOException, InterruptedException {
        CountDownLatch earlierTasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(earlierTasksDone::countDown);
        if (!earlierTasksDone.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("an earlier test's AsyncTask did not finish");
        }
        if (server == null) {
            server = new PortalServer(0, Paths.get("stubs/portal-data.json"));
        }
        System.setProperty(PROPERTY, server.getBaseUrl());
        server.setTokenUses(0);
        return server;
    }

    /**
     * The portal calls logged from index {@code from} on, without the images the app's image
     * loaders fetch (those of an earlier test can still arrive).
     */
    public static List<String> callsSince(PortalServer portal, int from) {
        List<String> requests = portal.getRequests();
        return requests.subList(from, requests.size()).stream()
                .filter(request -> !request.startsWith("GET /files/")).collect(Collectors.toList());
    }
}
