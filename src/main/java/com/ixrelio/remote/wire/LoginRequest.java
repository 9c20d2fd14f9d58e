package com.ixrelio.remote.wire;

/** A login attempt sent by the client. */
public record LoginRequest(String username, String password) {}
