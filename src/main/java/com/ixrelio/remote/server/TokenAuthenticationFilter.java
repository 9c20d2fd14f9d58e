/*
 * Guards the Server's signed-in endpoints: /api/rpc, /api/license and /api/auth/logout. For those
 * paths it reads the Bearer token, looks it up in TokenService and re-reads the user through
 * FreshUsers, so a deactivated or deleted account loses access on its next call. The token goes into
 * the request attribute "ebos.token" (read by RemoteController.logout) and the user into
 * RequestUserHolder (read by RpcInvoker) for the length of the request, and is cleared afterwards.
 * Any other path (ping, login, the public RPC) passes untouched. A missing, unknown or lapsed token
 * is answered with 401 and a JSON {"error": ...} body, which RemoteConnection turns into
 * RemoteSessionExpiredException.
 */
package com.ixrelio.remote.server;

import com.ixrelio.security.RequestUserHolder;
import com.ixrelio.security.User;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/** Admits signed-in calls only with a live session token. */
@Component
@Profile("ebos-server")
public class TokenAuthenticationFilter extends OncePerRequestFilter {

    /** Request attribute holding the caller's token, read by RemoteController.logout. */
    public static final String TOKEN_ATTRIBUTE = "ebos.token";

    /** The paths that need a signed-in user. */
    static final Set<String> PROTECTED_PATHS = Set.of("/api/rpc", "/api/license", "/api/auth/logout");

    private static final String BEARER = "Bearer ";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final TokenService tokens;
    private final FreshUsers freshUsers;

    public TokenAuthenticationFilter(TokenService tokens, FreshUsers freshUsers) {
        this.tokens = tokens;
        this.freshUsers = freshUsers;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        return !PROTECTED_PATHS.contains(pathOf(request));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String token = bearerToken(request);
        if (token == null) {
            reject(response, "Sign in first.");
            return;
        }
        Optional<User> issuedTo = tokens.lookup(token);
        if (issuedTo.isEmpty()) {
            reject(response, "Your session on the Server has ended. Please sign in again.");
            return;
        }
        Optional<User> current = freshUsers.current(issuedTo.get());
        if (current.isEmpty()) {
            // The account is gone or no longer active: the session ends with it.
            tokens.revoke(token);
            reject(response, "This user account is no longer active on the Server.");
            return;
        }
        request.setAttribute(TOKEN_ATTRIBUTE, token);
        RequestUserHolder.set(current.get());
        try {
            chain.doFilter(request, response);
        } finally {
            RequestUserHolder.clear();
        }
    }

    /**
     * The path inside the application as the servlet container decoded and normalised it (no
     * ";param" parts, no "/./"), so the protected paths cannot be dodged by rewriting the URL.
     */
    private static String pathOf(HttpServletRequest request) {
        String path = request.getServletPath();
        if (request.getPathInfo() != null) {
            path = (path == null ? "" : path) + request.getPathInfo();
        }
        if (path == null || path.isEmpty()) {
            path = request.getRequestURI().substring(request.getContextPath().length());
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String bearerToken(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || header.length() <= BEARER.length()
                || !header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
            return null;
        }
        String token = header.substring(BEARER.length()).trim();
        return token.isEmpty() ? null : token;
    }

    private static void reject(HttpServletResponse response, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(JSON.writeValueAsString(Map.of("error", message)));
    }
}
