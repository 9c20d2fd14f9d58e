/*
 * Thrown on the Server while a remote call is being resolved or its arguments read. RpcInvoker turns
 * it into a failed RpcResponse whose errorType is the code (BAD_REQUEST, NOT_ALLOWED,
 * NO_SUCH_METHOD, ...) and whose errorMessage is the message.
 */
package com.ixrelio.remote.wire;

/** A remote call refused before it reached the service, with a fixed error code for the Client. */
public class RpcException extends RuntimeException {

    private final String code;

    public RpcException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** The error code sent back as the reply's errorType. */
    public String code() {
        return code;
    }
}
