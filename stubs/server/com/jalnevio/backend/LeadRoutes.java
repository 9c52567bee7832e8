/* Part of the backend stand-in (see BackendServer): endpoints of issue 10: leads, imports, data cleaning. */
package com.jalnevio.backend;

final class LeadRoutes {
    private LeadRoutes() {
    }

    static void register(BackendServer s) {
    }
}
