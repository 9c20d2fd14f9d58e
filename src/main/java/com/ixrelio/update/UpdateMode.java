/*
 * The update behaviours a user can pick; UpdatePreferences accepts only NOTIFY_ONLY.
 */
package com.ixrelio.update;

public enum UpdateMode {
    NOTIFY_ONLY,
    AUTO_DOWNLOAD_ASK_INSTALL,
    AUTO_INSTALL_WHEN_SAFE
}
