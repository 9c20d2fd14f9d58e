package com.ixrelio.license;

import com.ixrelio.core.AppPaths;
import com.ixrelio.license.online.EntitlementCheckIn;
import com.ixrelio.mode.EbosMode;
import com.ixrelio.mode.ModeConfig;
import com.ixrelio.remote.client.ClientLicense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Optional;

/**
 * Static-only licensing entry point that combines a signed local serial, a checksummed trial file
 * and a cached online check-in verdict into one status; all state lives in files under
 * AppPaths.perProduct().
 */
public final class LicenseService {

  // Public key for serial verification (base64 X.509)
  private static final String PUBLIC_KEY_BASE64 =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp4lrxcvPQ2LzqYUi+ACR4XBrZ/2B7QWz5SGOpYURyXzCbNyhA2aZAKxNs1R4yThsrVXSsthWRcXbt30o1L9SWx+wmQNo5Idg+1+/up79LWYI60ex2dzhICRtW2oZ91s8JsjbmEUV6401idvXD9KDc7vT6SbXoL+QEPMeLbIBzMwcD4BLBxoxiuA2dn2TeqNUT5Ft/uTv/mWux2a2ZjGHB67r+QVBLmAiVO6+oZYG4d4ttGlgomBRKBifLVtozBX1XjlFfyXqfQfllQ/oAdjl169ntaBWiYhlUz2v0ruEtg6j/Paf0ZXXSbyWEgOS00oQnYZO48KLPl+aiDpm7tcVyQIDAQAB";

  /**
   * The trial runs TRIAL_DAYS from its start date, then TRIAL_GRACE_DAYS more; for start day S,
   * expiry is S+30 and grace ends on S+37.
   */
  private static final int TRIAL_DAYS = 30;
  private static final int TRIAL_GRACE_DAYS = 7;
  // Salt appended before hashing the trial file's checksum.
  private static final String TRIAL_SALT = "TRIAL_SALT_PLACEHOLDER";

  private LicenseService() {}

  /**
   * isLicensed() counts only the first four values as licensed; every other value denies use.
   */
  public enum Status {
    VALID_PERPETUAL, VALID_SUBSCRIPTION, VALID_TRIAL, TRIAL_GRACE,
    EXPIRED_SUBSCRIPTION, EXPIRED_TRIAL, NOT_LICENSED, INVALID, CLOCK_ROLLBACK
  }

  public static final class LicenseStatusResult {
    private final Status status;
    private final LicenseType type;
    private final LocalDate expiryDate;
    /**
     * Days counted from today to the relevant end date; 0 for perpetual, expired, rollback,
     * invalid and unlicensed results.
     */
    private final long daysRemaining;

    public LicenseStatusResult(Status status, LicenseType type, LocalDate expiryDate, long daysRemaining) {
      this.status = status;
      this.type = type;
      this.expiryDate = expiryDate;
      this.daysRemaining = daysRemaining;
    }

    public Status status() { return status; }
    public LicenseType type() { return type; }
    public LocalDate expiryDate() { return expiryDate; }
    public long daysRemaining() { return daysRemaining; }
  }

  /**
   * Concatenates computer name, user name and processor identifier and hashes them, so both the
   * serial payload and the trial file are bound to this machine and user; an unset variable
   * contributes the text "null", and any exception yields "UNKNOWN".
   */
  public static String getMachineId() {
    try {
      String raw = System.getenv("COMPUTERNAME")
          + System.getProperty("user.name")
          + System.getenv("PROCESSOR_IDENTIFIER");
      return sha256(raw);
    } catch (Exception e) {
      return "UNKNOWN";
    }
  }

  private static Path getLicenseDir() { return AppPaths.perProduct(); }
  private static Path getLicensePath() { return getLicenseDir().resolve("license.dat"); }
  private static Path getLicenseMetaPath() { return getLicenseDir().resolve("license.meta"); }
  private static Path getTrialPath() { return getLicenseDir().resolve("trial.dat"); }

  /** Marker file holding the ISO-8601 instant when a serial was last successfully
   * installed by saveLicense(). Used to grant a one-week grace window to the
   * local serial when a cached online verdict says the user is not entitled. */
  private static Path getLocalSerialInstalledAtPath() {
    return getLicenseDir().resolve("local-serial-installed-at.txt");
  }

  public static boolean validateSerial(String serial) {
    return tryParseAndVerify(serial).isPresent();
  }

  /**
   * Steps run in order: the serial is verified before anything is written, so an invalid serial
   * leaves existing files and caches untouched.
   */
  public static void saveLicense(String serial) throws Exception {
    Optional<LicenseInfo> parsed = tryParseAndVerify(serial);
    if (parsed.isEmpty()) throw new IllegalArgumentException("Serial is invalid or does not match this machine.");
    Files.createDirectories(getLicenseDir());
    Files.writeString(getLicensePath(), serial);
    // recordLastSeen keeps the later of the stored and given dates, so installing never moves the
    // rollback baseline backwards.
    recordLastSeen(LocalDate.now());
    // Removing the trial file means checkLocalStatus reads only the serial from now on, since the
    // serial branch returns before the trial is consulted.
    Files.deleteIfExists(getTrialPath());
    // Stamp the moment this serial was installed — checkStatus() uses this
    // to grant a one-week grace window against an EXPIRED/REVOKED verdict.
    Files.writeString(getLocalSerialInstalledAtPath(), Instant.now().toString());
    // Reset the disk cache and in-memory cache so the next status probe
    // asks the API fresh.
    EntitlementCheckIn.clearDiskCache();
    EntitlementCheckIn.invalidate();
  }

  public static java.util.Optional<String> loadLicense() {
    Path p = getLicensePath();
    // A read failure falls through to empty, which makes checkLocalStatus treat the machine as
    // having no serial and try the trial file.
    if (Files.exists(p)) try { return Optional.of(Files.readString(p).trim()); } catch (Exception ignored) {}
    return Optional.empty();
  }

  private static Optional<LicenseInfo> tryParseAndVerify(String serial) {
    try {
      // Serial format is payload.signature, both URL-safe Base64, split at the first dot; no dot
      // means rejection.
      int dot = serial.indexOf('.');
      if (dot < 0) return Optional.empty();
      byte[] payloadBytes = Base64.getUrlDecoder().decode(serial.substring(0, dot));
      byte[] sigBytes = Base64.getUrlDecoder().decode(serial.substring(dot + 1));
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initVerify(loadPublicKey());
      sig.update(payloadBytes);
      // The RSA signature is checked over the raw payload bytes before parsing, so parsePayload
      // only ever sees signed content.
      if (!sig.verify(sigBytes)) return Optional.empty();
      LicenseInfo info = LicenseInfo.parsePayload(new String(payloadBytes, StandardCharsets.UTF_8));
      // A correctly signed serial issued for another machine ID is still rejected.
      if (!info.getMachineId().equals(getMachineId())) return Optional.empty();
      return Optional.of(info);
    } catch (Exception e) {
      return Optional.empty();
    }
  }

  private static PublicKey loadPublicKey() throws Exception {
    byte[] keyBytes = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
  }

  // 30-day trial
  public static void startTrialIfNotStarted() throws Exception {
    // Once either file exists this returns early, so the start date is never rewritten here and
    // the trial cannot be restarted by calling it again.
    if (Files.exists(getTrialPath()) || Files.exists(getLicensePath())) return;
    LocalDate start = LocalDate.now();
    String line = getMachineId() + "|" + start;
    // The checksum covers "machineId|yyyy-MM-dd" plus the salt; readTrialStart rebuilds the same
    // string from the parsed fields, and LocalDate's ISO text round-trips, so the values match.
    String checksum = sha256(line + TRIAL_SALT);
    Files.createDirectories(getLicenseDir());
    Files.writeString(getTrialPath(), line + "|" + checksum);
    recordLastSeen(start);
  }

  private static Optional<LocalDate> readTrialStart() {
    Path p = getTrialPath();
    if (!Files.exists(p)) return Optional.empty();
    try {
      String[] parts = Files.readString(p).trim().split("\\|");
      // Exactly three fields are required; a Base64 SHA-256 checksum never contains '|', so a
      // valid file always splits into three.
      if (parts.length != 3) return Optional.empty();
      String machineId = parts[0];
      LocalDate start = LocalDate.parse(parts[1]);
      String expected = sha256(machineId + "|" + start + TRIAL_SALT);
      // An edited start date or a file copied from another machine fails here and is treated as no
      // trial, giving NOT_LICENSED.
      if (!expected.equals(parts[2]) || !machineId.equals(getMachineId())) return Optional.empty();
      return Optional.of(start);
    } catch (Exception e) { return Optional.empty(); }
  }

  private static void recordLastSeen(LocalDate date) {
    try {
      Files.createDirectories(getLicenseDir());
      LocalDate stored = readLastSeen().orElse(date);
      // Writes the maximum of the stored and given dates, so the last-seen date only moves
      // forward; write failures are ignored.
      Files.writeString(getLicenseMetaPath(), (date.isAfter(stored) ? date : stored).toString());
    } catch (Exception ignored) {}
  }

  private static Optional<LocalDate> readLastSeen() {
    try {
      Path p = getLicenseMetaPath();
      if (!Files.exists(p)) return Optional.empty();
      return Optional.of(LocalDate.parse(Files.readString(p).trim()));
    } catch (Exception e) { return Optional.empty(); }
  }

  /**
   * Computes the current licence status.
   *
   * <ol>
   *   <li>In client mode the status comes from ClientLicense.</li>
   *   <li>Otherwise the local serial/trial status is computed first.</li>
   *   <li>If a fresh cached check-in verdict exists, ACTIVE/GRACE take
   *       precedence over the local status; EXPIRED/REVOKED yield
   *       EXPIRED_SUBSCRIPTION unless a serial was installed recently.</li>
   *   <li>Without a cached verdict the local status is returned.</li>
   * </ol>
   */
  public static LicenseStatusResult checkStatus() {
    // Client mode takes its status from ClientLicense; it never reads
    // license.dat or the trial file.
    if (ModeConfig.current() == EbosMode.CLIENT) {
      return ClientLicense.status();
    }

    // The local result is computed on every call because it is the fallback whenever the cached
    // verdict is absent, non-authoritative or overridden by a recent install.
    LicenseStatusResult local = checkLocalStatus();
    Optional<EntitlementCheckIn.Result> cached = EntitlementCheckIn.readFreshCachedVerdict();
    if (cached.isEmpty()) return local;

    EntitlementCheckIn.Result r = cached.get();
    switch (r.state()) {
      case ACTIVE:
      case GRACE:
        // Server says entitled.
        return deriveFromOnline(r);
      case EXPIRED:
      case REVOKED:
        // Server says they're NOT entitled. If the local serial was
        // installed within the last 7 days, defer to the local status;
        // otherwise the server's verdict takes precedence.
        if (isLocalSerialRecentlyInstalled()) return local;
        // Server denial reports no type or expiry and zero days, overriding even a valid local
        // serial or trial.
        return new LicenseStatusResult(Status.EXPIRED_SUBSCRIPTION, null, null, 0);
      default:
        // No authoritative verdict — defer to local.
        return local;
    }
  }

  /**
   * Returns true if a serial was successfully installed by saveLicense()
   * within the last 7 days. If the marker file is absent we treat the
   * serial as long-established and defer to the cached verdict.
   */
  private static boolean isLocalSerialRecentlyInstalled() {
    try {
      Path p = getLocalSerialInstalledAtPath();
      if (!Files.exists(p)) return false;
      Instant installedAt = Instant.parse(Files.readString(p).trim());
      // DAYS.between on Instants counts whole 24-hour periods, truncating; 7 days 23 hours gives 7
      // and still counts as recent, 8 full days does not.
      long days = ChronoUnit.DAYS.between(
          installedAt, Instant.now());
      return days <= 7L;
    } catch (Exception ignored) {
      // Malformed marker → treat as no recent install.
      return false;
    }
  }

  /** Pure-local status check from the serial or trial file. */
  private static LicenseStatusResult checkLocalStatus() {
    LocalDate today = LocalDate.now();
    // Rollback means today is strictly before the stored last-seen date; the same day is not a
    // rollback, and with no meta file it is never flagged.
    boolean rollback = readLastSeen().map(today::isBefore).orElse(false);

    Optional<String> serial = loadLicense();
    if (serial.isPresent()) {
      Optional<LicenseInfo> parsed = tryParseAndVerify(serial.get());
      // A present but unverifiable serial yields INVALID without falling back to the trial file.
      if (parsed.isEmpty()) return new LicenseStatusResult(Status.INVALID, null, null, 0);
      LicenseInfo info = parsed.get();
      // Rollback is returned before recordLastSeen, so a backdated clock cannot extend a
      // subscription and leaves the stored date unchanged.
      if (rollback) return new LicenseStatusResult(Status.CLOCK_ROLLBACK, info.getType(), info.getExpiryDate(), 0);
      recordLastSeen(today);
      if (info.getType() == LicenseType.PERPETUAL) return new LicenseStatusResult(Status.VALID_PERPETUAL, info.getType(), null, 0);
      if (info.isExpired(today)) return new LicenseStatusResult(Status.EXPIRED_SUBSCRIPTION, info.getType(), info.getExpiryDate(), 0);
      // For an expiry ten days after today this yields 10.
      long days = ChronoUnit.DAYS.between(today, info.getExpiryDate());
      return new LicenseStatusResult(Status.VALID_SUBSCRIPTION, info.getType(), info.getExpiryDate(), days);
    }

    Optional<LocalDate> trialStart = readTrialStart();
    if (trialStart.isPresent()) {
      LocalDate trialExpiry = trialStart.get().plusDays(TRIAL_DAYS);
      LocalDate graceEnd = trialExpiry.plusDays(TRIAL_GRACE_DAYS);
      if (rollback) return new LicenseStatusResult(Status.CLOCK_ROLLBACK, LicenseType.TRIAL, trialExpiry, 0);
      recordLastSeen(today);
      // With start S: S+30 is not after expiry, so VALID_TRIAL with 0 days; S+31 gives TRIAL_GRACE
      // with 6 days; S+37 gives TRIAL_GRACE with 0; S+38 gives EXPIRED_TRIAL.
      if (today.isAfter(graceEnd)) return new LicenseStatusResult(Status.EXPIRED_TRIAL, LicenseType.TRIAL, trialExpiry, 0);
      if (today.isAfter(trialExpiry)) {
        long graceDays = ChronoUnit.DAYS.between(today, graceEnd);
        // In grace the expiryDate field carries the grace end, not the trial expiry.
        return new LicenseStatusResult(Status.TRIAL_GRACE, LicenseType.TRIAL, graceEnd, graceDays);
      }
      long days = ChronoUnit.DAYS.between(today, trialExpiry);
      return new LicenseStatusResult(Status.VALID_TRIAL, LicenseType.TRIAL, trialExpiry, days);
    }

    return new LicenseStatusResult(Status.NOT_LICENSED, null, null, 0);
  }

  /** Translate an online verdict into a LicenseStatusResult. */
  private static LicenseStatusResult deriveFromOnline(EntitlementCheckIn.Result r) {
    // A verdict with no expiry is reported as a perpetual licence.
    if (r.expiresAt() == null) {
      return new LicenseStatusResult(Status.VALID_PERPETUAL, LicenseType.PERPETUAL, null, 0);
    }
    LocalDate expiry = r.expiresAt().toLocalDate();
    long days = ChronoUnit.DAYS.between(LocalDate.now(), expiry);
    // Any dated online verdict is reported as a MONTHLY subscription, with days counted from today
    // to its expiry date.
    return new LicenseStatusResult(Status.VALID_SUBSCRIPTION, LicenseType.MONTHLY, expiry, days);
  }

  /**
   * Runs the full checkStatus path, so each call can also advance the last-seen date and read the
   * cached verdict.
   */
  public static boolean isLicensed() {
    Status s = checkStatus().status();
    return s == Status.VALID_PERPETUAL || s == Status.VALID_SUBSCRIPTION
        || s == Status.VALID_TRIAL || s == Status.TRIAL_GRACE;
  }

  /**
   * Returns Base64 rather than hex; the same encoding is used for machine IDs and trial checksums,
   * so both must keep using this method to stay comparable.
   */
  private static String sha256(String input) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    return Base64.getEncoder().encodeToString(md.digest(input.getBytes(StandardCharsets.UTF_8)));
  }

}
