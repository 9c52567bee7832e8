/* Part of the backend stand-in (see BackendServer): endpoints of issue 12: payments and rights. */
package com.jalnevio.backend;

final class PayRoutes {
    private PayRoutes() {
    }

    static void register(BackendServer s) {
    }
}
