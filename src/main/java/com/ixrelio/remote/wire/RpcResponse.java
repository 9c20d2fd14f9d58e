/*
 * Wraps the outcome of one remote call; the two factories keep ok in step with which of result or
 * the error fields is filled.
 */
package com.ixrelio.remote.wire;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The reply to an {@link RpcRequest}. On success {@code ok} is true and the
 * method's return value (nullable) is carried in {@code result}. On failure
 * {@code ok} is false and {@code errorType}/{@code errorMessage} describe the
 * error.
 */
public record RpcResponse(boolean ok, JsonNode result, String errorType, String errorMessage) {

    /**
     * A null result is allowed and still counts as success.
     */
    public static RpcResponse success(JsonNode result) {
        return new RpcResponse(true, result, null, null);
    }

    public static RpcResponse failure(String errorType, String errorMessage) {
        return new RpcResponse(false, null, errorType, errorMessage);
    }
}
