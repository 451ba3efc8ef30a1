// Stand-in for Baidu LocSDK's Address: the address parts of a fix the app reads, here the district
// (null when unknown).
package com.baidu.location;

public final class Address {
    public final String district;

    Address(String district) {
        this.district = district;
    }
}
