// Stand-in for Amazon's PA-API 5 SDK: holds the keys, host and region a DefaultApi sends its requests with.
package com.amazon.paapi5.v1;

public class ApiClient {

    private String accessKey;
    private String secretKey;
    private String host;
    private String region;

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** Kept for the client's configuration only (the requests carry no region); null is accepted. */
    public void setRegion(String region) {
        this.region = region;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getHost() {
        return host;
    }
}
