/*
 * Loads a signed license from the database, verifies it, and answers plan, expiry, feature, format
 * and row-limit questions from the cached result. Every public query first calls load, which runs
 * fetchLicense only while no license is cached. fetchLicense reads the stored blob as a zip,
 * checks its license entry against the signature entry with the embedded public key, then parses
 * the license as JSON. The parsed license, its expiry in milliseconds, the plan's row limit and
 * the raw bytes live in static fields shared by all callers. install overwrites these fields from
 * bytes supplied directly, and names, the query and algorithms are kept as strings shifted by
 * decrypt.
 */
package de.evrilin.genericy.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.error.StacklessException;
import de.evrilin.genericy.rest.DataTypeFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Callers never create instances: the private constructor is used internally so fetchLicense and
 * parseLicense can run as instance methods, while all state is static.
 */
public class LicenseManager {

    private final static Logger LOG = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Base64 text of the X.509 SubjectPublicKeyInfo key used in verifySignature; licenses signed
     * for a different key fail verification.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwpsowk5BKkHFUhCQZlz98EZ6LXXqMo6SzDH6ppu3dR8E1HaWVNiY3OmsrnmvPTD+zedpCfxu8btTh4OyZMw8PkPQejHWc2Iy3whuE2GxBqwfnlI8o+HfDcBXoAr6ADpX/sW49A9B5asvysfkfusYfiXD6ENbhqXprifmCBzivasF5b2i724+GlbzQDq5nQeWTQ4XWBoAHOYmqhu+iZD+/5q6XCDKpGbq4pw6E78i+lbvn0zcErraw14Cy5BIpvyR0FyX9Aai3/wqq8BDgaBF0/B6YreT/t54mrMnTTpsU1VinDBHEqSrqJMLjoQcriqoNJGjQ0uE+MUYUdQ4kFtHPQIDAQAB";

    /**
     * Every rejection thrown from load, parseLicense, verifySignature and install carries this
     * same message, so the text does not reveal which check failed.
     */
    private static final String INVALID_LICENSE_MESSAGE = decrypt("Qnhjsxj%mfx%j}unwji");

    /**
     * Plan identifiers compared with the plan field of the license JSON; they are the keys of
     * featuresByPlan, formatsByPlan and maxRowsByPlan.
     */
    public static final String PLAN_ENTERPRISE = decrypt("ljsjwnh~2ltqi2{6");
    public static final String PLAN_PROFESSIONAL = decrypt("ljsjwnh~2xnq{jw2{6");
    public static final String PLAN_BASIC = decrypt("ljsjwnh~2htuujw2{6");


    /**
     * Column read from each row returned by the license query.
     */
    private static final String DATA_COLUMN = decrypt("qnhjsxj");


    /**
     * Entry names looked up inside the license zip; parseLicense rejects the blob unless both are
     * present.
     */
    private static final String LICENSE_ENTRY = decrypt("qnhjsxj3oxts");
    private static final String SIGNATURE_ENTRY = decrypt("qnhjsxj3xnl");
    private static final String EXPIRATION_KEY = decrypt("qnhjsxjJ}unwfyntsIfyj");
    private static final String PLAN_KEY = decrypt("uqfs");
    /**
     * Algorithm names passed to KeyFactory and Signature; a name the JVM does not support makes
     * verifySignature throw.
     */
    private static final String KEY_ALGORITHM = decrypt("WXF");
    private static final String SIGNATURE_ALGORITHM = decrypt("XMF7:;|nymWXF");

    /**
     * Feature names that callers pass to isFeatureAllowed; membership in the plan's set decides
     * the answer.
     */
    private static final String FEATURE_CORE = decrypt("xjqjhy");
    private static final String FEATURE_REPORTS = decrypt("nsxjwy");
    private static final String FEATURE_EXPORT = decrypt("zuifyj");
    private static final String FEATURE_API = decrypt("ijqjyj");

    /**
     * Public, mutable HashMaps filled in the static block below; only the three plan constants
     * have entries.
     */
    public static final Map<String, Set<String>> featuresByPlan = new HashMap<>();
    public static final Map<String, Set<DataTypeFormat>> formatsByPlan = new HashMap<>();


    static {
        // Enterprise gets all four features, professional lacks FEATURE_EXPORT, and basic gets
        // only FEATURE_CORE.
        featuresByPlan.put(PLAN_ENTERPRISE, Set.of(FEATURE_CORE, FEATURE_REPORTS, FEATURE_EXPORT, FEATURE_API));
        featuresByPlan.put(PLAN_PROFESSIONAL, Set.of(FEATURE_CORE, FEATURE_REPORTS, FEATURE_API));
        featuresByPlan.put(PLAN_BASIC, Set.of(FEATURE_CORE));

        // Only basic is limited to JSON; the other two plans may also use CSV.
        formatsByPlan.put(PLAN_ENTERPRISE, Set.of(DataTypeFormat.json, DataTypeFormat.csv));
        formatsByPlan.put(PLAN_PROFESSIONAL, Set.of(DataTypeFormat.json, DataTypeFormat.csv));
        formatsByPlan.put(PLAN_BASIC, Set.of(DataTypeFormat.json));

    }

    /**
     * Row limits per plan; enterprise has no entry, so for it maxRows is null after load or
     * install.
     */
    private final static Map<String, Integer> maxRowsByPlan = new HashMap<>();

    static {
        maxRowsByPlan.put(PLAN_PROFESSIONAL, 100);
        maxRowsByPlan.put(PLAN_BASIC, 20);
    }

    /**
     * Parsed license JSON, cached for the life of the process; while it is null, load goes back to
     * the database.
     */
    private static ObjectNode license = null;

    private static Integer maxRows = null;

    /**
     * Expiry in epoch milliseconds; it stays 0 until a load or install passes the expiry check, so
     * with no license every comparison against the current time reports expired.
     */
    private static long expiresAt = 0L;

    /**
     * Raw zip bytes last fetched or installed; the row callback in fetchLicense writes here and
     * fetchLicense reads the value back.
     */
    private static AtomicReference<byte[]> licenseBytes = new AtomicReference<>(null);


    private LicenseManager() {

    }

    /**
     * Returns the cached value without loading, so it is null before the first load or install and
     * for any plan missing from maxRowsByPlan.
     */
    public static Integer getMaxRows() {
        return maxRows;
    }

    /**
     * Compares against the cached expiry on every call, so a license that expires while the
     * process runs turns invalid without reloading. Example: with no license row, load returns
     * null, expiresAt is still 0 and any current time exceeds it, giving false.
     */
    public static boolean isValid(NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);

            if (System.currentTimeMillis() > expiresAt) {
                // license expired
                return false;
            }

            return true;
        } catch (StacklessException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Requires an unexpired license, the feature in the plan's feature set and, when format is
     * non-null, the format in the plan's format set; a null format skips the format test.
     */
    public static boolean isFeatureAllowed(String featureName, DataTypeFormat format, NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);

            if (System.currentTimeMillis() > expiresAt) {
                // license expired
                return false;
            }

            // Reached only with a loaded license, because a missing one leaves expiresAt at 0 and
            // returns false above.
            String plan = license.get(PLAN_KEY).asText();

            boolean isFormatAllowed = true;

            if (format != null) {
                isFormatAllowed = formatsByPlan.get(plan).contains(format);
            }

            boolean isPlanAllowed = featuresByPlan.get(plan).contains(featureName) && isFormatAllowed;
            if (!isPlanAllowed) {
                return false;
            }

            return true;
        }
        catch (StacklessException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike isFeatureAllowed, consults only the plan's format set and does not compare against
     * expiresAt.
     */
    public static boolean isFormatAllowed(DataTypeFormat format, NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);

            String plan = license.get(PLAN_KEY).asText();
            boolean isFormatAllowed = formatsByPlan.get(plan).contains(format);

            if (!isFormatAllowed) {
                return false;
            }

            return true;
        }
        catch (StacklessException ex) {
            return false;
        }
    }

    public static String getPlan(NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);
            return license.get(PLAN_KEY).asText();
        }
        catch (StacklessException ex) {
            return null;
        }
    }

    /**
     * Re-parses the expiration field on each call instead of using expiresAt; Instant.parse needs
     * ISO-8601 text with a zone such as Z, and its DateTimeParseException is not caught here.
     */
    public static Date getExpiration(NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);
            return Date.from(Instant.parse(license.get(EXPIRATION_KEY).asText()));
        }
        catch (StacklessException ex) {
            return null;
        }
    }

    public static Long getExpiresAt(NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);
            return expiresAt;
        }
        catch (StacklessException ex) {
            return null;
        }
    }

    public static ObjectNode getLicense(NamedParameterJdbcTemplate jdbcTemplate) {
        try {
            load(jdbcTemplate);
            return license;
        }
        catch (StacklessException ex) {
            return null;
        }
    }

    /**
     * Fetches and validates only while license is null, so later calls return the cached bytes
     * without touching the database. license is assigned before the expiry check, so an expired
     * license stays cached and is not fetched again, while expiresAt keeps its old value.
     */
    public static byte[] load(NamedParameterJdbcTemplate jdbcTemplate) {
        if (license == null) {
            LicenseManager licenseManager = new LicenseManager();
            license = licenseManager.fetchLicense(jdbcTemplate);
            // No row in the database: nothing is cached, so the next call queries again.
            if (license == null) {
                return null;
            }

            Date expiration = Date.from(Instant.parse(license.get(EXPIRATION_KEY).asText()));

            // Rejects a license already past its expiration when it is loaded; later expiry is
            // caught by the expiresAt comparisons in isValid and isFeatureAllowed.
            if (expiration.before(new Date())) {
                throw new StacklessException(INVALID_LICENSE_MESSAGE);
            }

            expiresAt = expiration.getTime();

            String plan = license.get(PLAN_KEY).asText();
            maxRows = maxRowsByPlan.get(plan);
        }


        // Returns the raw zip bytes, not the parsed license.
        return licenseBytes.get();
    }


    private ObjectNode fetchLicense(NamedParameterJdbcTemplate jdbcTemplate) {
        // The SQL text is stored shifted and restored by decrypt before use; it runs with an empty
        // parameter map.
        String selectLicenseQueryStr =
                decrypt("XJQJHY%qnhjsxj%KWTR%LJSJWNH^dQNHJSXJ%twijw%g~%wj{nxnts%ijxh%qnrny%6");

        // The handler runs once per returned row and overwrites licenseBytes each time, so with
        // several rows the last one wins; with none, licenseBytes keeps whatever it held before.
        jdbcTemplate.query(selectLicenseQueryStr, new HashMap<>(), (RowCallbackHandler) rs -> {
            licenseBytes.set(rs.getBytes(DATA_COLUMN));
        });

        if (licenseBytes.get() == null) {
            return null;
        }

        return parseLicense(licenseBytes.get());
    }

    /**
     * Reads the blob as a zip and takes the bytes of the two named entries, ignoring any others; a
     * repeated name keeps its last occurrence. The signature is checked over the license entry
     * before that entry is parsed as JSON.
     */
    private ObjectNode parseLicense(byte[] data) {

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ZipInputStream is = new ZipInputStream(bis);

        byte[] licenseData = null;
        byte[] signatureData = null;

        try {
            ZipEntry entry;

            while ((entry = is.getNextEntry()) != null) {
                if (LICENSE_ENTRY.equals(entry.getName())) {
                    // On a ZipInputStream, readAllBytes reads only to the end of the current
                    // entry, so the loop can go on to the next one.
                    licenseData = is.readAllBytes();
                }
                else if (SIGNATURE_ENTRY.equals(entry.getName())) {
                    signatureData = is.readAllBytes();
                }
            }

            is.close();
        }
        catch (IOException ex) {
            throw new StacklessException(INVALID_LICENSE_MESSAGE);
        }

        // Whether getNextEntry throws on bytes that are not a zip or simply finds no matching
        // entries, the outcome is the same rejection.
        if (licenseData == null || signatureData == null) {
            throw new StacklessException(INVALID_LICENSE_MESSAGE);
        }

        // The signature covers the exact license entry bytes, so any change to the JSON, even in
        // whitespace, fails verification.
        boolean isValidSignature = verifySignature(licenseData, signatureData, PUBLIC_KEY);

        if (!isValidSignature) {
            throw new StacklessException(INVALID_LICENSE_MESSAGE);
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode jsonNode = null;
        try {
            // Parsing comes after verification, so unverified content never reaches the mapper; a
            // top-level JSON array or scalar cannot become an ObjectNode and is rejected.
            jsonNode = mapper.readValue(licenseData, ObjectNode.class);
        }
        catch (IOException ex) {
            throw new StacklessException(INVALID_LICENSE_MESSAGE);
        }

        return jsonNode;
    }

    /**
     * A well-formed signature that does not match yields false, which the caller turns into a
     * rejection; any exception, such as a bad key, an unknown algorithm or malformed signature
     * bytes, is rethrown as StacklessException.
     */
    private boolean verifySignature(byte[] licenseData, byte[] signatureData, String publicKeyBase64) {
        try {
            // Decodes the embedded Base64 key into the SubjectPublicKeyInfo bytes that
            // X509EncodedKeySpec expects.
            byte[] decodedPublicKey = Base64.getDecoder().decode(publicKeyBase64);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(licenseData);

            return signature.verify(signatureData);
        } catch (Exception ex) {
            throw new StacklessException(INVALID_LICENSE_MESSAGE);
        }
    }

    /**
     * Lowers each char value by 5; the cast wraps within 16 bits, so decrypt and encrypt undo each
     * other for any input.
     */
    private static String decrypt(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 5);
        }

        return new String(chars);
    }

    /**
     * Exact inverse of decrypt; raises each char value by 5, giving the shifted form in which the
     * constants are stored.
     */
    private static String encrypt(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] + 5);
        }

        return new String(chars);
    }

    /**
     * Replaces the cached state from the supplied bytes without touching the database, and lets
     * any StacklessException reach the caller. licenseBytes is set before parsing, and license
     * before the expiry check. A rejected blob therefore still leaves its bytes cached, and an
     * expired license stays set while expiresAt keeps its previous value.
     */
    public static void install(byte[] data) {
        licenseBytes.set(data);
        LicenseManager licenseManager = new LicenseManager();

        license = licenseManager.parseLicense(licenseBytes.get());
        Date expiration = Date.from(Instant.parse(license.get(EXPIRATION_KEY).asText()));

        if (expiration.before(new Date())) {
            throw new StacklessException(INVALID_LICENSE_MESSAGE);
        }

        expiresAt = expiration.getTime();

        String plan = license.get(PLAN_KEY).asText();
        // Same row-limit lookup as in load; plans without an entry leave maxRows null.
        maxRows = maxRowsByPlan.get(plan);
    }
}
