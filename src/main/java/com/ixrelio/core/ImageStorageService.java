/*
 * Copies uploaded images into per-category subfolders of a configured root and returns paths
 * relative to that root. Each category store method checks the source, names the copy with a
 * random UUID while keeping the original extension, and shrinks it to a category size limit before
 * writing. The business logo is kept separately under one fixed name and always as PNG. The read,
 * delete and lookup helpers take those relative paths back and turn them into files only after
 * checking that they stay inside the root.
 */
package com.ixrelio.core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

//Manages file storage for images used throughout the application:
// product photos, customer photos, supplier logos, employee photos, asset images and business branding.
// All images are stored as files on the local filesystem under a configured base directory.
// Paths returned are relative to the base directory.

@Service
public class ImageStorageService {

    @Value("${app.storage.images-dir}")
    private String imagesDir;

    private static final String LOGO_RELATIVE_PATH = "branding/logo.png";

    /**
     * Creates the subfolder, and any missing parents, on every call, so store methods work against
     * an empty or new root directory.
     */
    private Path getSubdirPath(String subdir) throws IOException {
        Path dir = Paths.get(imagesDir).resolve(subdir);
        Files.createDirectories(dir);
        return dir;
    }

    // ==================== PRODUCT IMAGES ====================

    public String storeProductImage(Path sourcePath) throws IOException {
        if (sourcePath == null || !Files.exists(sourcePath)) {
            throw new IOException("Source file does not exist: " + sourcePath);
        }
        // The source name only supplies the extension; a random name avoids clashes between
        // uploads with the same name.
        String filename = generateUniqueFilename(sourcePath.getFileName().toString());
        Path targetDir = getSubdirPath("products");
        Path targetPath = targetDir.resolve(filename);

        // ImageIO.read returns null when no installed reader recognises the file, which is turned
        // into an IOException here.
        BufferedImage original = ImageIO.read(sourcePath.toFile());
        if (original == null) {
            throw new IOException("Failed to read image: " + sourcePath);
        }
        // Products allow up to 800 px on the longer side; customers, suppliers and employees use
        // 400, and assets use 800.
        BufferedImage resized = resizeImage(original, 800, getExtension(filename));
        // The output format comes from the source's extension, so a .png upload is written as PNG
        // and one without an extension as jpg.
        if (!ImageIO.write(resized, getExtension(filename), targetPath.toFile())) {
            throw new IOException("No image writer could write: " + filename);
        }
        // This relative path is what readImage, deleteImage, exists and getImageFile expect back.
        return "products/" + filename;
    }

    public String storeProductImage(File file) throws IOException {
        // Both File overloads of each category only convert to Path, so all checks live in the
        // Path versions.
        return storeProductImage(file.toPath());
    }

    // ==================== CUSTOMER PHOTOS ====================

    public String storeCustomerPhoto(Path sourcePath) throws IOException {
        if (sourcePath == null || !Files.exists(sourcePath)) {
            throw new IOException("Source file does not exist: " + sourcePath);
        }
        String filename = generateUniqueFilename(sourcePath.getFileName().toString());
        Path targetDir = getSubdirPath("customers");
        Path targetPath = targetDir.resolve(filename);

        BufferedImage original = ImageIO.read(sourcePath.toFile());
        if (original == null) {
            throw new IOException("Failed to read image: " + sourcePath);
        }
        BufferedImage resized = resizeImage(original, 400, getExtension(filename));
        if (!ImageIO.write(resized, getExtension(filename), targetPath.toFile())) {
            throw new IOException("No image writer could write: " + filename);
        }
        return "customers/" + filename;
    }

    public String storeCustomerPhoto(File file) throws IOException {
        return storeCustomerPhoto(file.toPath());
    }

    // ==================== SUPPLIER LOGOS ====================

    public String storeSupplierLogo(Path sourcePath) throws IOException {
        if (sourcePath == null || !Files.exists(sourcePath)) {
            throw new IOException("Source file does not exist: " + sourcePath);
        }
        String filename = generateUniqueFilename(sourcePath.getFileName().toString());
        Path targetDir = getSubdirPath("suppliers");
        Path targetPath = targetDir.resolve(filename);

        BufferedImage original = ImageIO.read(sourcePath.toFile());
        if (original == null) {
            throw new IOException("Failed to read image: " + sourcePath);
        }
        BufferedImage resized = resizeImage(original, 400, getExtension(filename));
        if (!ImageIO.write(resized, getExtension(filename), targetPath.toFile())) {
            throw new IOException("No image writer could write: " + filename);
        }
        return "suppliers/" + filename;
    }

    public String storeSupplierLogo(File file) throws IOException {
        return storeSupplierLogo(file.toPath());
    }

    // ==================== EMPLOYEE PHOTOS ====================

    public String storeEmployeePhoto(Path sourcePath) throws IOException {
        if (sourcePath == null || !Files.exists(sourcePath)) {
            throw new IOException("Source file does not exist: " + sourcePath);
        }
        String filename = generateUniqueFilename(sourcePath.getFileName().toString());
        Path targetDir = getSubdirPath("employees");
        Path targetPath = targetDir.resolve(filename);

        BufferedImage original = ImageIO.read(sourcePath.toFile());
        if (original == null) {
            throw new IOException("Failed to read image: " + sourcePath);
        }
        BufferedImage resized = resizeImage(original, 400, getExtension(filename));
        if (!ImageIO.write(resized, getExtension(filename), targetPath.toFile())) {
            throw new IOException("No image writer could write: " + filename);
        }
        return "employees/" + filename;
    }

    public String storeEmployeePhoto(File file) throws IOException {
        return storeEmployeePhoto(file.toPath());
    }

    // ==================== ASSET IMAGES ====================

    public String storeAssetImage(Path sourcePath) throws IOException {
        if (sourcePath == null || !Files.exists(sourcePath)) {
            throw new IOException("Source file does not exist: " + sourcePath);
        }
        String filename = generateUniqueFilename(sourcePath.getFileName().toString());
        Path targetDir = getSubdirPath("assets");
        Path targetPath = targetDir.resolve(filename);

        BufferedImage original = ImageIO.read(sourcePath.toFile());
        if (original == null) {
            throw new IOException("Failed to read image: " + sourcePath);
        }
        BufferedImage resized = resizeImage(original, 800, getExtension(filename));
        if (!ImageIO.write(resized, getExtension(filename), targetPath.toFile())) {
            throw new IOException("No image writer could write: " + filename);
        }
        return "assets/" + filename;
    }

    public String storeAssetImage(File file) throws IOException {
        return storeAssetImage(file.toPath());
    }

    // ==================== BUSINESS LOGO (BRANDING) ====================

    public String storeBusinessLogo(byte[] imageData, String extension) throws IOException {
        Path brandingDir = getSubdirPath("branding");
        Path logoPath = brandingDir.resolve("logo.png");

        // The bytes are decoded and re-encoded as PNG, so the file always matches the fixed
        // logo.png name and the image/png data URI, whatever format the upload was in. Each call
        // overwrites the previous logo.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(imageData)) {
            BufferedImage image = ImageIO.read(bais);
            if (image == null) {
                throw new IOException("Invalid image data – could not decode");
            }
            ImageIO.write(image, "png", logoPath.toFile());
        }
        return LOGO_RELATIVE_PATH;
    }

    public void deleteBusinessLogo() throws IOException {
        // Unlike the store methods, this does not create the folder; a missing folder or file
        // simply means nothing is deleted.
        Path brandingDir = Paths.get(imagesDir).resolve("branding");
        Path logoPath = brandingDir.resolve("logo.png");
        Files.deleteIfExists(logoPath);
    }

    /**
     * Reads the stored business logo and returns it as a base64 data URI.
     * Returns empty Optional if no logo exists.
     */
    public Optional<String> getBusinessLogoDataUri() {
        Path brandingDir = Paths.get(imagesDir).resolve("branding");
        Path logoPath = brandingDir.resolve("logo.png");
        if (!Files.exists(logoPath)) {
            return Optional.empty();
        }
        try {
            byte[] bytes = Files.readAllBytes(logoPath);
            String base64 = Base64.getEncoder().encodeToString(bytes);
            return Optional.of("data:image/png;base64," + base64);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Reads the stored business logo as raw bytes.
     * Returns null if no logo exists.
     */
    public byte[] getBusinessLogoBytes() {
        Path brandingDir = Paths.get(imagesDir).resolve("branding");
        Path logoPath = brandingDir.resolve("logo.png");
        if (!Files.exists(logoPath)) {
            return null;
        }
        try {
            return Files.readAllBytes(logoPath);
        } catch (IOException e) {
            return null;
        }
    }

    // ==================== GENERIC HELPERS ====================
    public InputStream readImage(String path) throws IOException {
        if (path == null || path.isBlank()) {
            throw new IOException("Image path is null or empty");
        }
        // Callers own the returned stream and must close it.
        Path fullPath = resolveInside(path);
        if (!Files.exists(fullPath)) {
            throw new IOException("Image not found: " + path);
        }
        return Files.newInputStream(fullPath);
    }

    public void deleteImage(String path) throws IOException {
        if (path == null || path.isBlank()) {
            // A null or blank path is ignored, while a path outside the root still throws from
            // resolveInside.
            return;
        }
        Path fullPath = resolveInside(path);
        Files.deleteIfExists(fullPath);
    }

    public boolean exists(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        try {
            // Any path rejected by resolveInside counts as not existing rather than failing.
            return Files.exists(resolveInside(path));
        } catch (IOException e) {
            return false;
        }
    }

    public File getImageFile(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        try {
            File f = resolveInside(path).toFile();
            // Returns null both when the path is rejected and when the file is absent.
            return f.exists() ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Resolves a stored relative path to an absolute file path, but ONLY if it
     * stays inside imagesDir. Rejects absolute paths, "../" traversal, etc.
     */
    private Path resolveInside(String relative) throws IOException {
        // For example, "products/a.jpg" resolves to root/products/a.jpg and is accepted. "../x"
        // normalises to a sibling of root, and an absolute path replaces root entirely, so both
        // fail startsWith. "." normalises to root itself and is rejected by the equals check, so
        // the root folder can never be read or deleted.
        Path root = Paths.get(imagesDir).toAbsolutePath().normalize();
        Path full;
        try {
            // InvalidPathException is unchecked; it is wrapped so callers only have to handle
            // IOException.
            full = root.resolve(relative).normalize();
        } catch (InvalidPathException e) {
            throw new IOException("Invalid image path");
        }
        if (!full.startsWith(root) || full.equals(root)) {
            throw new IOException("Invalid image path: " + relative);
        }
        return full;
    }

    private String generateUniqueFilename(String originalName) {
        String ext = "";
        // The extension keeps its dot and comes from the last one: "photo.final.JPG" gives ".JPG",
        // and a name with no dot gives no extension at all.
        if (originalName != null && originalName.contains(".")) {
            ext = originalName.substring(originalName.lastIndexOf('.'));
        }
        return UUID.randomUUID().toString() + ext;
    }

    private String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // Generated names are a UUID, which has hyphens but no dots, plus the kept extension, so
        // any dot found starts the extension. For "<uuid>.png" this returns "png"; with no dot the
        // fallback is "jpg".
        return dot > 0 ? filename.substring(dot + 1) : "jpg";
    }

    private BufferedImage resizeImage(BufferedImage original, int maxSize, String format) {
        int width = original.getWidth();
        int height = original.getHeight();
        if (width <= maxSize && height <= maxSize) {
            // Images already within the limit are returned as the same object, unscaled.
            return original;
        }
        // The smaller of the two scale factors keeps the aspect ratio and fits both sides:
        // 1600x1200 with a limit of 800 gives min(0.5, 0.667) = 0.5, so the result is 800x600.
        double ratio = Math.min((double) maxSize / width, (double) maxSize / height);
        int newWidth = (int) Math.round(width * ratio);
        int newHeight = (int) Math.round(height * ratio);
        // Scaled copies are ARGB when the source has an alpha channel and the format can store it
        // (PNG, GIF), and RGB otherwise, since a JPEG writer refuses ARGB.
        boolean alpha = original.getColorModel().hasAlpha() && ImageIO.getImageWriters(
                ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB), format).hasNext();
        int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage resized = new BufferedImage(newWidth, newHeight, type);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(original, 0, 0, newWidth, newHeight, null);
        g.dispose();
        return resized;
    }
}
