/* Part of the backend stand-in (see BackendServer): endpoints of issue 13: dialling from the PC, incoming calls. */
package com.jalnevio.backend;

final class PcRoutes {
    private PcRoutes() {
    }

    static void register(BackendServer s) {
    }
}
