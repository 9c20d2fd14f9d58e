/*
 * Carries every Client call to the Server over HTTP or HTTPS. Each public method builds a request
 * and hands it to send, which opens a fresh HttpURLConnection per call, adds the bearer token when
 * needed, and turns the result into a Reply or a RemoteException. The token is the shared state:
 * login sets it, logout or an authenticated 401 clears it, and rpc picks the signed-in or
 * signed-out endpoint by whether it is set. configure must run before get, which otherwise throws.
 * Secure calls reuse one socket factory, built from the approved pin on first use.
 */
package com.ixrelio.remote.client;

import com.ixrelio.remote.wire.LoginRequest;
import com.ixrelio.remote.wire.RpcRequest;
import com.ixrelio.remote.wire.RpcResponse;
import com.ixrelio.tls.PinnedTls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * One live connection from this Client to the Server it is set up against.
 *
 * <p>It holds the Server's address and the bearer token issued at sign-in, and
 * speaks to the Server's {@code /api} endpoints: the anonymous ping, the login
 * handshake, the signed-in and signed-out method dispatch, authenticated reads
 * and the closing logout.
 */
public final class RemoteConnection implements RpcTransport {

    /**
     * Connect timeout shared by every request; the read timeout is chosen per call and passed to
     * send.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Read timeout for login, rpc and get; ping and logout pass PING_TIMEOUT_MS instead.
     */
    private static final int READ_TIMEOUT_MS = 60_000;
    /** Shorter timeout for the ping and the logout. */
    private static final int PING_TIMEOUT_MS = 4_000;

    /**
     * One shared mapper for request bodies, replies and error envelopes; ignoring unknown
     * properties lets an RpcResponse be read from a reply carrying fields the class does not
     * declare.
     */
    private static final ObjectMapper ENVELOPE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Set by configure and returned by get; volatile so a connection published on one thread is
     * seen by calls on others. Null until configure first runs.
     */
    private static volatile RemoteConnection instance;

    /**
     * send appends paths that begin with a slash straight onto this, and its scheme decides
     * whether the connection is HTTPS and so whether pinning applies.
     */
    private final String baseUrl;

    /** Fingerprint of the Server certificate approved at setup; "" before approval. */
    private final String pinnedFingerprint;

    /** The pinning socket factory, built on first secure use. */
    private volatile javax.net.ssl.SSLSocketFactory socketFactory;
    /**
     * Token from the last successful login, or null when signed out; volatile because login,
     * logout and the 401 branch of send may change it while other threads read it.
     */
    private volatile String token;

    /** Builds a connection with no approved certificate pin. */
    public RemoteConnection(String baseUrl) {
        // With no pin, any https address fails in pinnedSocketFactory before connecting; plain
        // http addresses are unaffected.
        this(baseUrl, "");
    }

    /**
     * @param baseUrl           the Server's address
     * @param pinnedFingerprint the approved server-certificate pin, or ""
     */
    public RemoteConnection(String baseUrl, String pinnedFingerprint) {
        this.baseUrl = baseUrl;
        // A null pin is normalised so the isBlank check in pinnedSocketFactory never meets null.
        this.pinnedFingerprint = pinnedFingerprint == null ? "" : pinnedFingerprint;
    }

    /** Publishes the live connection for this computer from the given settings. */
    public static void configure(ClientSettings settings) {
        // Replaces any earlier connection outright; the new instance starts with no token, so a
        // new configure means signing in again.
        instance = new RemoteConnection(settings.baseUrl(), settings.pinnedFingerprint());
    }

    /** The current Client's link to its configured Server. */
    public static RemoteConnection get() {
        // Read once into a local so the null check and the return see the same instance even if
        // configure runs at the same time.
        RemoteConnection current = instance;
        if (current == null) {
            throw new RemoteException("This computer is not connected to an EBOS Server yet.");
        }
        return current;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** True once a Server user has signed in over this connection. */
    public boolean isSignedIn() {
        // Reflects only the local token: a Server-side expiry is noticed only when an
        // authenticated call gets a 401 and send clears the token.
        return token != null;
    }

    /**
     * Verifies the address answers like an EBOS Server in Server mode.
     *
     * @throws RemoteException when nothing reachable answers, or the thing that
     *                         answers is not an EBOS Server.
     */
    public JsonNode ping() {
        // Unauthenticated and on the short timeout, so it works before sign-in and fails quickly
        // on a wrong address.
        Reply reply = send("GET", "/api/ping", null, false, PING_TIMEOUT_MS);
        if (reply.status != 200) {
            throw new RemoteException(
                    "The computer at " + baseUrl + " did not answer like an EBOS Server.");
        }
        JsonNode body = parse(reply.body);
        // path() yields a missing node rather than null, so a reply lacking app or mode fails this
        // check instead of throwing.
        if (!"EBOS".equals(body.path("app").asText()) || !"SERVER".equals(body.path("mode").asText())) {
            throw new RemoteException(
                    "The computer at " + baseUrl + " is not running EBOS in Server mode.");
        }
        return body;
    }

    /** The RpcTransport sign-in: the reply's "user" half on success, empty on bad credentials. */
    @Override
    public java.util.Optional<JsonNode> login(String username, String password) {
        // Sent without a token, so send adds no Authorization header and will not read a 401 as an
        // ended session.
        Reply reply = send("POST", "/api/auth/login", new LoginRequest(username, password), false, READ_TIMEOUT_MS);
        if (reply.status == 200) {
            JsonNode body = parse(reply.body);
            // asText(null) gives null when the field is absent or JSON null. The field is assigned
            // before the check, so a reply without a token leaves the connection signed out.
            token = body.path("token").asText(null);
            if (token == null) {
                throw new RemoteException("The Server's sign-in reply was not understood.");
            }
            return java.util.Optional.of(body.path("user"));
        }
        // 401 means wrong credentials and maps to empty. Other statuses, such as the 429 lockout
        // or a 400 for missing fields, surface the Server's error text.
        if (reply.status == 401) {
            return java.util.Optional.empty();
        }
        throw new RemoteException(errorText(reply, "The Server refused the sign-in."));
    }

    /** The RpcTransport method dispatch: signed in through /api/rpc, otherwise through /api/public/rpc. */
    @Override
    public RpcResponse rpc(RpcRequest request) {
        // The token is read here and again inside send, so a token cleared in between makes send
        // throw RemoteSessionExpiredException rather than fall back to the public endpoint.
        boolean signedIn = token != null;
        Reply reply = send("POST", signedIn ? "/api/rpc" : "/api/public/rpc", request, signedIn, READ_TIMEOUT_MS);
        if (reply.status != 200) {
            throw new RemoteException(errorText(reply, "The Server could not carry out the request."));
        }
        try {
            // Only a 200 reaches here; the body is bound straight to RpcResponse, and a malformed
            // one becomes a RemoteException.
            return ENVELOPE.readValue(reply.body, RpcResponse.class);
        } catch (IOException e) {
            throw new RemoteException("The Server's reply was not understood.", e);
        }
    }

    /** A signed-in GET of the given Server path, returning the parsed JSON reply. */
    public JsonNode get(String path) {
        // Always authenticated, so calling it while signed out throws
        // RemoteSessionExpiredException with no network traffic.
        Reply reply = send("GET", path, null, true, READ_TIMEOUT_MS);
        if (reply.status != 200) {
            throw new RemoteException(errorText(reply, "The Server could not carry out the request."));
        }
        return parse(reply.body);
    }

    /** Reports the sign-out to the Server; the session ends either way locally. */
    public void logout() {
        // Already signed out: no request is made.
        if (token == null) {
            return;
        }
        try {
            // A 401 here becomes RemoteSessionExpiredException, a RemoteException subclass, so it
            // is swallowed like a network failure.
            send("POST", "/api/auth/logout", null, true, PING_TIMEOUT_MS);
        } catch (RemoteException ignored) {
            // A Server that cannot be reached cannot end the session; forgetting the token ends it locally.
        } finally {
            // finally makes the local sign-out unconditional, even if send throws something other
            // than RemoteException.
            token = null;
        }
    }

    // --- transport ---

    private record Reply(int status, String body) { }

    /**
     * One HTTP exchange with no retry, returning status and body text. Statuses other than an
     * authenticated 401 come back as a Reply for the caller to judge, while I/O and TLS failures
     * become RemoteException.
     */
    private Reply send(String method, String path, Object body, boolean authenticated, int readTimeoutMs) {
        // Captured once so the signed-in check and the Authorization header agree even if another
        // thread signs out meanwhile.
        String currentToken = token;
        if (authenticated && currentToken == null) {
            throw new RemoteSessionExpiredException();
        }
        try {
            // Only an https address yields an HttpsURLConnection, so the pin and hostname settings
            // below apply only then.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            if (connection instanceof HttpsURLConnection secure) {
                // The Server's certificate is trusted by pin - the certificate this
                // computer approved at setup - so the pin, not the hostname, is what
                // authenticates the Server.
                secure.setSSLSocketFactory(pinnedSocketFactory());
                secure.setHostnameVerifier((hostname, session) -> true);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (authenticated) {
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);
            }
            if (body != null) {
                // Serialised up front so the exact length is known; fixed-length streaming then
                // sends it with a Content-Length header and without buffering.
                byte[] bytes = ENVELOPE.writeValueAsBytes(body);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so error bodies are read from
            // the error stream, which may be null when the Server sent none.
            String text;
            try (InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                // A missing stream gives an empty body, which parse or errorText then handle.
                text = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            // Only authenticated calls treat 401 as an ended session: the token is dropped,
            // isSignedIn turns false, and later rpc calls use the public endpoint.
            if (status == 401 && authenticated) {
                token = null;
                throw new RemoteSessionExpiredException();
            }
            return new Reply(status, text);
        } catch (RemoteException e) {
            throw e;
        } catch (SSLException e) {
            // A failed secure handshake refuses the connection.
            throw new RemoteException(secureConnectionProblem(e), e);
        } catch (IOException e) {
            // Any other I/O failure, including connect and read timeouts, is reported as an
            // unreachable Server.
            throw new RemoteException("Cannot reach the EBOS Server at " + baseUrl
                    + ". Check that the Server computer is switched on and that this computer is on the same network.", e);
        }
    }

    /**
     * The pinning socket factory for {@link #pinnedFingerprint}. Without an
     * approved pin no secure connection is made; the connection must be
     * re-tested, which approves its certificate.
     */
    private javax.net.ssl.SSLSocketFactory pinnedSocketFactory() {
        // Checked on every secure call, before the cached factory is consulted, so no https
        // request is opened without a pin.
        if (pinnedFingerprint.isBlank()) {
            throw new RemoteException("This computer has not yet approved the Server's security certificate."
                    + " Open the connection setup (\"Change server\" or Settings, Setup Type) and test the connection to approve it.");
        }
        // Lazy and unsynchronised: two threads racing here may each build a factory; the last
        // write is kept and later calls reuse it.
        javax.net.ssl.SSLSocketFactory factory = socketFactory;
        if (factory == null) {
            try {
                factory = PinnedTls.socketFactoryFor(pinnedFingerprint);
            } catch (java.security.GeneralSecurityException e) {
                throw new RemoteException("Could not set up a secure connection: " + e.getMessage(), e);
            }
            socketFactory = factory;
        }
        return factory;
    }

    private String secureConnectionProblem(SSLException failure) {
        // The cause chain is walked because a certificate rejection usually arrives as a
        // CertificateException wrapped inside the SSLException. Finding one means the presented
        // certificate was refused; anything else is reported as a general handshake failure.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.security.cert.CertificateException) {
                return "The Server's security certificate is not the one this computer approved."
                        + " If the Server was reinstalled or reset, approve its new certificate from the connection setup"
                        + " (\"Change server\"). If nothing like that happened, do not continue: someone on the network may be impersonating the Server.";
            }
        }
        return "Could not make a secure connection to the EBOS Server at " + baseUrl
                + " (" + failure.getMessage() + "). Check that the Server is running the same version of EBOS.";
    }

    /**
     * Turns a non-JSON body into a RemoteException rather than an IOException.
     */
    private static JsonNode parse(String text) {
        try {
            return ENVELOPE.readTree(text);
        } catch (IOException e) {
            throw new RemoteException("The Server's reply was not understood.", e);
        }
    }

    /** The Server's own message when it returned one, otherwise the given plain-language fallback. */
    private static String errorText(Reply reply, String fallback) {
        try {
            // Example: a 429 body with an error field returns that text, while a 500 with an HTML
            // body fails to parse and returns the fallback followed by " (HTTP 500)".
            // RuntimeException is caught too, so an odd or empty body can only lead to the
            // fallback.
            String message = ENVELOPE.readTree(reply.body).path("error").asText("");
            if (!message.isBlank()) {
                return message;
            }
        } catch (IOException | RuntimeException ignored) {
            // A reply that is not an error envelope falls back to the plain message.
        }
        return fallback + " (HTTP " + reply.status + ")";
    }
}
