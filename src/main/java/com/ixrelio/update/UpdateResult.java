/*
 * Outcome of an update check, as a status plus whatever came with it. NO_UPDATE carries neither
 * manifest nor path, AVAILABLE carries only the manifest, and DOWNLOADED carries both the manifest
 * and the installer path.
 */
package com.ixrelio.update;

import java.nio.file.Path;

public record UpdateResult(
        Status status,
        UpdateManifest manifest,
        Path installerPath
) {

    public enum Status {
        NO_UPDATE,
        AVAILABLE,
        DOWNLOADED
    }

    public static UpdateResult noUpdate() {
        return new UpdateResult(
                Status.NO_UPDATE,
                null,
                null
        );
    }

    public static UpdateResult available(
            UpdateManifest manifest) {

        return new UpdateResult(
                Status.AVAILABLE,
                manifest,
                null
        );
    }

    public static UpdateResult downloaded(
            UpdateManifest manifest,
            Path installerPath) {

        return new UpdateResult(
                Status.DOWNLOADED,
                manifest,
                installerPath
        );
    }
}
