/* Part of the backend stand-in (see BackendServer): endpoints of issue 6: call records, history, SMS templates. */
package com.jalnevio.backend;

final class RecordRoutes {
    private RecordRoutes() {
    }

    static void register(BackendServer s) {
    }
}
