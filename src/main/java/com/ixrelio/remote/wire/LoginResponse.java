package com.ixrelio.remote.wire;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The reply to a {@link LoginRequest}: the session {@code token} plus the
 * {@code user} as a JSON tree.
 */
public record LoginResponse(String token, JsonNode user) {}
