/*
 * The unchecked failure of a call from this Client to its Server: the Server could not be reached,
 * refused the call, or answered in a way that was not understood. The message is written for the
 * operator and is shown as it is.
 */
package com.ixrelio.remote.client;

/** A remote call could not be carried out; the message says why in plain words. */
public class RemoteException extends RuntimeException {

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
