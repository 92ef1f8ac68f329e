/*
 * Result of a location lookup by IP address: the address, an error text, and optional country and
 * city details, each with English and Russian names, plus an ISO code for the country. All values
 * arrive through setters. The nested Country and City classes are static, so they can be created
 * and filled without an outer instance.
 */
package com.LansaZa.ufapp.pojo;

import android.support.annotation.Nullable;

public class Geoinformation {

    /**
     * Error text set through setError; null until then.
     */
    private String error;
    private String ip;

    private Country countryInfo;
    private City cityInfo;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCountryInfo(Country countryInfo) {
        this.countryInfo = countryInfo;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Null until setCountryInfo is called, so callers must check before reading names or the code;
     * getCityInfo behaves the same way.
     */
    public @Nullable
    Country getCountryInfo() {
        return countryInfo;
    }

    public String getError() {
        return error;
    }

    public @Nullable City getCityInfo() {
        return cityInfo;
    }

    public void setCityInfo(City cityInfo) {
        this.cityInfo = cityInfo;
    }

    public static class Country {

        private String Iso;
        private String nameEn;
        private String nameRu;

        public void setNameRu(String nameRu) { this.nameRu = nameRu; }

        public void setNameEn(String nameEn) { this.nameEn = nameEn; }

        public void setIso(String Iso) {
            this.Iso = Iso;
        }

        public String getNameRu() {
            return nameRu;
        }

        public String getNameEn() {
            return nameEn;
        }

        public String getIso() {
            return Iso;
        }
    }

    public static class City {

        private String nameEn;
        private String nameRu;

        public String getNameEn() {
            return nameEn;
        }

        public void setNameEn(String nameEn) {
            this.nameEn = nameEn;
        }

        public String getNameRu() {
            return nameRu;
        }

        public void setNameRu(String nameRu) {
            this.nameRu = nameRu;
        }
    }
}
