/* Part of the backend stand-in (see BackendServer): endpoints of issue 9: tasks and their numbers. */
package com.jalnevio.backend;

final class TaskRoutes {
    private TaskRoutes() {
    }

    static void register(BackendServer s) {
    }
}
