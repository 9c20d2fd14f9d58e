/*
 * Serves the HTTP side that RemoteConnection talks to. ping answers the Client's identity check,
 * and login runs the throttle, then authentication, then token issue, in that order. logout
 * revokes the token found on the request, and both RPC routes hand the decoded request to
 * RpcInvoker. Failure replies carry an error field, which the Client shows. The bean exists only
 * under the ebos-server profile.
 */
package com.ixrelio.remote.server;

import com.ixrelio.license.LicenseService;
import com.ixrelio.remote.wire.LoginRequest;
import com.ixrelio.remote.wire.LoginResponse;
import com.ixrelio.remote.wire.RpcRequest;
import com.ixrelio.remote.wire.RpcResponse;
import com.ixrelio.remote.wire.WireJson;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import com.ixrelio.update.AppVersion;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Server's {@code /api} endpoints for its Clients: ping, login, logout,
 * the signed-in and signed-out RPC dispatch, and the licence status.
 */
@RestController
@RequestMapping("/api")
@Profile("ebos-server")
public class RemoteController {

    private final UserService userService;
    private final TokenService tokens;
    private final RpcInvoker invoker;
    /**
     * Created here rather than injected, so its counters live as long as this controller and start
     * empty after a restart.
     */
    private final LoginThrottle throttle = new LoginThrottle();

    public RemoteController(UserService userService, TokenService tokens, RpcInvoker invoker) {
        this.userService = userService;
        this.tokens = tokens;
        this.invoker = invoker;
    }

    /** Identifies this computer as an EBOS Server and reports its version. */
    @GetMapping("/ping")
    public Map<String, Object> ping() {
        // app and mode must keep these values: RemoteConnection.ping rejects a reply where either
        // differs.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("app", "EBOS");
        info.put("mode", "SERVER");
        info.put("version", String.valueOf(AppVersion.current()));
        return info;
    }

    /**
     * Credential hand-over, throttled per user name against repeated
     * failures; a successful sign-in returns a new token and the user.
     */
    @PostMapping("/auth/login")
    public ResponseEntity<?> login(@RequestBody LoginRequest request) {
        String username = request == null ? null : request.username();
        String password = request == null ? null : request.password();
        // Missing fields give 400 before the throttle, so malformed requests never count as
        // failures.
        if (username == null || password == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "A user name and password are required."));
        }
        // Checked before authenticate, so a locked name gets 429 without its password being tested
        // at all.
        if (throttle.isLocked(username)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(Map.of("error", "Too many failed attempts. Try again in a few minutes."));
        }
        Optional<User> user = userService.authenticate(username, password);
        if (user.isEmpty()) {
            // Recorded under the name as typed; LoginThrottle normalises it, so case and
            // surrounding spaces do not split the budget.
            throttle.recordFailure(username);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Wrong user name or password."));
        }
        // A success wipes the name's failures, so the count starts again from zero.
        throttle.recordSuccess(username);
        String token = tokens.issue(user.get());
        // The user goes out as a JSON tree from WireJson's mapper; RemoteConnection.login reads
        // the reply's token and user fields.
        return ResponseEntity.ok(new LoginResponse(token, WireJson.mapper().valueToTree(user.get())));
    }

    @PostMapping("/auth/logout")
    public ResponseEntity<Void> logout(HttpServletRequest request) {
        // Read from a request attribute, not from the header. When the attribute is absent,
        // nothing is revoked and 204 is still returned.
        Object token = request.getAttribute("ebos.token");
        if (token instanceof String t) {
            tokens.revoke(t);
        }
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/rpc")
    public RpcResponse rpc(@RequestBody RpcRequest request) {
        // Takes the same RpcRequest body as the public route; only the invoker method differs.
        return invoker.invoke(request);
    }

    /** The signed-out RPC, used by Clients that have no token. */
    @PostMapping("/public/rpc")
    public RpcResponse publicRpc(@RequestBody RpcRequest request) {
        return invoker.invokePublic(request);
    }

    /** Reports this Server's local licence status. */
    @GetMapping("/license")
    public Map<String, Object> license() {
        // Reads this Server's own licence state. A null type or expiry goes out as JSON null,
        // which LinkedHashMap allows where Map.of would throw.
        LicenseService.LicenseStatusResult status = LicenseService.checkStatus();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status.status().name());
        body.put("type", status.type() == null ? null : status.type().name());
        body.put("expiryDate", status.expiryDate() == null ? null : status.expiryDate().toString());
        body.put("daysRemaining", status.daysRemaining());
        return body;
    }
}
