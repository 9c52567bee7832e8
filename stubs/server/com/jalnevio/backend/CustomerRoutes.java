/* Part of the backend stand-in (see BackendServer): endpoints of issue 4: customers, logs, appointments. */
package com.jalnevio.backend;

final class CustomerRoutes {
    private CustomerRoutes() {
    }

    static void register(BackendServer s) {
    }
}
