// Stand-in for Amazon's PA-API 5 SDK: the partner type of a request, sent as its PA-API name.
package com.amazon.paapi5.v1;

public enum PartnerType {

    ASSOCIATES("Associates");

    private final String value;

    PartnerType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
