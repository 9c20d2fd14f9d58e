/*
 * Manages storage zones and where products are kept in them. A location is a zone plus optional
 * rack, shelf and bin names; texts are trimmed and blanks stored as null. Each product has at most
 * one primary location: marking one primary clears the flag on the product's others, a product's
 * first location becomes primary by itself, and removing the primary one promotes the next. The
 * path helpers turn the locations already used in a zone into rack, shelf and bin suggestions for
 * the product form.
 */
package com.ixrelio.product;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProductLocationService {

    private final ProductLocationRepository locationRepository;
    private final StorageZoneRepository zoneRepository;
    private final ProductRepository productRepository;

    public ProductLocationService(ProductLocationRepository locationRepository,
                                  StorageZoneRepository zoneRepository,
                                  ProductRepository productRepository) {
        this.locationRepository = locationRepository;
        this.zoneRepository = zoneRepository;
        this.productRepository = productRepository;
    }

    /** Input for assignLocation and updateLocation. Only zoneId is required. */
    public record LocationRequest(Long zoneId, String rack, String shelf, String bin,
                                  boolean primary, String notes) {}

    /** One rack/shelf/bin combination used in a zone; any part may be null. */
    public record LocationPath(String rack, String shelf, String bin) {}

    // ── Zones ─────────────────────────────────────────────

    /** All zones sorted by name without regard to case. */
    public List<StorageZone> findAllZones() {
        List<StorageZone> zones = new ArrayList<>(zoneRepository.findAll());
        zones.sort(Comparator.comparing(StorageZone::getName, String.CASE_INSENSITIVE_ORDER));
        return zones;
    }

    /** Saves a new zone; the name is trimmed and must not match another zone in any letter case. */
    @Transactional
    public StorageZone createZone(String name, String description) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Zone name is required");
        }
        String trimmed = name.trim();
        if (zoneRepository.findByNameIgnoreCase(trimmed) != null) {
            throw new IllegalArgumentException("Zone \"" + trimmed + "\" already exists");
        }
        return zoneRepository.save(new StorageZone(trimmed, clean(description)));
    }

    // ── Locations ─────────────────────────────────────────

    /** The product's locations, the primary one first. */
    public List<ProductLocation> locationsForProduct(Long productId) {
        return locationRepository.findByProductIdOrderByPrimaryLocationDescIdAsc(productId);
    }

    public Optional<ProductLocation> primaryLocationForProduct(Long productId) {
        return locationsForProduct(productId).stream()
                .filter(ProductLocation::isPrimaryLocation)
                .findFirst();
    }

    /** The primary location of each listed product, keyed by product id. */
    public Map<Long, ProductLocation> findPrimaryLocationsByProductIds(List<Long> productIds) {
        Map<Long, ProductLocation> result = new HashMap<>();
        if (productIds == null || productIds.isEmpty()) return result;
        for (ProductLocation location : locationRepository.findPrimaryByProductIds(productIds)) {
            result.putIfAbsent(location.getProduct().getId(), location);
        }
        return result;
    }

    /**
     * Short text for a product's location button: the primary location's path, with "(+N more)"
     * when the product is kept in other places too. Null when the product has no location.
     */
    public String locationBadge(Long productId) {
        List<ProductLocation> locations = locationsForProduct(productId);
        if (locations.isEmpty()) return null;
        // The list is sorted primary first, so the first entry is the primary one when it exists.
        String badge = locations.get(0).displayPath();
        int others = locations.size() - 1;
        return others > 0 ? badge + " (+" + others + " more)" : badge;
    }

    /** Products with at least one location in the zone. */
    public List<Product> productsInZone(Long zoneId) {
        if (zoneId == null) return List.of();
        return locationRepository.findProductsInZone(zoneId);
    }

    @Transactional
    public ProductLocation assignLocation(Long productId, LocationRequest request) {
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        List<ProductLocation> existing = locationRepository.findByProductIdOrderByPrimaryLocationDescIdAsc(productId);
        ProductLocation location = new ProductLocation(product);
        apply(location, request);
        // A product's first location is its primary one even when the flag was not ticked.
        boolean primary = request.primary() || existing.isEmpty();
        if (primary) {
            clearPrimary(existing, null);
        }
        location.setPrimaryLocation(primary);
        return locationRepository.save(location);
    }

    @Transactional
    public ProductLocation updateLocation(Long locationId, LocationRequest request) {
        ProductLocation location = locationRepository.findById(locationId)
                .orElseThrow(() -> new IllegalArgumentException("Location not found: " + locationId));
        apply(location, request);
        if (request.primary()) {
            clearPrimary(locationRepository.findByProductIdOrderByPrimaryLocationDescIdAsc(
                    location.getProduct().getId()), locationId);
        }
        location.setPrimaryLocation(request.primary());
        return locationRepository.save(location);
    }

    /** Deletes a location; when it was the primary one, the product's next location takes over. */
    @Transactional
    public void removeLocation(Long locationId) {
        ProductLocation location = locationRepository.findById(locationId).orElse(null);
        if (location == null) return;
        Long productId = location.getProduct().getId();
        boolean wasPrimary = location.isPrimaryLocation();
        locationRepository.delete(location);
        if (wasPrimary) {
            locationRepository.findByProductIdOrderByPrimaryLocationDescIdAsc(productId).stream()
                    .filter(l -> !l.getId().equals(locationId))
                    .findFirst()
                    .ifPresent(next -> {
                        next.setPrimaryLocation(true);
                        locationRepository.save(next);
                    });
        }
    }

    private void apply(ProductLocation location, LocationRequest request) {
        if (request == null || request.zoneId() == null) {
            throw new IllegalArgumentException("Select a storage zone");
        }
        StorageZone zone = zoneRepository.findById(request.zoneId())
                .orElseThrow(() -> new IllegalArgumentException("Storage zone not found: " + request.zoneId()));
        location.setZone(zone);
        location.setRack(clean(request.rack()));
        location.setShelf(clean(request.shelf()));
        location.setBin(clean(request.bin()));
        location.setNotes(clean(request.notes()));
        location.touch();
    }

    private void clearPrimary(List<ProductLocation> locations, Long exceptId) {
        for (ProductLocation l : locations) {
            if (l.isPrimaryLocation() && !l.getId().equals(exceptId)) {
                l.setPrimaryLocation(false);
                locationRepository.save(l);
            }
        }
    }

    // ── Rack / shelf / bin suggestions ────────────────────

    /** The distinct rack/shelf/bin combinations used in a zone; none for a null zone. */
    public List<LocationPath> findLocationPathsInZone(Long zoneId) {
        if (zoneId == null) return List.of();
        Set<LocationPath> paths = new LinkedHashSet<>();
        for (ProductLocation l : locationRepository.findByZoneId(zoneId)) {
            paths.add(new LocationPath(l.getRack(), l.getShelf(), l.getBin()));
        }
        return new ArrayList<>(paths);
    }

    /** Rack names used in the paths, each once, sorted. */
    public List<String> racksIn(List<LocationPath> paths) {
        return distinctSorted(paths.stream().map(LocationPath::rack).toList());
    }

    /** Shelf names used on the given rack (compared without regard to case). */
    public List<String> shelvesIn(List<LocationPath> paths, String rack) {
        return distinctSorted(paths.stream()
                .filter(p -> same(p.rack(), rack))
                .map(LocationPath::shelf)
                .toList());
    }

    /** Bin names used on the given rack and shelf. */
    public List<String> binsIn(List<LocationPath> paths, String rack, String shelf) {
        return distinctSorted(paths.stream()
                .filter(p -> same(p.rack(), rack) && same(p.shelf(), shelf))
                .map(LocationPath::bin)
                .toList());
    }

    /** Blank parts count as equal to null; other parts compare trimmed and ignoring case. */
    private static boolean same(String a, String b) {
        String x = clean(a);
        String y = clean(b);
        return x == null ? y == null : x.equalsIgnoreCase(y);
    }

    private static List<String> distinctSorted(List<String> values) {
        Map<String, String> byLower = new TreeMap<>();
        for (String v : values) {
            String c = clean(v);
            if (c != null) byLower.putIfAbsent(c.toLowerCase(), c);
        }
        // Keyed by the lower-case text, so "a1" and "A1" appear once and the list comes out sorted.
        return new ArrayList<>(byLower.values());
    }

    private static String clean(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
