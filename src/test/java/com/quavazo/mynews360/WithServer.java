/*
 * Gives each subclass's tests a server field that holds a StandInServer started before every test.
 * After each test, Host.end runs first and the server is stopped even if Host.end throws.
 */
package com.quavazo.mynews360;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** A test class whose tests each run against a fresh stand-in server, started before the test and stopped after it (unless the test stopped it), once the app's screens have stopped. */
public abstract class WithServer {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        try {
            // The server is stopped in finally, so a failure in Host.end still stops it; the null
            // check covers a start that threw before server was set.
            Host.end();
        } finally {
            if (server != null)
                server.stop();
        }
    }
}
