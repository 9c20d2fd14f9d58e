/*
 * Loads asset photos through the image storage bean and decodes them at one of three sizes: row
 * thumbnail, card, or full resolution. Thumbnails and cards are kept in two separate caches keyed
 * by stored path, each holding only its most recently used entries. A lookup checks its cache
 * first, reads the stream only on a miss, and caches the image only when decoding reports no
 * error, so a failed path is read again on the next call. forget clears a path from both caches,
 * and the default illustration is read from the classpath at most once.
 */
package com.ixrelio.asset.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.image.Image;

/** Loads and caches asset photos for list rows and cards, decoded at reduced size. */
final class AssetImages {

    /**
     * Bounding box, not an exact size: with aspect ratio kept, a 640x480 photo decodes to 96x72
     * here and 320x240 as a card.
     */
    static final int THUMB_SIZE = 96;
    static final int CARD_SIZE = 320;
    private static final int MAX_CACHED = 300;
    private static final int MAX_CARDS_CACHED = 100;
    /** Keyed by stored path, least recently used entries are evicted first. */
    private static final Map<String, Image> THUMBS = new LinkedHashMap<>(64, 0.75f, true) {
        // Runs after every put; the map is access-ordered, so get moves an entry to the end, and
        // the 301st insertion drops the entry read least recently, capping the cache at 300.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            return size() > MAX_CACHED;
        }
    };
    /** Card-sized images, kept in a smaller cache than the thumbnails. */
    private static final Map<String, Image> CARDS = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            return size() > MAX_CARDS_CACHED;
        }
    };
    private static final String DEFAULT_RESOURCE = "/images/asset.png";

    private static Image defaultImage;
    /**
     * Set before the load is attempted, so a missing or undecodable resource is tried once and
     * every later call returns null without reading it again.
     */
    private static boolean defaultTried;

    private AssetImages() {}

    /** Default illustration shown when an asset has no photo of its own. May be null if the icon is missing. */
    static synchronized Image defaultImage() {
        if (!defaultTried) {
            defaultTried = true;
            try (InputStream in = AssetImages.class.getResourceAsStream(DEFAULT_RESOURCE)) {
                if (in != null) {
                    Image image = new Image(in, CARD_SIZE, CARD_SIZE, true, true);
                    if (!image.isError()) {
                        defaultImage = image;
                    }
                }
            } catch (Exception ignored) {
                // Fall through to "no image".
            }
        }
        return defaultImage;
    }

    /** Card-sized image, scaled to fit without cropping. Null on failure. */
    static Image card(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        // A hit returns the same Image instance each time, so callers share one decoded image.
        Image cached = CARDS.get(path);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = storage().readImage(path)) {
            Image image = new Image(in, CARD_SIZE, CARD_SIZE, true, true);
            // Errored images are not cached, so the next call for this path reads storage again.
            if (image.isError()) {
                return null;
            }
            CARDS.put(path, image);
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /** Square-ish photo sized for a list row. Returns null if the file is missing or unreadable. */
    static Image thumbnail(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        Image cached = THUMBS.get(path);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = storage().readImage(path)) {
            Image image = new Image(in, THUMB_SIZE, THUMB_SIZE, true, true);
            if (image.isError()) {
                return null;
            }
            THUMBS.put(path, image);
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /** Full-resolution photo. Not cached. Returns null on failure. */
    static Image full(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        try (InputStream in = storage().readImage(path)) {
            // No size hints, so the image is decoded at its natural size; this is why it is kept
            // out of both caches.
            Image image = new Image(in);
            return image.isError() ? null : image;
        } catch (Exception e) {
            return null;
        }
    }

    /** Drop a path from both caches, e.g. after that photo is removed from its asset. */
    static void forget(String path) {
        if (path != null) {
            THUMBS.remove(path);
            CARDS.remove(path);
        }
    }

    /**
     * The bean is looked up on each read instead of being held in a field.
     */
    private static ImageStorageService storage() {
        return SpringContextHolder.getBean(ImageStorageService.class);
    }
}
