/*
 * Gives the Server a current, active copy of a session's user, asking the loader at most once per
 * REFRESH_MILLIS for each id. A cached entry younger than the window is returned as is; otherwise
 * the loader runs, and its result replaces or removes the entry. The loader and clock are
 * injectable, so the window can be driven without real time.
 */
package com.ixrelio.remote.server;

import com.ixrelio.security.User;
import com.ixrelio.security.UserRepository;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Re-reads the user behind each session so that per-user state - chiefly
 * whether the account is active - is not only as fresh as the day the token
 * was issued: deactivating a user revokes access on a later call.
 *
 * <p>Lookups are cached briefly ({@link #REFRESH_MILLIS}); within that window
 * a deactivation may still be missed.
 */
@Component
@Profile("ebos-server")
public class FreshUsers {

    static final long REFRESH_MILLIS = 30_000;

    private final Function<Long, Optional<User>> loader;
    private final LongSupplier clock;

    private record Entry(User user, long loadedAt) { }

    /**
     * Keyed by user id. Entries are replaced or removed only by current, so an id that is never
     * looked up again stays cached.
     */
    private final Map<Long, Entry> cache = new ConcurrentHashMap<>();

    @Autowired
    public FreshUsers(UserRepository users) {
        this(users::findById, System::currentTimeMillis);
    }

    FreshUsers(Function<Long, Optional<User>> loader, LongSupplier clock) {
        this.loader = loader;
        this.clock = clock;
    }

    /**
     * The user's current record, or empty when the user has no id, the
     * account is gone or it is no longer active.
     */
    public Optional<User> current(User signedIn) {
        Long id = signedIn.getId();
        if (id == null) {
            return Optional.empty();
        }
        long now = clock.getAsLong();
        Entry entry = cache.get(id);
        // Example: loaded at 1000, a call at 30999 gives 29999, below 30000, and hits; a call at
        // 31000 reloads.
        if (entry != null && now - entry.loadedAt < REFRESH_MILLIS) {
            return Optional.of(entry.user);
        }
        Optional<User> loaded = loader.apply(id);
        // Missing or inactive users are dropped from the cache, so the next call asks the loader
        // again rather than remembering the refusal.
        if (loaded.isEmpty() || !loaded.get().isActive()) {
            cache.remove(id);
            return Optional.empty();
        }
        cache.put(id, new Entry(loaded.get(), now));
        return loaded;
    }
}
