/*
 * Lists, per repository interface, the exact method names the remote side allows. Map.of builds an
 * immutable map and Class keys compare by identity, so a lookup must use the interface itself; an
 * implementation or proxy class finds no entry.
 */
package com.ixrelio.remote.wire;

import com.ixrelio.product.CategoryRepository;
import com.ixrelio.purchase.PurchaseRepository;
import com.ixrelio.sales.SaleRepository;

import java.util.Map;
import java.util.Set;

/**
 * The repository methods that may be called remotely, keyed by repository
 * interface.
 */
public final class RemoteRepositories {

    private RemoteRepositories() {}

    /**
     * Each repository <em>interface</em> and the exact names of its read-only
     * {@code find*} methods exposed to the remote client.
     */
    public static final Map<Class<?>, Set<String>> READ_ONLY = Map.of(
            CategoryRepository.class,
                    Set.of("findAll"),
            SaleRepository.class,
                    Set.of("findByCustomerId", "findAllByCustomerIdWithItems", "findByCustomerIdWithItems"),
            PurchaseRepository.class,
                    Set.of("findBySupplierId"));
}
