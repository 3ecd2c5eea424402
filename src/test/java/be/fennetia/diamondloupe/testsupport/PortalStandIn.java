package be.fennetia.diamondloupe.testsupport;

import be.fennetia.portal.PortalServer;

import java.io.IOException;
import java.nio.file.Paths;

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
     * property; later calls return the same server with its token lifetime reset.
     */
    public static synchronized PortalServer start() throws IOException {
        if (server == null) {
            server = new PortalServer(0, Paths.get("stubs/portal-data.json"));
        }
        System.setProperty(PROPERTY, server.getBaseUrl());
        server.setTokenUses(0);
        return server;
    }
}
