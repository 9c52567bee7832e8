/* Part of the backend stand-in (see BackendServer): endpoints of issue 3: the Mine page, account, messages, password, register. */
package com.jalnevio.backend;

final class MineRoutes {
    private MineRoutes() {
    }

    static void register(BackendServer s) {
    }
}
