/*
 * Tests supplier saving, logo storage, delete and restore, search and bulk import through the
 * supplier service. Each test tags its names with System.nanoTime() so its searches see only its
 * own rows. Deleting keeps the row: searchActive drops it while searchAll still finds it, and
 * restoreSupplier brings it back, refusing a supplier that is already active.
 */
package com.ixrelio.supplier;

import com.ixrelio.EbosApplication;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.supplier.SupplierService.SupplierImportDto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Suppliers: browse, add and edit with logo, delete and restore, import. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class SupplierJobsTest {

    @Autowired SupplierService supplierService;
    @Autowired SupplierRepository supplierRepository;
    @Autowired ImageStorageService imageStorageService;

    @Test
    void addEditWithLogoBrowseDeleteAndRestore(@TempDir Path dir) throws Exception {
        String tag = "Sup" + System.nanoTime();
        Supplier s = new Supplier();
        s.setName(tag + " Kampala");
        s.setContactPerson("John");
        s = supplierService.save(s);
        Supplier other = new Supplier();
        other.setName(tag + " Jinja");
        supplierService.save(other);

        Path logo = dir.resolve("logo.png");
        // A blank 20×20 RGB image is written to a JUnit temp directory and handed to
        // storeSupplierLogo, whose returned path the supplier keeps.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
        s.setLogoPath(imageStorageService.storeSupplierLogo(logo));
        s.setEmail("sales@kw.example");
        supplierService.save(s);
        // Reloading from the repository checks what reached the database rather than the object in
        // memory.
        Supplier reloaded = supplierRepository.findById(s.getId()).orElseThrow();
        assertThat(reloaded.getEmail()).isEqualTo("sales@kw.example");
        assertThat(imageStorageService.exists(reloaded.getLogoPath())).isTrue();

        supplierService.deleteSupplier(s.getId());
        assertThat(supplierService.searchActive(tag)).extracting(Supplier::getName).containsExactly(tag + " Jinja");
        assertThat(supplierService.searchAll(tag)).hasSize(2);
        supplierService.restoreSupplier(s.getId());
        assertThat(supplierService.searchActive(tag)).hasSize(2);
        Long id = s.getId();
        // The id goes into a local first because a lambda may capture only effectively final
        // variables, and s is reassigned above.
        assertThatThrownBy(() -> supplierService.restoreSupplier(id)).hasMessageContaining("already active");

        Supplier blank = new Supplier();
        blank.setName("");
        // A blank name is refused, and the tagged count stays at 2.
        assertThatThrownBy(() -> supplierService.save(blank)).hasMessage("Supplier name is required");
        assertThat(supplierService.searchAll(tag)).hasSize(2);
    }

    @Test
    void importSavesGoodRowsAndReportsEachBadOne() {
        String tag = "SImp" + System.nanoTime();
        // Three rows are imported: a full one, one with a blank name and one with only a name and
        // phone. Only the blank-name row is reported, and the other two are saved.
        SupplierService.ImportResult result = supplierService.importSuppliers(List.of(
                new SupplierImportDto(tag + " Mbale", "Grace", "0454", "grace@ms.example", "Plot 4, Mbale", " "),
                new SupplierImportDto(" ", "Nobody", null, null, null, null),
                new SupplierImportDto(tag + " Gulu", null, "0471", null, null, null)));
        assertThat(result.successCount()).isEqualTo(2);
        assertThat(result.errors()).singleElement().asString().contains("name is required");
        // The exact pair also shows that the bad row added nothing.
        assertThat(supplierService.searchActive(tag)).extracting(Supplier::getName)
                .containsExactlyInAnyOrder(tag + " Mbale", tag + " Gulu");
    }
}
