/*
 * Holds the result passed to CityCallBack: the province's full name and the chosen city's full and
 * short names.
 */
package com.jalnevio.mvc.dialog.citypicker;

/**
 * 选中的城市：省份全称（如"广东省"）、城市全称（如"广州市"）和城市简称（如"广州"）
 */
public class CityInfo {
    public String provinceFullName;
    public String cityFullName;
    public String city;

    public CityInfo(String provinceFullName, String cityFullName, String city) {
        this.provinceFullName = provinceFullName;
        this.cityFullName = cityFullName;
        this.city = city;
    }
}
