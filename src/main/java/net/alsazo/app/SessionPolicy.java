package net.alsazo.app;

/** Maps a session-status response to a decision; 401/403 or an unauthenticated 200 deny. */
final class SessionPolicy {
    enum Decision { ALLOWED, DENIED, UNAVAILABLE }

    /**
     * 401/403 deny whatever the body says. Any other non-200 code, or a missing flag, is
     * UNAVAILABLE. An authenticated session still needs ttl > 0 and a non-empty CSRF token to be
     * ALLOWED.
     */
    static Decision decide(int code, Boolean authenticated, long ttl, String csrf) {
        if (code == 401 || code == 403) return Decision.DENIED;
        if (code != 200 || authenticated == null) return Decision.UNAVAILABLE;
        if (!authenticated) return Decision.DENIED;
        return ttl > 0 && csrf != null && !csrf.isEmpty()
                ? Decision.ALLOWED
                : Decision.UNAVAILABLE;
    }

    /** Decides on a session-status reply; a reply without the flag counts as a missing flag. */
    static Decision decide(FarmApi.Result reply) {
        return decide(reply.code, reply.json.has("authenticated") ? reply.json.optBoolean("authenticated") : null,
                reply.json.optLong("ttl"), reply.json.optString("csrf"));
    }
}
