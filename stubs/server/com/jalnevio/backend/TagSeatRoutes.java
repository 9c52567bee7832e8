/* Part of the backend stand-in (see BackendServer): endpoints of issue 11: tags, seats, statistics. */
package com.jalnevio.backend;

final class TagSeatRoutes {
    private TagSeatRoutes() {
    }

    static void register(BackendServer s) {
    }
}
