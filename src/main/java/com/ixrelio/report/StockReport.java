/*
 * A stock snapshot taken at generatedAt: the product list, its total value, the product count and
 * how many are low on stock.
 */
package com.ixrelio.report;

import com.ixrelio.product.Product;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

public record StockReport(
        LocalDateTime generatedAt,
        List<Product> products,
        BigDecimal totalStockValue,
        int totalProducts,
        long lowStockCount
) {}
