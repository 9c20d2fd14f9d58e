/*
 * Lets RemoteCallHandler and sign-in code depend only on rpc and login, not on HTTP. An
 * implementation that overrides only rpc inherits a login that throws
 * UnsupportedOperationException.
 */
package com.ixrelio.remote.client;

import com.ixrelio.remote.wire.RpcRequest;
import com.ixrelio.remote.wire.RpcResponse;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The Client's view of a talker to the Server; {@link RemoteConnection} is
 * the HTTP implementation.
 */
public interface RpcTransport {

    /** One method dispatch call. */
    RpcResponse rpc(RpcRequest request);

    /**
     * The credential hand-over: the transport's sign-in, returning the
     * Server's "user" half on success and empty on refused credentials.
     * Transports with no notion of sign-in refuse the call.
     */
    default java.util.Optional<JsonNode> login(String username, String password) {
        throw new UnsupportedOperationException("This transport cannot sign in.");
    }
}
