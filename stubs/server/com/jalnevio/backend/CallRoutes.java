/* Part of the backend stand-in (see BackendServer): endpoints of issue 5: calling by SIM, the dial flow shared by all call screens, call records upload. */
package com.jalnevio.backend;

final class CallRoutes {
    private CallRoutes() {
    }

    static void register(BackendServer s) {
    }
}
