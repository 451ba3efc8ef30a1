// Stand-in for Baidu LocSDK's Address: the address parts of a fix (null when unknown).
package com.baidu.location;

public final class Address {
    public final String country;
    public final String province;
    public final String city;
    public final String district;
    public final String street;
    public final String address;

    private Address(Builder b) {
        country = b.country;
        province = b.province;
        city = b.city;
        district = b.district;
        street = b.street;
        address = b.address;
    }

    public static class Builder {
        private String country;
        private String province;
        private String city;
        private String district;
        private String street;
        private String address;

        public Builder country(String v) {
            country = v;
            return this;
        }

        public Builder province(String v) {
            province = v;
            return this;
        }

        public Builder city(String v) {
            city = v;
            return this;
        }

        public Builder district(String v) {
            district = v;
            return this;
        }

        public Builder street(String v) {
            street = v;
            return this;
        }

        public Builder address(String v) {
            address = v;
            return this;
        }

        public Address build() {
            return new Address(this);
        }
    }
}
