package com.renvalor.util;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller. Each configured flag has three states: null
 * means not yet checked, TRUE or FALSE is the cached outcome.
 */
public class StorageConfigurations {

	private static final Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

	/**
	 * S3 storage configuration properties
	 */
	public static Properties s3Properties;
	public static JSONObject gcsProperties;

	public static final String PROP_END_POINT_URL = "s3.endPointURL";
	public static final String PROP_BUCKET_NAME = "s3.bucketName";
	public static final String PROP_ACCESS_KEY = "s3.accessKey";
	public static final String PROP_SECRETE_KEY = "s3.secreteKey";
	public static final String PROP_REGION = "s3.region";
	public static final String DEFAULT_S3_REGION = "us-east-1";
	public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";
	
	public static final String PROP_YCC_S3_BUCKET = "s3.ycc.bucket";


	/**
	 * Stays null until isS3Configured() runs. After that it holds the result, including FALSE
	 * after an error, until resetConfiguration().
	 */
	private static Boolean isS3Configured = null;
	private static Boolean isGCSConfigured = null;
	
	private static final String AWS_DOMAIN = ".amazonaws.com";

	static {
		// Class load checks S3 first. Because isStorageConfigured() stops at the first hit, GCS is
		// never loaded at this point when S3 is configured.
		isStorageConfigured();
	}

	/**
	 * Clearing the flags makes the next isS3Configured() or isGCSConfigured() call read the files
	 * again.
	 */
	public static void resetConfiguration() {
		isS3Configured = null;
		isGCSConfigured = null;
		s3Properties = null;
		gcsProperties = null;
		s_logger.info("StorageConfigurations are reset");
	}

	/**
	 * Returns true if either the S3 storage configuration
	 * (accessKey, secreteKey) or the GCS storage configuration
	 * (private key, private key id, client email) has been loaded successfully.
	 */
	public static boolean isStorageConfigured() {
		// S3 takes precedence. When it is configured, isGCSConfigured() is not called, so isGCS()
		// stays false until it is called on its own.
		if (isS3Configured()) {
			return Boolean.TRUE;
		} else if (isGCSConfigured()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public static boolean isS3Configured() {
		try {
			if (isS3Configured != null) {
				return isS3Configured;
			}
			s3Properties = FileUtil.loadStorageProperties();

			if (s3Properties == null) {
				s_logger.info("s3Properties is null!");
				isS3Configured = Boolean.FALSE;
			} else if (StringUtil.isValid(StorageConfigurations.accessKey()) && StringUtil.isValid(StorageConfigurations.secreteKey())) {
				s_logger.info("s3Properties loaded successfully!");
				isS3Configured = Boolean.TRUE;
			} else {
				s_logger.info("s3Properties accessKey, secrete key configurations are missing!");
				isS3Configured = Boolean.FALSE;
			}
		} catch (Exception e) {
			// A failed load is cached as FALSE, so it is not retried until resetConfiguration().
			isS3Configured = Boolean.FALSE;
			s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
		}
		return isS3Configured;
	}
	
	public static boolean isGCSConfigured() {
		try { 
			if (isGCSConfigured != null) {
				return isGCSConfigured;
			}
			gcsProperties = FileUtil.loadGCSStorageProperties();
			
			if (gcsProperties == null) {
				s_logger.info("GCS properties is null!");
				isGCSConfigured = Boolean.FALSE;
			} else if (StringUtil.isValid(getGCSPrivateKey()) && StringUtil.isValid(getGCSPrivateKeyId()) 
					&& StringUtil.isValid(getGCSAccountId())) {
				s_logger.info("GCS properties loaded successfully!");
				isGCSConfigured = Boolean.TRUE;
			} else {
				s_logger.info("GCS properties - private key, private key id and client id configurations are missing!");
				isGCSConfigured = Boolean.FALSE;
			}
		} catch (Exception e) {
			isGCSConfigured = Boolean.FALSE;
			s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
		}
		return isGCSConfigured;
	}

	/**
	 * isS3() and isGCS() only read the cached flags and never load anything. This returns null
	 * until one check has succeeded.
	 */
	public static String bucketName() {
		if (isS3() && s3Properties != null) {
			/*
			 * The YC cloud offering reads its bucket from a separate S3 property,
			 * other offerings use the regular bucket name property
			 */
			if (AppOfferingEnum.isYCCloud()) {
				return (String) s3Properties.get(PROP_YCC_S3_BUCKET);
			} else {
				return (String) s3Properties.get(PROP_BUCKET_NAME);
			}
				
		} else if (isGCS() && gcsProperties != null){
			/*
			 * For GCS the same bucket is used regardless of the offering
			 */
			return gcsProperties.has("bucket") ? gcsProperties.getString("bucket") : null;
		}
		return null;
	}
	
	/*
	 * Method to return yc cloud bucket name
	 * Kept it separate to the bucketName() as that is designed and used for various requirements
	 */
	public static String getYCBucketName()	{
		String bucketName = bucketName();	//get the bucket name from the storage configurations
		
		if(StringUtil.isValid(bucketName))	{	//return if valid
			return bucketName;
		}
		// When no valid bucket is found, enterprise returns that value unchanged, which may be
		// null or empty. Every other offering gets the fixed bucket name.
		return AppOfferingEnum.isEnterprise() ? bucketName : "ycrash-cloud-test";
	}
	
	public static boolean isS3() {
		// Reads the cached flag only. It is false both before the first check and after a failed
		// one.
		return (isS3Configured != null) ? isS3Configured : Boolean.FALSE;
	}
	
	public static boolean isGCS() {
		return (isGCSConfigured != null) ? isGCSConfigured : Boolean.FALSE;
	}

	public static String accessKey() {
		return (s3Properties != null) ? (String) s3Properties.get(PROP_ACCESS_KEY) : null;
	}

	public static String secreteKey() {
		return (s3Properties != null) ? (String) s3Properties.get(PROP_SECRETE_KEY) : null;
	}

	public static String endPointURL() {
		return (s3Properties != null) ? (String) s3Properties.get(PROP_END_POINT_URL) : null;
	}

	public static String region() {
		return (s3Properties != null) ? (String) s3Properties.get(PROP_REGION) : null;
	}

	public static String regionOrDefault() {
		String region = region();
		if (StringUtil.isValid(region)) {
			return region;
		} else if (!isS3Endpoint(endPointURL())) {
			s_logger.info("s3.region is not configured; using default '" + DEFAULT_S3_REGION + "' for S3-compatible endpoint signing");
			return DEFAULT_S3_REGION;
		}
		return region;
	}

	public static String getAWSIdentityPoolId() {
		return (s3Properties != null) ? (String) s3Properties.get(AWS_COGNITO_IDENTITY_POOL_ID) : null;
	}
	
	public static String getGCSPrivateKey() {
		if (gcsProperties != null && gcsProperties.has("private_key")) {
			return gcsProperties.getString("private_key");
		}
		return null;
	}
	
	public static String getGCSPrivateKeyId() {
		if (gcsProperties != null && gcsProperties.has("private_key_id")) {
			return gcsProperties.getString("private_key_id");
		}
		return null;
	}
	
	public static String getGCSAccountId() {
		if (gcsProperties != null && gcsProperties.has("client_email")) {
			return gcsProperties.getString("client_email");
		}
		return null;
	}
	
	public static String getGCSType() {
		if (gcsProperties != null && gcsProperties.has("type")) {
			return gcsProperties.getString("type");
		}
		return null;
	}
	
	public static String getGCSProjectId() {
		if (gcsProperties != null && gcsProperties.has("project_id")) {
			return gcsProperties.getString("project_id");
		}
		return null;
	}

	/**
	 * Replaces the shared properties without changing isS3Configured.
	 */
	public void setS3Properties(Properties s3Properties) {
		StorageConfigurations.s3Properties = s3Properties;
	}

	public static boolean isS3Endpoint(String endpoint) {
		if (StringUtil.isValid(endpoint) && endpoint.endsWith(AWS_DOMAIN)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
