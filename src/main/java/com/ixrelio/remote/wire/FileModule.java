/*
 * Moves files across the JSON wire by value: write reads a regular file and emits its leaf name
 * with base64 content, and materialize decodes that envelope into a new file under a per-call
 * temporary directory. File and Path share this one writer and one reader, so both types carry
 * identical JSON, and incoming names pass through sanitize before any path is built.
 */
package com.ixrelio.remote.wire;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Carries a {@link File} or {@link Path} across the REST wire.
 *
 * <p>A file is serialised by value as a small envelope —
 * {@code {"name": "...", "data": <base64>}} — and rebuilt on the other side as a
 * <em>regular file in a temporary directory</em>, given its <em>original</em>
 * (sanitised) name.
 */
final class FileModule extends SimpleModule {

    /** Largest file the envelope will carry. */
    static final long MAX_BYTES = 50L * 1024 * 1024;

    FileModule() {
        super("EbosFile");
        addSerializer(File.class, new FileSerializer());
        addSerializer(Path.class, new PathSerializer());
        addDeserializer(File.class, new FileDeserializer());
        addDeserializer(Path.class, new PathDeserializer());
    }

    static void write(Path source, JsonGenerator gen) throws IOException {
        // Missing paths and directories are rejected before Files.size or readAllBytes touch them.
        if (!Files.isRegularFile(source)) {
            throw new IOException("File not found: " + source.getFileName());
        }
        // Size is checked before reading so an oversized file is never loaded into memory; the
        // limit is 52,428,800 bytes, shown as 50 MB in the message.
        if (Files.size(source) > MAX_BYTES) {
            throw new IOException("The file is too large to send over the network (limit "
                    + (MAX_BYTES / (1024 * 1024)) + " MB): " + source.getFileName());
        }
        gen.writeStartObject();
        gen.writeStringField("name", source.getFileName().toString());
        gen.writeFieldName("data");
        gen.writeBinary(Files.readAllBytes(source));   // base64 on the JSON wire
        gen.writeEndObject();
    }

    private static final class FileSerializer extends StdSerializer<File> {
        FileSerializer() { super(File.class); }
        @Override
        public void serialize(File value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            write(value.toPath(), gen);
        }
    }

    private static final class PathSerializer extends StdSerializer<Path> {
        PathSerializer() { super(Path.class); }
        @Override
        public void serialize(Path value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            write(value, gen);
        }
    }

    /**
     * Writes the envelope back out as a real file under a fresh temporary
     * directory and returns its path, so the receiving code still has an honest
     * {@link File}/{@link Path} to work with.
     */
    static Path materialize(JsonNode node) throws IOException {
        // A missing or null name falls back to the literal "file".
        String name = sanitize(node.path("name").asText("file"));
        // binaryValue decodes the base64 text; an absent or non-text data field gives null, which
        // is rejected below.
        byte[] data = node.path("data").binaryValue();
        if (data == null) {
            throw new IOException("The file had no content.");
        }
        Path root = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "ebos-wire"));
        // A fresh directory per call lets two incoming files share a name without overwriting each
        // other.
        Path dir = Files.createTempDirectory(root, "f");
        Path file = dir.resolve(name);
        Files.write(file, data);
        // deleteOnExit deletes in reverse order of registration, so the file is removed before its
        // directory, which is then empty.
        dir.toFile().deleteOnExit();
        file.toFile().deleteOnExit();
        return file;
    }

    /** Strips any directory part and characters that are unsafe in a file name. */
    static String sanitize(String name) {
        String leaf = name == null ? "" : name;
        // The later of the last forward slash or backslash is used, so ../docs\a.pdf becomes
        // a.pdf.
        int slash = Math.max(leaf.lastIndexOf('/'), leaf.lastIndexOf('\\'));
        if (slash >= 0) {
            leaf = leaf.substring(slash + 1);
        }
        // Example: " q?x.txt " becomes "q_x.txt" after replacement and trim.
        leaf = leaf.replaceAll("[<>:\"|?*\\p{Cntrl}]", "_").trim();
        // Empty, "." or ".." would resolve to the temporary directory or its parent, so those
        // become "file".
        return leaf.isEmpty() || leaf.equals(".") || leaf.equals("..") ? "file" : leaf;
    }

    private static final class FileDeserializer extends StdDeserializer<File> {
        FileDeserializer() { super(File.class); }
        @Override
        public File deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return materialize(ctxt.readTree(p)).toFile();
        }
    }

    private static final class PathDeserializer extends StdDeserializer<Path> {
        PathDeserializer() { super(Path.class); }
        @Override
        public Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return materialize(ctxt.readTree(p));
        }
    }
}
