// Stand-in for the licence server (license.homehub.example:8992, /api/v1.0/register-serial and /register):
// it records each request and always refuses, so no passcode is ever issued.
package com.telleria.circlehome.hosts;

import static com.telleria.circlehome.hosts.Json.obj;

public final class LicenseHost extends Http {
    @Override
    protected Reply answer(Request req, byte[] raw) {
        if (!req.path.startsWith("/api/v1.0/register")) return null;
        return Reply.json(obj("OK", "false", "Passcode", "", "Provider", "", "error", "registration refused"));
    }
}
