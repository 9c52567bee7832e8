/* Part of the backend stand-in (see BackendServer): endpoints of issue 7: callback, AXB and SIP lines. */
package com.jalnevio.backend;

final class LineRoutes {
    private LineRoutes() {
    }

    static void register(BackendServer s) {
    }
}
