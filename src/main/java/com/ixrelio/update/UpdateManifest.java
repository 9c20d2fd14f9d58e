/*
 * Release metadata as read from the manifest JSON. Unknown JSON fields are ignored, and missing
 * ones stay null, or false for mandatory.
 */
package com.ixrelio.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record UpdateManifest(
        String product,
        String name,
        String latestVersion,
        String minimumVersion,
        String releaseDate,
        String downloadUrl,
        boolean mandatory,
        String releaseNotes,
        String sha256
) {
}
