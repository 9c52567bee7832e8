/* Part of the backend stand-in (see BackendServer): endpoints of issue 8: call settings and forwarding. */
package com.jalnevio.backend;

final class ConfigRoutes {
    private ConfigRoutes() {
    }

    static void register(BackendServer s) {
    }
}
