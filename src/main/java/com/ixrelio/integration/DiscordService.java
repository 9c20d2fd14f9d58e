/*
 * Sends Discord direct messages and clears the bot's own DM history on behalf of the rest of the
 * program (pick requests, the bot's /clear command). It is always a Spring bean, but it owns no
 * connection: it works through the JDA session of DiscordBotService, which exists only when
 * discord.bot.enabled=true and has connected with the token from Messaging settings. While no bot
 * is connected every call throws an IllegalStateException that says so; callers catch it and show
 * the message.
 */
package com.ixrelio.integration;

import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
public class DiscordService {

    private static final Logger log = LoggerFactory.getLogger(DiscordService.class);

    /** Discord's limit on the text of one message. */
    private static final int MAX_MESSAGE_LENGTH = 2000;
    /** Discord returns at most this many messages per history request. */
    private static final int MAX_HISTORY = 100;

    /**
     * Looked up lazily: DiscordBotService itself depends on this service, and it may not exist at
     * all.
     */
    private final ObjectProvider<DiscordBotService> botProvider;

    public DiscordService(ObjectProvider<DiscordBotService> botProvider) {
        this.botProvider = botProvider;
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
        PrivateChannel channel = openDm(requireJda(), userId);
        for (String part : split(content)) {
            channel.sendMessage(part).complete();
        }
    }

    /**
     * Deletes up to limit (at most 100) of the bot's own messages among the latest messages of the
     * DM with the user. The history is read before returning, so a missing user or DM throws; the
     * deletions themselves are queued and failures are only logged.
     */
    public void clearBotMessages(String userId, int limit) {
        JDA jda = requireJda();
        int count = Math.max(1, Math.min(limit, MAX_HISTORY));
        PrivateChannel channel = openDm(jda, userId);
        List<Message> history = channel.getHistory().retrievePast(count).complete();
        String selfId = jda.getSelfUser().getId();
        List<Message> own = new ArrayList<>();
        for (Message m : history) {
            if (m.getAuthor().getId().equals(selfId)) {
                own.add(m);
            }
        }
        // Bulk delete is not available in DMs, so each message is deleted on its own.
        for (Message m : own) {
            m.delete().queue(
                    null,
                    error -> log.warn("Could not delete Discord message {} in DM with {}: {}",
                            m.getId(), userId, error.getMessage()));
        }
        log.info("Deleting {} bot message(s) in DM with Discord user {}", own.size(), userId);
    }

    private JDA requireJda() {
        DiscordBotService bot = botProvider.getIfAvailable();
        JDA jda = bot != null ? bot.getJda() : null;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            throw new IllegalStateException("The Discord bot is not running. Enable it and set its token in "
                    + "Messaging settings, start the program with discord.bot.enabled=true, and make sure it can "
                    + "reach Discord.");
        }
        return jda;
    }

    private static PrivateChannel openDm(JDA jda, String userId) {
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("No Discord user ID given");
        }
        String id = userId.trim();
        if (!id.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid Discord user ID: " + id);
        }
        User user = jda.retrieveUserById(id).complete();
        return user.openPrivateChannel().complete();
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
