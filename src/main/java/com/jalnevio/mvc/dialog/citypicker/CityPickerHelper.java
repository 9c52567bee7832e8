/*
 * Lets the user pick a city through AlertDialog lists built from the bundled city.json. showCitys
 * loads the data, showProvinces lists the province names, and a tap calls showCities for that
 * province; its Back button reopens the province list. A province with one city skips the second
 * list and reports at once. The parsed JSON sits in a static field shared by all helpers, while
 * each helper keeps its own context for the dialogs.
 */
package com.jalnevio.mvc.dialog.citypicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 省市选择
 * Two-step chooser: first the province, then one of its cities (a municipality, which has a single
 * city, is chosen at once). The data is assets/city.json: an array of provinces, each
 * {"name": full name, "cities": [{"name": full name, "short": short name}, ...]}.
 */
public class CityPickerHelper {

    public interface CityCallBack {
        void onChooseCity(CityInfo cityInfo);
    }

    /**
     * Set by loadData on the first successful read and kept from then on. A failed read leaves it
     * null, so the next call tries again.
     */
    private static JSONArray provinces;

    private final Context context;

    private CityPickerHelper(Context context) {
        this.context = context;
    }

    /**
     * A helper bound to this context (an Activity, since it shows dialogs).
     */
    public static CityPickerHelper getInstance(Context context) {
        return new CityPickerHelper(context);
    }

    public void showCitys(CityCallBack callBack) {
        JSONArray data = loadData(context);
        // A missing or unreadable asset, or an empty array, shows nothing and never calls the
        // callback.
        if (data == null || data.isEmpty()) {
            return;
        }
        showProvinces(data, callBack);
    }

    private void showProvinces(final JSONArray data, final CityCallBack callBack) {
        String[] names = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            names[i] = data.getJSONObject(i).getString("name");
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.city_choose_province)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and the names were built in the same
                        // order as data, so it picks the matching province object.
                        showCities(data, data.getJSONObject(which), callBack);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void showCities(final JSONArray data, JSONObject province, final CityCallBack callBack) {
        final String provinceName = province.getString("name");
        final JSONArray cities = province.getJSONArray("cities");
        // With a single city there is nothing to choose, so the callback gets it directly and no
        // second dialog opens.
        if (cities.size() == 1) {
            callBack.onChooseCity(toInfo(provinceName, cities.getJSONObject(0)));
            return;
        }
        String[] names = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            names[i] = cities.getJSONObject(i).getString("name");
        }
        new AlertDialog.Builder(context)
                .setTitle(provinceName + " - " + context.getString(R.string.city_choose_city))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onChooseCity(toInfo(provinceName, cities.getJSONObject(which)));
                    }
                })
                .setNegativeButton(R.string.choice_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back rebuilds the province list from the same parsed array instead of
                        // reading the file again.
                        showProvinces(data, callBack);
                    }
                })
                .show();
    }

    private static CityInfo toInfo(String provinceName, JSONObject city) {
        return new CityInfo(provinceName, city.getString("name"), city.getString("short"));
    }

    /**
     * Reads assets/city.json once and keeps it; null when it cannot be read.
     */
    private static synchronized JSONArray loadData(Context context) {
        // The synchronized method and the null check together make concurrent first calls parse
        // the file only once.
        if (provinces == null) {
            try (InputStream in = context.getAssets().open("city.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Bytes are collected in 8 KB chunks and decoded as UTF-8 only at the end, so a
                // multi-byte character split across two chunks still decodes correctly.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                provinces = JSONArray.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }
        return provinces;
    }
}
