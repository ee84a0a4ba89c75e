package com.jalravia.security;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the backend stand-in, then launches the app's launcher
 * activity as a phone would, the user allowing each step it asks for, and prints each screen it
 * reaches with its visible texts. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() {
        BackendServer server = TestSupport.server();
        System.out.println("== backend stand-in at " + server.baseUrl());
        TestSupport.location(TestSupport.LAT, TestSupport.LON);
        TestSupport.throughSplash(true);
    }
}
