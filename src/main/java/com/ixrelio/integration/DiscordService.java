/*
 * Sends Discord direct messages and clears the bot's own DM history on behalf of the rest of the
 * program (pick requests, the bot's /clear command). It talks to Discord's HTTP API (v10) with the
 * bot token from Messaging settings, at the base URL of the Spring property discord.api.base-url
 * (default https://discord.com/api/v10; a stand-in on 127.0.0.1 can take its place). While no token
 * is set, or Discord answers with an error, every call throws an exception that says so; callers
 * catch it and show the message.
 */
package com.ixrelio.integration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrelio.messaging.MessagingSettingsService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DiscordService {

    private static final Logger log = LoggerFactory.getLogger(DiscordService.class);

    /** Discord's limit on the text of one message. */
    private static final int MAX_MESSAGE_LENGTH = 2000;
    /** Discord returns at most this many messages per history request. */
    private static final int MAX_HISTORY = 100;

    private final MessagingSettingsService messagingSettingsService;
    private final String baseUrl;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper json = new ObjectMapper();

    public DiscordService(MessagingSettingsService messagingSettingsService,
                          @Value("${discord.api.base-url:https://discord.com/api/v10}") String baseUrl) {
        this.messagingSettingsService = messagingSettingsService;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Sends content to the user's DMs, split into several messages if it is longer than Discord
     * allows. Blocks until Discord has accepted every part, so a closed DM or an unknown user
     * throws here.
     */
    public void sendDirectMessage(String userId, String content) {
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("Message is empty");
        }
        String token = requireToken();
        String channelId = openDm(token, userId);
        for (String part : split(content)) {
            call(token, "POST", "/channels/" + channelId + "/messages", Map.of("content", part));
        }
    }

    /**
     * Deletes up to limit (at most 100) of the bot's own messages among the latest messages of the
     * DM with the user. A missing user or DM throws; a failed deletion is only logged.
     */
    public void clearBotMessages(String userId, int limit) {
        String token = requireToken();
        int count = Math.max(1, Math.min(limit, MAX_HISTORY));
        String channelId = openDm(token, userId);
        String selfId = call(token, "GET", "/users/@me", null).path("id").asText();
        JsonNode history = call(token, "GET", "/channels/" + channelId + "/messages?limit=" + count, null);
        int own = 0;
        for (JsonNode m : history) {
            if (selfId.equals(m.path("author").path("id").asText())) {
                own++;
                try {
                    call(token, "DELETE", "/channels/" + channelId + "/messages/" + m.path("id").asText(), null);
                } catch (RuntimeException e) {
                    log.warn("Could not delete Discord message {} in DM with {}: {}",
                            m.path("id").asText(), userId, e.getMessage());
                }
            }
        }
        log.info("Deleted {} bot message(s) in DM with Discord user {}", own, userId);
    }

    private String requireToken() {
        String token = messagingSettingsService.getSettings().getDiscordBotToken();
        if (token == null || token.isBlank()) {
            throw new IllegalStateException("No Discord bot token is set. Enter it in Messaging settings.");
        }
        return token.trim();
    }

    private String openDm(String token, String userId) {
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("No Discord user ID given");
        }
        String id = userId.trim();
        if (!id.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid Discord user ID: " + id);
        }
        return call(token, "POST", "/users/@me/channels", Map.of("recipient_id", id)).path("id").asText();
    }

    /** One authorised request; a non-2xx answer or no answer throws with Discord's message. */
    private JsonNode call(String token, String method, String path, Object body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(20))
                    .header("Authorization", "Bot " + token);
            if (body != null) {
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)));
            } else {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            }
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                String message = response.body();
                try {
                    message = json.readTree(response.body()).path("message").asText(message);
                } catch (IOException ignored) {
                    // not JSON: keep the raw text
                }
                throw new IllegalStateException("Discord refused the request (" + response.statusCode() + "): " + message);
            }
            return response.body() == null || response.body().isBlank() ? json.nullNode() : json.readTree(response.body());
        } catch (IOException e) {
            throw new IllegalStateException("Could not reach Discord: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while talking to Discord", e);
        }
    }

    /**
     * Cuts text into pieces Discord accepts, preferring line breaks as cut points.
     */
    private static List<String> split(String content) {
        List<String> parts = new ArrayList<>();
        String rest = content;
        while (rest.length() > MAX_MESSAGE_LENGTH) {
            int cut = rest.lastIndexOf('\n', MAX_MESSAGE_LENGTH);
            if (cut <= 0) {
                cut = MAX_MESSAGE_LENGTH;
            }
            parts.add(rest.substring(0, cut));
            rest = rest.substring(cut).stripLeading();
        }
        if (!rest.isBlank()) {
            parts.add(rest);
        }
        return parts;
    }
}
