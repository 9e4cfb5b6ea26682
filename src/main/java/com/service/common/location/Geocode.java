/*
 * Builds a Google Geocoding API request URL, fetches response text over HTTP, extracts the results
 * array while showing a message for each failure case, and splits a formatted address into street
 * and city. The pieces fit in a chain: getUriGeocode's URL suits downloadUrl, whose text suits
 * getJSONArray, whose entries suit getAddress(JSONObject).
 */
package com.service.common.location;

import android.content.Context;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.R;
import com.service.common.security.SimpleCrypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocode {

    /**
     * The base URL ends at "json", so myUri must begin with "?" and its query parameters, because
     * the key follows as "&key=". The key comes from SimpleCrypto.decrypt, and any exception it
     * throws reaches the caller.
     */
    public static StringBuilder getUriGeocode(StringBuilder myUri) throws Exception {
        String myKey = "qib8lik".concat("s1k8eusct").concat("8hul959pxh");
        String codeKey = "F2E696552E4".concat("EE9F7B8A1B3").concat("0537C20D6419F0")
                .concat("996CD4EF855EC111D563B742".concat("D538605D5DBD5B7C680")
                        .concat("939283918C042C621"));
        myKey = SimpleCrypto.decrypt(myKey, codeKey);
        return new StringBuilder("https://maps.googleapis.com/maps/api/geocode/json").append(myUri)
                .append("&key=").append(myKey);
    }

    public static String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting to url
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            // Lines are joined without separators, which does not affect JSON parsing; the reader
            // uses the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * myUri is the downloaded response text here. Returns the results array when it is non-empty,
     * otherwise null, with a message in every null case except empty input.
     */
    public static JSONArray getJSONArray(Context ctx, String myUri) {
        try {
            if (!sStrings.isEmpty(myUri)) {
                JSONObject json = new JSONObject(myUri);
                if (sStrings.equals((String) json.opt("status"), "OVER_QUERY_LIMIT")) {
                    Message.ShowMessageShort(ctx, R.string.com_tryLater);
                } else {
                    String errorMessage;
                    errorMessage = (String) json.opt("error_message");
                    // Matched as exact text, trailing space included; any other wording is shown
                    // as it is by the next branch.
                    if (sStrings.equals(errorMessage, "The provided API key is invalid. ")) {
                        Message.ShowMessageLong(ctx, R.string.com_app_update_continue);
                        Misc.openPlayStore(ctx);

                    } else if (!sStrings.isEmpty(errorMessage)) {
                        Message.ShowMessageLong(ctx, errorMessage);
                    } else {
                        // Throws if "results" is missing; the catch then shows the error and null
                        // is returned.
                        JSONArray results = json.getJSONArray("results");
                        if (results.length() == 0) {
                            Message.ShowMessageShort(ctx, R.string.com_noResults);
                        } else {
                            return results;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Message.ShowError(e, ctx);
        }
        return null;
    }

    public static SimpleAddress getAddress(JSONObject result) throws JSONException {
        return getAddress(result.getString("formatted_address"));
    }

    public static SimpleAddress getAddress(final String formattedAddress) {
        SimpleAddress sAddress = new SimpleAddress();
        sAddress.street = "";
        sAddress.city = "";
        String[] firstAddress = formattedAddress.split(", ");
        // E.g. "Main St 5, 12345 Town, Land": cut starts at 2, "Land" has no leading digit so cut
        // becomes 1, "12345 Town" does, so street is "Main St 5" and city "12345 Town, Land". With
        // no such part, cut reaches 0 and is raised to 1.
        if (firstAddress.length > 1) {
            // the city part starts at the last component beginning with a digit (postal code)
            int cut = firstAddress.length - 1;
            while (cut > 0) {
                if (!isCharDigit(firstAddress[cut].charAt(0))) {
                    cut--;
                } else {
                    break;
                }
            }
            if (cut == 0)
                cut++;
            sAddress.street = firstAddress[0];
            for (int i = 1; i < cut; i++)
                sAddress.street = sAddress.street.concat(", ").concat(firstAddress[i]);

            sAddress.city = firstAddress[cut];
            for (int i = cut + 1; i < firstAddress.length; i++)
                sAddress.city = sAddress.city.concat(", ").concat(firstAddress[i]);

        } else
            sAddress.street = formattedAddress;
        return sAddress;
    }

    /**
     * Accepts only ASCII 0 to 9, unlike Character.isDigit, which also accepts other Unicode
     * digits.
     */
    public static boolean isCharDigit(char v) {
        return (v == '0' || v == '1' || v == '2' || v == '3' || v == '4'
                || v == '5' || v == '6' || v == '7' || v == '8' || v == '9');
    }

    /**
     * getAddress sets both fields to strings; city stays "" for a single-part address.
     */
    public static class SimpleAddress {
        public String city;
        public String street;
    }
}
