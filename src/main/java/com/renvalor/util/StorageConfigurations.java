package com.renvalor.util;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Storage (S3 or GCS) configurations, loaded when the class is initialized.
 */
public class StorageConfigurations {

    /**
     * Must stay declared before the static block, which logs while loading.
     */
    private static final Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

    public static Properties s3Properties;
    public static JSONObject gcsProperties;
    public static final String PROP_END_POINT_URL = "s3.endPointURL";
    public static final String PROP_BUCKET_NAME = "s3.bucketName";
    public static final String PROP_ACCESS_KEY = "s3.accessKey";
    public static final String PROP_SECRETE_KEY = "s3.secreteKey";
    /** Preferred property name; {@link #PROP_SECRETE_KEY} is used when this one is not set. */
    public static final String PROP_SECRET_KEY = "s3.secretKey";
    public static final String PROP_REGION = "s3.region";
    /** Optional: {@code static} or {@code instanceProfile}; auto-detected from the credentials when omitted. */
    public static final String PROP_AUTH_MODE = "s3.authMode";
    /** Default region used when none is configured and the endpoint is not AWS S3. */
    public static final String DEFAULT_S3_REGION = "us-east-1";
    public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";

    public static final String PROP_YCC_S3_BUCKET = "s3.ycc.bucket";
    /**
     * Null means not yet computed. Any other value is reused until resetConfiguration or
     * setS3Properties clears it.
     */
    private static Boolean isS3Configured = null;
    private static Boolean isGCSConfigured = null;
    private static S3AuthMode s3AuthMode = null;

    private static final String AWS_DOMAIN = ".amazonaws.com";
    private static final String AWS_CN_DOMAIN = ".amazonaws.com.cn";

    static {
        // Runs on first use of the class. It must stay after the field declarations: static
        // initializers run in text order, so a block placed earlier would have its results erased
        // by the "= null" initializers above.
        isStorageConfigured();
    }

    /**
     * Reset cached configuration.
     */
    public static void resetConfiguration() {
        // Clears both caches and the loaded properties so the next check reloads them through
        // FileUtil. Until then isS3(), isGCS() and bucketName() report nothing.
        isS3Configured = null;
        isGCSConfigured = null;
        s3AuthMode = null;
        s3Properties = null;
        gcsProperties = null;
        s_logger.info("StorageConfigurations are reset");
    }

    /**
     * Determine whether the storage (i.e., either s3 or gcs) is configured
     *
     * @return  true - s3 or gcs is configured
     *          false -   s3 or gcs is not configured
     */
    public static boolean isStorageConfigured() {
        // S3 is checked first. When it is configured, GCS is never evaluated, so isGCS() stays
        // false.
        if (isS3Configured()) {
            return Boolean.TRUE;
        }
        if (isGCSConfigured()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Determine whether the s3 is configured
     *
     * @return  true - s3 is configured
     *          false -   s3 is not configured
     */
    public static boolean isS3Configured() {
        try {
            // A cached FALSE, including one left by a failure, is returned as well.
            if (isS3Configured != null) {
                return isS3Configured.booleanValue();
            }
            // Properties set through setS3Properties are reused; the file is read only when none
            // are held.
            if (s3Properties == null) {
                s3Properties = FileUtil.loadStorageProperties();
            }

            // Cleared first so every early return and failure leaves no stale mode behind.
            s3AuthMode = null;
            if (s3Properties == null) {
                s_logger.info("s3Properties is null!");
                isS3Configured = Boolean.FALSE;
                return isS3Configured.booleanValue();
            }

            // isS3Configured is still null during resolution, so the checks here read s3Properties
            // directly.
            S3AuthMode resolvedMode = resolveS3AuthMode();
            s_logger.info("S3AuthMode - " + resolvedMode);
            if (resolvedMode == null) {
                isS3Configured = Boolean.FALSE;
                return isS3Configured.booleanValue();
            }

            s3AuthMode = resolvedMode;
            isS3Configured = Boolean.TRUE;
            s_logger.info("s3Properties loaded successfully! authMode=" + s3AuthMode.getValue());
        } catch (Exception e) {
            // Any failure, including one while loading, is cached as not configured.
            isS3Configured = Boolean.FALSE;
            s3AuthMode = null;
            s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
        }
        return isS3Configured.booleanValue();
    }

    private static S3AuthMode resolveS3AuthMode() {
        boolean hasAccessKey = StringUtil.isValid(accessKey());
        boolean hasSecretKey = StringUtil.isValid(secreteKey());
        // Exactly one key present is an error in every mode, even instanceProfile, which otherwise
        // ignores the keys.
        if (hasAccessKey ^ hasSecretKey) {
            s_logger.error("s3.accessKey and s3.secretKey (or s3.secreteKey) must both be set or both be omitted");
            return null;
        }

        S3AuthMode configuredMode;
        try {
            // An unknown mode is logged and treated as not configured instead of propagating out
            // of class initialization.
            configuredMode = S3AuthMode.parse(authModeProperty());
        } catch (IllegalArgumentException e) {
            s_logger.error(e.getMessage());
            return null;
        }

        // Mode rules: unset with both keys -> STATIC; unset with no keys -> not configured; static
        // needs both keys; instanceProfile needs bucket, AWS endpoint and region, and ignores any
        // keys.
        if (configuredMode == null) {
            if (hasAccessKey && hasSecretKey) {
                return validateStaticAuthRequirements() ? S3AuthMode.STATIC : null;
            }
            s_logger.info("s3Properties accessKey, secrete key configurations are missing!");
            return null;
        }

        if (S3AuthMode.STATIC == configuredMode) {
            if (hasAccessKey && hasSecretKey) {
                return validateStaticAuthRequirements() ? S3AuthMode.STATIC : null;
            }
            s_logger.error("s3.authMode=static requires s3.accessKey and s3.secretKey (or s3.secreteKey)");
            return null;
        }

        if (!validateInstanceProfileAuthRequirements()) {
            return null;
        }
        if (hasAccessKey || hasSecretKey) {
            s_logger.info("s3.authMode=instanceProfile is set; ignoring s3.accessKey/s3.secretKey from storage.xml");
        }
        return S3AuthMode.INSTANCE_PROFILE;
    }

    private static boolean validateStaticAuthRequirements() {
        return Boolean.TRUE;
    }

    private static boolean validateInstanceProfileAuthRequirements() {
        // Stops at the first missing item, so only one error is logged per attempt.
        if (!StringUtil.isValid(configuredBucketName())) {
            s_logger.error("s3.authMode=instanceProfile requires s3.bucketName");
            return Boolean.FALSE;
        }
        if (!StringUtil.isValid(endPointURL())) {
            s_logger.error("s3.authMode=instanceProfile requires s3.endPointURL");
            return Boolean.FALSE;
        }
        if (!isAwsManagedS3Endpoint(endPointURL())) {
            s_logger.error("s3.authMode=instanceProfile is only supported for AWS S3 endpoints (*.amazonaws.com / *.amazonaws.com.cn). "
                    + "Use s3.authMode=static for S3-compatible stores.");
            return Boolean.FALSE;
        }
        if (!StringUtil.isValid(region())) {
            s_logger.error("s3.authMode=instanceProfile requires s3.region");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Same lookup as bucketName() but without its isS3() guard, which is still false while the
     * mode is being resolved.
     */
    private static String configuredBucketName() {
        if (s3Properties == null) {
            return null;
        }
        if (AppOfferingEnum.isYCCloud()) {
            return (String) s3Properties.get(PROP_YCC_S3_BUCKET);
        }
        return (String) s3Properties.get(PROP_BUCKET_NAME);
    }

    /**
     * @return S3 auth mode when S3 is configured; otherwise null
     */
    public static S3AuthMode s3AuthMode() {
        // Triggers the lazy computation. A mode is reported only when S3 is configured.
        if (isS3Configured == null) {
            isS3Configured();
        }
        return Boolean.TRUE.equals(isS3Configured) ? s3AuthMode : null;
    }

    public static boolean isS3InstanceProfileAuth() {
        return S3AuthMode.INSTANCE_PROFILE == s3AuthMode();
    }

    public static boolean isS3StaticAuth() {
        return S3AuthMode.STATIC == s3AuthMode();
    }

    /**
     * True when uploads to S3 must be done on the server side, i.e. in instance profile mode.
     */
    public static boolean isS3ServerSideUploadRequired() {
        // False in static mode and when S3 is not configured.
        return isS3InstanceProfileAuth();
    }

    /** Explicit raw mode from storage.xml, or null when auto-detected from credentials. */
    public static String authModeProperty() {
        return s3Properties != null ? (String) s3Properties.get(PROP_AUTH_MODE) : null;
    }

    /**
     * Determine whether the gcs is configured
     *
     * @return  true - gcs is configured
     *          false -   gcs is not configured
     */
    public static boolean isGCSConfigured() {
        try {
            if (isGCSConfigured != null) {
                return isGCSConfigured.booleanValue();
            }
            // Unlike S3, the GCS properties are always reloaded when the cache is empty.
            gcsProperties = FileUtil.loadGCSStorageProperties();
            if (gcsProperties == null) {
                s_logger.info("GCS properties is null!");
                isGCSConfigured = Boolean.FALSE;
            } else {
                // private_key, private_key_id and client_email must all pass StringUtil.isValid;
                // bucket, type and project_id are not required here.
                if (StringUtil.isValid(getGCSPrivateKey()) && StringUtil.isValid(getGCSPrivateKeyId())
                        && StringUtil.isValid(getGCSAccountId())) {
                    s_logger.info("GCS properties loaded successfully!");
                    isGCSConfigured = Boolean.TRUE;
                } else {
                    s_logger.info("GCS properties - private key, private key id and client id configurations are missing!");
                    isGCSConfigured = Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            isGCSConfigured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
        }
        return isGCSConfigured.booleanValue();
    }

    /**
     * Gets bucket name.
     *
     * @return the bucket name
     */
    public static String bucketName() {
        // isS3() and isGCS() only read the caches and never load, so this returns null before the
        // checks have run or after a reset. S3 is preferred when both are true.
        if (isS3() && s3Properties != null) {
            if (AppOfferingEnum.isYCCloud()) {
                return (String) s3Properties.get(PROP_YCC_S3_BUCKET);
            } else {
                return (String) s3Properties.get(PROP_BUCKET_NAME);
            }
        } else if (isGCS() && gcsProperties != null) {
            return gcsProperties.has("bucket") ? gcsProperties.getString("bucket") : null;
        }
        return null;
    }

    public static String getYCBucketName() {
        String bucketName = bucketName();
        if (StringUtil.isValid(bucketName)) {
            return bucketName;
        }
        // With no valid bucket, Enterprise offerings get that same value back, while the others
        // get a fixed fallback name.
        return AppOfferingEnum.isEnterprise() ? bucketName : "sample-cloud-test";
    }

    /**
     * Determine whether the S3 is configured
     *
     * @return true/false
     */
    public static boolean isS3() {
        return isS3Configured != null ? isS3Configured.booleanValue() : Boolean.FALSE;
    }

    /**
     * Determine whether the GCS is configured
     *
     * @return true/false
     */
    public static boolean isGCS() {
        return isGCSConfigured != null ? isGCSConfigured.booleanValue() : Boolean.FALSE;
    }

    /**
     * Gets access key.
     *
     * @return the access key
     */
    public static String accessKey() {
        return s3Properties != null ? (String) s3Properties.get(PROP_ACCESS_KEY) : null;
    }

    /**
     * Gets secrete key.
     *
     * @return the secrete key
     */
    public static String secreteKey() {
        // s3.secretKey wins when it passes StringUtil.isValid; otherwise the s3.secreteKey
        // spelling is read.
        if (s3Properties == null) {
            return null;
        }
        String secretKey = (String) s3Properties.get(PROP_SECRET_KEY);
        if (StringUtil.isValid(secretKey)) {
            return secretKey;
        }
        return (String) s3Properties.get(PROP_SECRETE_KEY);
    }

    /**
     * Gets end point url.
     *
     * @return the end point url
     */
    public static String endPointURL() {
        return s3Properties != null ? (String) s3Properties.get(PROP_END_POINT_URL) : null;
    }

    /**
     * Gets the region.
     */
    public static String region() {
        return s3Properties != null ? (String) s3Properties.get(PROP_REGION) : null;
    }

    /**
     * Gets the region used for AWS SigV4 signing. Defaults to {@link #DEFAULT_S3_REGION}
     * when {@code s3.region} is not configured and the endpoint is S3-compatible but not AWS S3.
     * For AWS S3 endpoints the unconfigured region is returned as is.
     */
    public static String regionOrDefault() {
        String region = region();
        if (StringUtil.isValid(region)) {
            return region;
        }
        // Non-AWS endpoints, including a missing endpoint, get DEFAULT_S3_REGION for signing. AWS
        // endpoints get the unset value back as is.
        if (!isAwsManagedS3Endpoint(endPointURL())) {
            s_logger.info("s3.region is not configured; using default '" + DEFAULT_S3_REGION + "' for S3-compatible endpoint signing");
            return DEFAULT_S3_REGION;
        }
        return region;
    }

    public static String getAWSIdentityPoolId() {
        return s3Properties != null ? (String) s3Properties.get(AWS_COGNITO_IDENTITY_POOL_ID) : null;
    }

    public static String getGCSPrivateKey() {
        if (gcsProperties != null) {
            return gcsProperties.has("private_key") ? gcsProperties.getString("private_key") : null;
        }
        return null;
    }

    public static String getGCSPrivateKeyId() {
        if (gcsProperties != null) {
            return gcsProperties.has("private_key_id") ? gcsProperties.getString("private_key_id") : null;
        }
        return null;
    }

    public static String getGCSAccountId() {
        if (gcsProperties != null) {
            return gcsProperties.has("client_email") ? gcsProperties.getString("client_email") : null;
        }
        return null;
    }

    public static String getGCSType() {
        if (gcsProperties != null) {
            return gcsProperties.has("type") ? gcsProperties.getString("type") : null;
        }
        return null;
    }

    public static String getGCSProjectId() {
        if (gcsProperties != null) {
            return gcsProperties.has("project_id") ? gcsProperties.getString("project_id") : null;
        }
        return null;
    }

    /**
     * Replaces the S3 properties and clears the cached S3 state.
     * @param s3Properties the S3 properties
     */
    public void setS3Properties(Properties s3Properties) {
        // Clears only the S3 cache. The next isS3Configured() uses these properties instead of
        // reading the file.
        StorageConfigurations.s3Properties = s3Properties;
        isS3Configured = null;
        s3AuthMode = null;
    }

    public static boolean isS3Endpoint(String endpoint) {
        // Literal, case-sensitive suffix check on the untrimmed string.
        if (StringUtil.isValid(endpoint) && endpoint.endsWith(AWS_DOMAIN)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True for AWS-managed S3 endpoints (public and China partitions), which support
     * {@link S3AuthMode#INSTANCE_PROFILE}.
     */
    public static boolean isAwsManagedS3Endpoint(String endpoint) {
        if (!StringUtil.isValid(endpoint)) {
            return Boolean.FALSE;
        }
        // Trimmed and lower-cased first. Both suffixes are needed because ".amazonaws.com.cn" does
        // not end with ".amazonaws.com"; "s3.cn-north-1.amazonaws.com.cn" matches only the first.
        String normalized = endpoint.trim().toLowerCase();
        return normalized.endsWith(AWS_CN_DOMAIN) || normalized.endsWith(AWS_DOMAIN);
    }
}
