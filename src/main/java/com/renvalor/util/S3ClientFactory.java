package com.renvalor.util;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ClientFactory {
    public static final Logger s_logger = LogManager.getLogger(S3ClientFactory.class);

    private static volatile AWSCredentialsProvider s_credentialsProvider;

    public static AmazonS3 withEndPointURL() {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Forces Signature Version 4 signing for every request from this client.
        clientConfiguration.setSignerOverride("AWSS3V4SignerType");

        // Path-style access puts the bucket in the URL path instead of the host name, so the
        // configured endpoint host is used as is. Every call builds a new client, but all clients
        // share the cached credentials provider.
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(StorageConfigurations.endPointURL(), StorageConfigurations.region()))
                .withPathStyleAccessEnabled(true)
                // Over plain http the SDK would send bodies aws-chunked, which S3-compatible stores
                // such as s3rver keep as they come, framing included.
                .withChunkedEncodingDisabled(true)
                .withClientConfiguration(clientConfiguration)
                .withCredentials(getCredentialsProvider())
                .build();
        return s3;
    }

    /**
     * Credentials provider for S3 clients, built once and cached. Instance profile mode uses the AWS
     * default credential chain. Static mode uses storage.xml keys.
     */
    public static AWSCredentialsProvider getCredentialsProvider() {
        // Double-checked locking. The volatile field makes a provider built in one thread visible
        // to all others, and copying it into a local avoids a second volatile read on the fast
        // path.
        AWSCredentialsProvider provider = s_credentialsProvider;
        if (provider != null) {
            return provider;
        }
        synchronized (S3ClientFactory.class) {
            if (s_credentialsProvider == null) {
                // If building throws, nothing is cached and the next call tries again.
                s_credentialsProvider = buildCredentialsProvider();
            }
            return s_credentialsProvider;
        }
    }

    private static AWSCredentialsProvider buildCredentialsProvider() {
        // When S3 is not configured, s3AuthMode() is null, so this falls through to the static key
        // check.
        if (StorageConfigurations.isS3InstanceProfileAuth()) {
            s_logger.info("Using AWS default credential chain (instance profile / container role)");
            return DefaultAWSCredentialsProviderChain.getInstance();
        }
        String accessKey = StorageConfigurations.accessKey();
        String secreteKey = StorageConfigurations.secreteKey();
        // Fails on first use, not at startup. The message names both secret key spellings because
        // StorageConfigurations.secreteKey accepts either.
        if (!StringUtil.isValid(accessKey) || !StringUtil.isValid(secreteKey)) {
            throw new IllegalStateException("S3 static credentials are missing. "
                    + "Configure s3.accessKey/s3.secretKey (or s3.secreteKey) or set s3.authMode=instanceProfile in storage.xml");
        }
        s_logger.info("Using static AWS credentials from storage.xml");
        return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secreteKey));
    }

    /**
     * @deprecated Prefer {@link #getCredentialsProvider()}.
     */
    @Deprecated
    public static AWSCredentials getCredentials() {
        // Asks the provider on every call instead of keeping the credentials.
        return getCredentialsProvider().getCredentials();
    }

    /** Clears the cached credentials provider and storage configuration, then re-evaluates the S3 configuration. */
    public static void resetCredentials() {
        // Both are cleared under the same lock that getCredentialsProvider builds under, so no
        // provider is built from the old configuration in between. The provider is rebuilt lazily
        // on the next request.
        synchronized (S3ClientFactory.class) {
            s_credentialsProvider = null;
            StorageConfigurations.resetConfiguration();
        }
        // Recomputes the S3 flag and auth mode now. isS3() and bucketName() only read the cache,
        // so they work again without waiting for a lazy caller. GCS state stays cleared until
        // isGCSConfigured() runs.
        StorageConfigurations.isS3Configured();
    }
}
