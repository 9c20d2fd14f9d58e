/*
 * Integration tests that run the product services against the real application context under the
 * ebos-standalone profile, with no mocks, and check what each service stores and reports back.
 * Each test builds its own categories, zones, tags, suppliers and products, and adds a nanoTime
 * suffix to their names and codes so the services' duplicate-name and duplicate-code checks never
 * trip over rows made by other tests. The session context is shared state: only the delete test
 * logs a user in, and it logs out again whatever happens. The last test starts the JavaFX toolkit,
 * runs view code on its thread and passes the result back through a CompletableFuture.
 */
package com.ixrelio.product;

import com.ixrelio.EbosApplication;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.product.ui.ProductView;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The product jobs, through the services in the order the product form and list call them. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class ProductCatalogueTest {

    /**
     * Injected by Spring from the running context, so every call below goes to the real beans and
     * their storage.
     */
    @Autowired ProductService productService;
    @Autowired CategoryService categoryService;
    @Autowired UnitConversionService unitConversionService;
    @Autowired ProductTagService productTagService;
    @Autowired ProductAttributeService productAttributeService;
    @Autowired ProductLocationService productLocationService;
    @Autowired ProductImageService productImageService;
    @Autowired ProductRelationshipService productRelationshipService;
    @Autowired SupplierPackagingService supplierPackagingService;
    @Autowired SupplierService supplierService;
    /**
     * Holds the logged-in user that permission checks read; a login left behind here would carry
     * its role into any later test that uses the same context.
     */
    @Autowired SessionContext sessionContext;
    /**
     * Used directly by the two picture tests, without going through ProductImageService.
     */
    @Autowired ImageStorageService imageStorageService;

    /**
     * Appends a space and the current nanoTime, e.g. "Drinks" becomes "Drinks 123456789", so that
     * names stay distinct across calls.
     */
    static String unique(String s) {
        return s + " " + System.nanoTime();
    }

    /**
     * Fixes the minimum selling price of 1800 between the buying price of 1500 and the selling
     * price of 2000, and parses the stock from a string such as "48". It leaves the code unset,
     * and every caller sets one before saving.
     */
    static Product newProduct(String name, Category category, String qty) {
        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setUnitOfMeasure("bottle");
        p.setBuyingPrice(new BigDecimal("1500"));
        p.setSellingPrice(new BigDecimal("2000"));
        p.setMinSellingPrice(new BigDecimal("1800"));
        p.setQuantityOnHand(new BigDecimal(qty));
        return p;
    }

    /**
     * A new ARGB image starts with every pixel at zero, so the whole picture is fully transparent.
     * It is always encoded as PNG; the extension only names the temp file, which lets a test hand
     * over PNG bytes under a .jpg name.
     */
    static File transparentImage(int width, String extension) throws Exception {
        File f = Files.createTempFile("clear", extension).toFile();
        ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_ARGB), "png", f);
        return f;
    }

    /**
     * The colour only goes into the file name; the pixels stay at the default black, so both calls
     * make identical pictures in separate files.
     */
    static File image(String color) throws Exception {
        File f = Files.createTempFile("img-" + color, ".png").toFile();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", f);
        return f;
    }

    @Test
    void addingAProductAcrossItsTabsStoresEveryPart() throws Exception {
        // The category, zone and tag are made first because the later calls refer to them by id.
        Category category = categoryService.createCategory(unique("Drinks"), null);
        StorageZone zone = productLocationService.createZone(unique("Store"), null);
        ProductTag tag = productTagService.create(unique("fizzy"), null);

        Product product = newProduct(unique("Cola 500ml"), category, "48");
        // The code is generated before the save from the name and category; the check below
        // expects the form DRI-COLA-nnnn for these names.
        product.setCode(productService.generateUniqueCode(product.getName(), category));
        Product saved = productService.save(product);
        // One crate is 24 bottles, so 50 bottles split into 2 crates (48) plus 2 bottles, which is
        // the display string checked below.
        unitConversionService.replaceUnitsForProduct(saved.getId(), List.of(
                new UnitConversionService.UnitDefinitionRequest("crate", new BigDecimal("24"), ProductUnit.UnitRole.BOTH, null)));
        productTagService.assignTags(saved.getId(), Set.of(tag.getId()));
        // The expected result keeps only the first pair, with the key and value trimmed, so the
        // pair with a blank key must be dropped.
        productAttributeService.replaceForProduct(saved.getId(), List.of(
                new ProductAttributeService.AttributeRequest(" size ", " 500ml "),
                new ProductAttributeService.AttributeRequest("", "dropped")));
        productLocationService.assignLocation(saved.getId(),
                new ProductLocationService.LocationRequest(zone.getId(), "R1", " S2 ", "", true, null));
        // The second entry is flagged as default; the checks expect the images back in entry
        // order, with the second one marked as default.
        productImageService.replaceImagesWithEntries(saved.getId(), List.of(
                new ProductImageService.ImageEntry(image("a"), false),
                new ProductImageService.ImageEntry(image("b"), true)));

        assertThat(saved.getCode()).matches("DRI-COLA-\\d{4}");
        assertThat(unitConversionService.decomposeToDisplayString(saved, new BigDecimal("50"))).isEqualTo("2 crates + 2 bottles");
        assertThat(productTagService.findTagIdsForProduct(saved.getId())).containsExactly(tag.getId());
        assertThat(productAttributeService.findByProduct(saved.getId()))
                .extracting(ProductAttribute::getAttributeKey, ProductAttribute::getAttributeValue).containsExactly(org.assertj.core.groups.Tuple.tuple("size", "500ml"));
        assertThat(productLocationService.locationBadge(saved.getId())).contains(zone.getName()).contains("R1").contains("S2");
        List<ProductImage> images = productImageService.getImagesForProduct(saved.getId());
        assertThat(images).hasSize(2);
        assertThat(images.get(1).isDefault()).isTrue();
        assertThat(productService.findAll()).contains(saved);
        // Because of the nanoTime suffix, only this product matches the category name, so the
        // result can be checked with containsExactly.
        assertThat(productService.search(category.getName())).containsExactly(saved);
        assertThat(productLocationService.productsInZone(zone.getId())).containsExactly(saved);
    }

    @Test
    void deletingAndRestoringAProductNeedsManageProductsAndMovesItInAndOutOfTheActiveList() {
        Product product = newProduct(unique("Soap"), null, "0");
        product.setCode("SOAP-" + System.nanoTime());
        Long id = productService.save(product).getId();
        // The finally block logs out even when an assertion fails, so the manager's role does not
        // leak into other tests.
        try {
            sessionContext.login(new User("cashier", "x", "Cashier", User.Role.CASHIER));
            // A cashier is refused with a SecurityException, and the product is left untouched.
            assertThatThrownBy(() -> productService.deleteProduct(id)).isInstanceOf(SecurityException.class);

            sessionContext.login(new User("manager", "x", "Manager", User.Role.MANAGER));
            // The deleted product leaves the active list but appears in the inactive one, so it is
            // kept rather than erased.
            productService.deleteProduct(id);
            assertThat(productService.findAll()).extracting(Product::getId).doesNotContain(id);
            assertThat(productService.findInactive()).extracting(Product::getId).contains(id);

            productService.restoreProduct(id);
            assertThat(productService.findAll()).extracting(Product::getId).contains(id);
            // Restoring a product that is already active throws IllegalStateException.
            assertThatThrownBy(() -> productService.restoreProduct(id)).isInstanceOf(IllegalStateException.class);
        } finally {
            sessionContext.logout();
        }
    }

    @Test
    void importingProductsSavesGoodRowsWithOpeningStockAndReportsBadOnes() {
        // One suffix is shared by every name, code and category in this import, so the searches
        // below find only these rows.
        String n = String.valueOf(System.nanoTime());
        categoryService.createCategory("ImpCat" + n, null);
        // Rows are, in order: a good row that names the existing category in lower case and gives
        // an opening stock of 7; a good row with a new category; a row that reuses the second
        // row's code; and a row whose minimum selling price of 3 exceeds its selling price of 2.
        ProductService.ImportResult result = productService.importProducts(List.of(
                new ProductService.ProductImportDto(null, "Tea " + n, "impcat" + n, "Brand", " box ",
                        new BigDecimal("10"), new BigDecimal("15"), new BigDecimal("12"), new BigDecimal("7"), null),
                new ProductService.ProductImportDto("IMP-" + n, "Rice " + n, "NewCat" + n, null, "kg",
                        new BigDecimal("3"), new BigDecimal("4"), new BigDecimal("4"), null, new BigDecimal("2")),
                new ProductService.ProductImportDto("IMP-" + n, "Dup " + n, null, null, "kg",
                        BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, null, null),
                new ProductService.ProductImportDto(null, "Cheap " + n, null, null, "pcs",
                        BigDecimal.ONE, new BigDecimal("2"), new BigDecimal("3"), null, null)));

        // Only the first two rows are saved. The third fails because the second row has already
        // taken its code, so rows are handled in list order.
        assertThat(result.successCount()).isEqualTo(2);
        assertThat(result.errors()).hasSize(2)
                .anyMatch(e -> e.contains("already exists")).anyMatch(e -> e.contains("Minimum selling price"));
        Product tea = productService.search("Tea " + n).get(0);
        // The lower-case category name in the row resolves to the existing category instead of
        // creating a new one.
        assertThat(tea.getCategory().getName()).isEqualTo("ImpCat" + n);
        // No code was given, so one is generated; it is expected to start with IMP-TEA. The unit "
        // box " is stored trimmed.
        assertThat(tea.getCode()).startsWith("IMP-TEA");
        assertThat(tea.getUnitOfMeasure()).isEqualTo("box");
        assertThat(tea.getQuantityOnHand()).isEqualByComparingTo("7");
        // A category that does not exist yet is created under the name given in the row.
        assertThat(productService.search("Rice " + n).get(0).getCategory().getName()).isEqualTo("NewCat" + n);
    }

    @Test
    void categoriesTagsZonesAndRelationshipsRefuseDuplicatesAndBadInput() {
        String n = String.valueOf(System.nanoTime());
        // A blank description is accepted when the category is created.
        categoryService.createCategory("Cables" + n, " ");
        // Names are compared trimmed and without regard to case, so " cablesN " clashes with
        // "CablesN".
        assertThatThrownBy(() -> categoryService.createCategory(" cables" + n + " ", null)).hasMessageContaining("already exists");
        assertThatThrownBy(() -> categoryService.createCategory(" ", null)).hasMessageContaining("required");
        productTagService.create("Organic" + n, null);
        // Tags and zones follow the same case-insensitive duplicate rule.
        assertThatThrownBy(() -> productTagService.create("organic" + n, null)).hasMessageContaining("already exists");
        productLocationService.createZone("Zone" + n, null);
        assertThatThrownBy(() -> productLocationService.createZone("ZONE" + n, null)).hasMessageContaining("already exists");

        Product a = newProduct("RelA " + n, null, "0");
        a.setCode("RA" + n);
        a = productService.save(a);
        Product b = newProduct("RelB " + n, null, "0");
        b.setCode("RB" + n);
        b = productService.save(b);
        Long aId = a.getId();
        Long bId = b.getId();
        ProductRelationship link = productRelationshipService.addRelationship(aId, bId, ProductRelationship.RelationshipType.ACCESSORY);
        // The same pair with the same type is refused a second time.
        assertThatThrownBy(() -> productRelationshipService.addRelationship(aId, bId, ProductRelationship.RelationshipType.ACCESSORY))
                .hasMessageContaining("already linked");
        // A product cannot be linked to itself, even with a different relationship type.
        assertThatThrownBy(() -> productRelationshipService.addRelationship(aId, aId, ProductRelationship.RelationshipType.UPSELL))
                .hasMessageContaining("itself");
        // Seen from product a, the one link shows b as the related product.
        assertThat(productRelationshipService.findByProduct(aId)).extracting(r -> r.getRelatedProduct().getId()).containsExactly(bId);
        // Removing by the link's own id leaves product a with no relationships.
        productRelationshipService.removeRelationship(link.getId());
        assertThat(productRelationshipService.findByProduct(aId)).isEmpty();
    }

    @Test
    void aProductKeepsOnePrimaryLocationAsLocationsAreAddedEditedAndRemoved() {
        String n = String.valueOf(System.nanoTime());
        StorageZone front = productLocationService.createZone("Front" + n, null);
        StorageZone back = productLocationService.createZone("Back" + n, null);
        Product p = newProduct("Loc " + n, null, "0");
        p.setCode("LOC" + n);
        Long id = productService.save(p).getId();

        // The first location becomes primary even though its request passes false; the second
        // stays non-primary.
        ProductLocation first = productLocationService.assignLocation(id, new ProductLocationService.LocationRequest(front.getId(), "R1", null, null, false, null));
        ProductLocation second = productLocationService.assignLocation(id, new ProductLocationService.LocationRequest(back.getId(), null, "Top", null, false, null));
        assertThat(first.isPrimaryLocation()).isTrue();
        assertThat(second.isPrimaryLocation()).isFalse();
        // A request without a zone is refused with a prompt to choose one.
        assertThatThrownBy(() -> productLocationService.assignLocation(id, new ProductLocationService.LocationRequest(null, "R", null, null, true, null)))
                .hasMessageContaining("Select a storage zone");

        // Setting the second location as primary moves the flag to it, and the badge for the
        // primary then ends by counting the one other location.
        productLocationService.updateLocation(second.getId(), new ProductLocationService.LocationRequest(back.getId(), null, "Top", "B2", true, null));
        assertThat(productLocationService.primaryLocationForProduct(id)).get().extracting(ProductLocation::getId).isEqualTo(second.getId());
        assertThat(productLocationService.locationBadge(id)).endsWith("(+1 more)");

        // When the primary location is removed, the remaining location becomes primary again.
        productLocationService.removeLocation(second.getId());
        assertThat(productLocationService.primaryLocationForProduct(id)).get().extracting(ProductLocation::getId).isEqualTo(first.getId());
        // LocationPath is compared by value, so the single path in the front zone must match "R1"
        // with the other two parts null.
        assertThat(productLocationService.findLocationPathsInZone(front.getId())).containsExactly(new ProductLocationService.LocationPath("R1", null, null));
    }

    @Test
    void supplierPackagingIsDefinedFromTypedQuantitiesAndSuppliersAreRankedByCostPerBaseUnit() {
        String n = String.valueOf(System.nanoTime());
        Supplier cheap = new Supplier();
        cheap.setName("Cheap " + n);
        cheap = supplierService.save(cheap);
        Supplier dear = new Supplier();
        dear.setName("Dear " + n);
        dear = supplierService.save(dear);
        Product p = newProduct("Pack " + n, null, "0");
        p.setCode("PK" + n);
        Long id = productService.save(p).getId();

        // The quantity is typed as an expression; "4*6" evaluates to 24 base units per crate.
        BigDecimal crate = com.ixrelio.core.util.ExpressionEvaluator.evaluate("4*6");
        // Both requests pass true in the same position, and the check below expects only the later
        // one, d, to end up preferred.
        SupplierProductPackaging c = supplierPackagingService.create(id, new SupplierPackagingService.PackagingDefinitionRequest(
                cheap.getId(), null, "Crate", crate, null, null, true, null));
        SupplierProductPackaging d = supplierPackagingService.create(id, new SupplierPackagingService.PackagingDefinitionRequest(
                dear.getId(), null, "Pack", new BigDecimal("6"), null, 7, true, null));
        Long cheapId = cheap.getId();
        // " crate " for the same supplier is refused as a duplicate of "Crate", so names are
        // compared trimmed and without regard to case.
        assertThatThrownBy(() -> supplierPackagingService.create(id, new SupplierPackagingService.PackagingDefinitionRequest(
                cheapId, null, " crate ", BigDecimal.TEN, null, null, false, null))).hasMessageContaining("already has");
        // A packaging quantity of zero is refused.
        assertThatThrownBy(() -> supplierPackagingService.create(id, new SupplierPackagingService.PackagingDefinitionRequest(
                cheapId, null, "Box", BigDecimal.ZERO, null, null, false, null))).hasMessageContaining("greater than zero");

        supplierPackagingService.recordPurchase(c.getId(), new BigDecimal("24000"));   // 1000 per base unit
        supplierPackagingService.recordPurchase(d.getId(), new BigDecimal("7200"));    // 1200 per base unit
        // Cheapest first. containsExactly uses BigDecimal.equals, so the cost per base unit must
        // also carry a scale of exactly 4.
        assertThat(supplierPackagingService.compareSuppliers(id)).extracting(r -> r.packaging().getId(), r -> r.costPerBaseUnit())
                .containsExactly(org.assertj.core.groups.Tuple.tuple(c.getId(), new BigDecimal("1000.0000")),
                        org.assertj.core.groups.Tuple.tuple(d.getId(), new BigDecimal("1200.0000")));
        assertThat(supplierPackagingService.allPackagingForProduct(id)).filteredOn(SupplierProductPackaging::isPreferred)
                .extracting(SupplierProductPackaging::getId).containsExactly(d.getId());

        // A deactivated packaging drops out of the supplier comparison.
        supplierPackagingService.setActive(c.getId(), false);
        assertThat(supplierPackagingService.compareSuppliers(id)).extracting(r -> r.packaging().getId()).containsExactly(d.getId());
        // 2.5 packs of 6 base units come to 15 base units.
        assertThat(supplierPackagingService.resolveForPurchase(d.getId(), new BigDecimal("2.5"), new BigDecimal("7200")).baseQuantity())
                .isEqualByComparingTo("15");
    }

    @Test
    void aLargeTransparentPictureStaysTransparentWhenShrunk() throws Exception {
        // The stored picture is 800 wide, half the 1600 of the input.
        String stored = imageStorageService.storeProductImage(transparentImage(1600, ".png"));
        BufferedImage back = ImageIO.read(imageStorageService.getImageFile(stored));
        assertThat(back.getWidth()).isEqualTo(800);
        // The shift by 24 keeps only the alpha byte of the ARGB pixel; zero means the pixel is
        // still fully transparent after shrinking.
        assertThat(back.getRGB(400, 2) >>> 24).isZero();
        // A transparent PNG saved under a .jpg name is still stored, as an opaque JPEG.
        assertThat(imageStorageService.getImageFile(imageStorageService.storeProductImage(transparentImage(1600, ".jpg")))).isNotNull();
    }

    @Test
    void aPictureNoWriterCanSaveIsRefusedInsteadOfLeftMissing() throws Exception {
        // PNG bytes under a .jpg name, as in the previous test, but only 8 pixels wide; this one
        // is expected to be refused with a "No image writer" message.
        File clearJpg = transparentImage(8, ".jpg");
        assertThatThrownBy(() -> imageStorageService.storeProductImage(clearJpg)).hasMessageContaining("No image writer");
    }

    @Test
    void aProductsScreenLeftBehindBySignOutIsNoLongerReloaded() throws Exception {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, so it can
            // be caught and ignored here; that lets this test run whether or not another test
            // started the toolkit first.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Carries the result off the FX thread. Any Throwable is passed on as an exceptional
        // completion, so the get below fails instead of waiting for the timeout.
        CompletableFuture<List<Boolean>> listed = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Reads ProductView's private static list of live views by reflection.
                List<?> instances = (List<?>) ReflectionTestUtils.getField(ProductView.class, "instances");
                ProductView view = new ProductView();
                Scene window = new Scene(new StackPane(view));
                // Membership is checked while the view sits in a scene, then again after the root
                // is replaced; the expected result is true, then false.
                boolean whileShown = instances.contains(view);
                window.setRoot(new StackPane()); // Sign Out puts the login screen in the shell's place
                listed.complete(List.of(whileShown, instances.contains(view)));
            } catch (Throwable e) {
                listed.completeExceptionally(e);
            }
        });
        assertThat(listed.get(30, TimeUnit.SECONDS)).containsExactly(true, false);
    }
}
