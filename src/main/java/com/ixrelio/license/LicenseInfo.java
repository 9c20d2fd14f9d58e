/*
 * Holds the fields of one license and converts them to and from a pipe-joined text payload.
 * toPayloadString writes the version, machine ID, type name, issued date and expiry, with a null
 * expiry written as NONE, and toPayloadBytes is its UTF-8 form. parsePayload reverses this: it
 * rejects any payload without exactly five fields and the v1 version, and wraps every type or date
 * parse failure in IllegalArgumentException.
 */
package com.ixrelio.license;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Immutable representation of a decoded, parsed license.
 *
 * <p>Payload format is a pipe-delimited UTF-8 string
 * {@code v1|MACHINE_ID|TYPE|ISSUED_DATE|EXPIRY_DATE}. Dates use ISO format; the
 * expiry date is the literal {@code NONE} for non-expiring licenses.
 */
public final class LicenseInfo {
  private static final String FORMAT_VERSION = "v1";
  private static final String DELIMITER = "|";
  private static final String NO_EXPIRY = "NONE";

  private final String machineId;
  private final LicenseType type;
  private final LocalDate issuedDate;
  private final LocalDate expiryDate; // null = non-expiring

  public LicenseInfo(String machineId, LicenseType type, LocalDate issuedDate, LocalDate expiryDate) {
    this.machineId = machineId;
    this.type = type;
    this.issuedDate = issuedDate;
    this.expiryDate = expiryDate;
  }

  public String getMachineId() {
    return machineId;
  }

  public LicenseType getType() {
    return type;
  }

  public LocalDate getIssuedDate() {
    return issuedDate;
  }

  public LocalDate getExpiryDate() {
    return expiryDate;
  }

  /** Whether this license has passed its expiry date as of {@code asOf}. */
  public boolean isExpired(LocalDate asOf) {
    // The expiry day itself still counts as valid and only the following day is expired; a null
    // expiry never expires.
    return expiryDate != null && asOf.isAfter(expiryDate);
  }

  /** UTF-8 bytes of the payload string. */
  public byte[] toPayloadBytes() {
    return toPayloadString().getBytes(StandardCharsets.UTF_8);
  }

  public String toPayloadString() {
    String expiry = expiryDate == null ? NO_EXPIRY : expiryDate.toString();
    // Fields are joined without escaping, so a machine ID containing a pipe yields six or more
    // fields, which parsePayload rejects.
    return String.join(DELIMITER,
            FORMAT_VERSION,
            machineId,
            type.name(),
            issuedDate.toString(),
            expiry);
  }

  /** Parses a payload string back into a LicenseInfo. Throws if malformed. */
  public static LicenseInfo parsePayload(String payload) {
    // The limit of -1 keeps trailing empty fields, so "v1|A|B|C|" gives five parts with an empty
    // expiry, which then fails LocalDate.parse instead of being miscounted.
    String[] parts = payload.split("\\|", -1);
    if (parts.length != 5 || !FORMAT_VERSION.equals(parts[0])) {
      throw new IllegalArgumentException("Unrecognized license payload format");
    }

    try {
      String machineId = parts[1];
      // valueOf matches the exact, case-sensitive constant name and throws
      // IllegalArgumentException otherwise, which the catch below rewraps.
      LicenseType type = LicenseType.valueOf(parts[2]);
      LocalDate issuedDate = LocalDate.parse(parts[3]);
      LocalDate expiryDate = NO_EXPIRY.equals(parts[4]) ? null : LocalDate.parse(parts[4]);
      return new LicenseInfo(machineId, type, issuedDate, expiryDate);
    } catch (DateTimeParseException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Malformed license payload", e);
    }
  }
}
