package com.elteren.app;

import iamserver.IamServer;

import org.junit.After;
import org.junit.Before;

/** Tests of the jobs that talk to the server: its replacement runs on 127.0.0.1. */
public abstract class ServerTest {
    protected IamServer server;

    /** The server's product version. */
    protected String version() {
        return "110100";
    }

    @Before
    public void startServer() throws Exception {
        server = new IamServer(0, version());
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
