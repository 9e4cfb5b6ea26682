/*
 * Finds the device's two-letter country code by trying the mobile network (only on GSM phones),
 * then the SIM card, then the device locale, and upper-cases whatever it finds. Two lookups build
 * on getCountry: one sorts the code into a yes, no or unknown answer against a fixed set of
 * European codes, and the other maps it to a dialing-code string. getCountry stores the
 * TelephonyManager in a field that the protected helpers read, so it must run before any of them.
 * Every public call works out the country afresh rather than caching it.
 */
package com.service.common.location;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.service.base.sStrings;
import com.service.common.Misc;

import java.util.Locale;

/**
 * Helper class to detect user's current country.
 *
 */

public class CountryDetector {
    /**
     * Set by getCountry on every call and read by getNetworkBasedCountry and getSimBasedCountry;
     * it stays null until getCountry has run once, so calling those helpers first would hit a null
     * reference.
     */
    TelephonyManager telephonyManager;

    /**
     * Each source is tried only when the one before it gave null. An empty network code falls
     * through to the SIM, and the SIM to the locale. The locale step can return an empty string
     * rather than null, and then that empty string is the result and no further fallback happens.
     */
    public String getCountry(Context context) {
        // Fetched again on every call, so the field always holds the service for the most recent
        // context passed in.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null here means either a non-GSM phone or an empty network code; both cases move on to
        // the SIM.
        String country = getNetworkBasedCountry();
        if (country == null)
            country = getSimBasedCountry();
        if (country == null)
            country = getLocaleCountry();
        if (country != null)
            country = country.toUpperCase(Locale.ROOT);
        return country;
    }

    /**
     * Three-way result of isEuropeCountry; UNKNOWN is kept apart from ISFALSE so callers can tell
     * "no country found" from "country found but not listed".
     */
    public enum Response {UNKNOWN, ISTRUE, ISFALSE;}

    /**
     * UNKNOWN comes back only when getCountry returns null, which needs network, SIM and locale
     * all to give nothing; the locale step gives null only if Misc.GetLocaleDevice returns null.
     * An empty code from the locale is not null, so it reaches default as ISFALSE.
     */
    public Response isEuropeCountry(Context context) {
        String country = getCountry(context);
        if (country == null)
            return Response.UNKNOWN;
        // Matching is exact and case-sensitive, which is why getCountry upper-cases first; every
        // listed code reaches the single ISTRUE return through fall-through, and anything unlisted
        // reaches default.
        switch (country) {
            case "AT":
            case "BE":
            case "BG":
            case "CY":
            case "CZ":
            case "DE":
            case "DK":
            case "EE":
            // Both EL and GR are listed, so either spelling returns ISTRUE.
            case "EL":
            case "GR":
            case "ES":
            case "FR":
            case "FI":
            case "HR":
            case "HU":
            case "IE":
            case "IT":
            case "LT":
            case "LU":
            case "LV":
            case "MT":
            case "NL":
            case "PL":
            case "PT":
            case "RO":
            case "SE":
            case "SK":
            case "SI":

            // Codes after the blank line reach the same ISTRUE return as the first group, so a
            // code added anywhere before that return has the same effect.
            case "GB": //UK
            case "NO": //Norway
            case "IS": //Iceland
            case "LI": //Liechtenstein
            case "GF": //French Guiana
            case "GP": //Guadeloupe
            case "MQ": //Martinique
            case "RE": //Reunion
            case "YT": //Mayotte
            case "MF": //Saint Martin
                return Response.ISTRUE;
            // Any code not named above, including an empty locale country, gives ISFALSE rather
            // than UNKNOWN.
            default:
                return Response.ISFALSE;
        }
    }

    /**
     * Returns "" both when no country is found and when the code has no case, so an empty result
     * does not tell these apart. Values are strings whose format differs by entry, as the cases
     * below show; a caller that prepends "+" would double the sign on the "+1-..." entries.
     */
    public String getCountryPhoneCode(Context context) {
        // Assigned in every case and in default, so it is always set at the return; a new case
        // that skipped the assignment would not compile.
        String code;
        String country = getCountry(context);
        if (country == null)
            return "";
        // Cases are mostly in alphabetical order, but order has no effect on which case matches; a
        // duplicated label would be a compile error, so each code appears once.
        switch (country) {
            // Most entries hold a bare code with no plus sign, e.g. "AD" gives "376".
            case "AD":
                code = "376";
                break;
            case "AE":
                code = "971";
                break;
            // Bare entries vary in length from one to three digits, e.g. "AF" gives "93" and "KZ"
            // gives "7".
            case "AF":
                code = "93";
                break;
            // Entries in the shared "1" zone are written as "+1-" plus a three-digit area code,
            // e.g. "AG" gives "+1-268", so they carry a plus sign and a hyphen that the bare
            // entries lack.
            case "AG":
                code = "+1-268";
                break;
            case "AI":
                code = "+1-264";
                break;
            case "AL":
                code = "355";
                break;
            case "AM":
                code = "374";
                break;
            case "AO":
                code = "244";
                break;
            case "AR":
                code = "54";
                break;
            case "AS":
                code = "+1-684";
                break;
            case "AT":
                code = "43";
                break;
            case "AU":
                code = "61";
                break;
            case "AW":
                code = "297";
                break;
            // Some sub-regions use a prefix and a sub-code in one "+NNN-NN" string, here
            // "+358-18", which starts with the same digits as the "FI" entry further down.
            case "AX":
                code = "+358-18";
                break;
            case "AZ":
                code = "994";
                break;
            case "BA":
                code = "387";
                break;
            case "BB":
                code = "+1-246";
                break;
            case "BD":
                code = "880";
                break;
            case "BE":
                code = "32";
                break;
            case "BF":
                code = "226";
                break;
            case "BG":
                code = "359";
                break;
            case "BH":
                code = "973";
                break;
            case "BI":
                code = "257";
                break;
            case "BJ":
                code = "229";
                break;
            // Several codes share one value: "BL", "GP" and "MF" all give "590", so a value cannot
            // be mapped back to a single country.
            case "BL":
                code = "590";
                break;
            case "BM":
                code = "+1-441";
                break;
            case "BN":
                code = "673";
                break;
            case "BO":
                code = "591";
                break;
            // The same "599" appears for "BQ", "CW" and "SX".
            case "BQ":
                code = "599";
                break;
            case "BR":
                code = "55";
                break;
            case "BS":
                code = "+1-242";
                break;
            case "BT":
                code = "975";
                break;
            case "BW":
                code = "267";
                break;
            case "BY":
                code = "375";
                break;
            case "BZ":
                code = "501";
                break;
            // "CA" gives a plain "1", like "US" and "UM", whereas the other entries in that zone
            // use the "+1-" form.
            case "CA":
                code = "1";
                break;
            // "CC" and "CX" share "61" with "AU".
            case "CC":
                code = "61";
                break;
            case "CD":
                code = "243";
                break;
            case "CF":
                code = "236";
                break;
            case "CG":
                code = "242";
                break;
            case "CH":
                code = "41";
                break;
            case "CI":
                code = "225";
                break;
            case "CK":
                code = "682";
                break;
            case "CL":
                code = "56";
                break;
            case "CM":
                code = "237";
                break;
            case "CN":
                code = "86";
                break;
            case "CO":
                code = "57";
                break;
            case "CR":
                code = "506";
                break;
            case "CU":
                code = "53";
                break;
            case "CV":
                code = "238";
                break;
            case "CW":
                code = "599";
                break;
            case "CX":
                code = "61";
                break;
            case "CY":
                code = "357";
                break;
            case "CZ":
                code = "420";
                break;
            case "DE":
                code = "49";
                break;
            case "DJ":
                code = "253";
                break;
            case "DK":
                code = "45";
                break;
            case "DM":
                code = "+1-767";
                break;
            // This value holds two prefixes joined by the word "and", so it is display text, not
            // one dialable prefix.
            case "DO":
                code = "+1-809 and 1-829";
                break;
            case "DZ":
                code = "213";
                break;
            case "EC":
                code = "593";
                break;
            case "EE":
                code = "372";
                break;
            case "EG":
                code = "20";
                break;
            // "EH" and "MA" both give "212".
            case "EH":
                code = "212";
                break;
            case "ER":
                code = "291";
                break;
            case "ES":
                code = "34";
                break;
            case "ET":
                code = "251";
                break;
            case "FI":
                code = "358";
                break;
            case "FJ":
                code = "679";
                break;
            case "FK":
                code = "500";
                break;
            case "FM":
                code = "691";
                break;
            case "FO":
                code = "298";
                break;
            case "FR":
                code = "33";
                break;
            case "GA":
                code = "241";
                break;
            case "GB":
                code = "44";
                break;
            case "GD":
                code = "+1-473";
                break;
            case "GE":
                code = "995";
                break;
            // "GF", "GP", "MQ", "RE", "YT" and "MF" count as ISTRUE in isEuropeCountry yet get
            // values here that differ from the "33" given for "FR", so the two lookups treat them
            // independently.
            case "GF":
                code = "594";
                break;
            // "GG", "IM" and "JE" use a "+44-" prefix with a four-digit sub-code, a longer form
            // than the "44" given for "GB".
            case "GG":
                code = "+44-1481";
                break;
            case "GH":
                code = "233";
                break;
            case "GI":
                code = "350";
                break;
            case "GL":
                code = "299";
                break;
            case "GM":
                code = "220";
                break;
            case "GN":
                code = "224";
                break;
            case "GP":
                code = "590";
                break;
            case "GQ":
                code = "240";
                break;
            case "GR":
                code = "30";
                break;
            case "GT":
                code = "502";
                break;
            case "GU":
                code = "+1-671";
                break;
            case "GW":
                code = "245";
                break;
            case "GY":
                code = "592";
                break;
            case "HK":
                code = "852";
                break;
            // This entry is a single space, not an empty string, so a caller checking for "" would
            // treat it as a found code.
            case "HM":
                code = " ";
                break;
            case "HN":
                code = "504";
                break;
            case "HR":
                code = "385";
                break;
            case "HT":
                code = "509";
                break;
            case "HU":
                code = "36";
                break;
            case "ID":
                code = "62";
                break;
            case "IE":
                code = "353";
                break;
            case "IL":
                code = "972";
                break;
            case "IM":
                code = "+44-1624";
                break;
            case "IN":
                code = "91";
                break;
            case "IO":
                code = "246";
                break;
            case "IQ":
                code = "964";
                break;
            case "IR":
                code = "98";
                break;
            case "IS":
                code = "354";
                break;
            case "IT":
                code = "39";
                break;
            case "JE":
                code = "+44-1534";
                break;
            case "JM":
                code = "+1-876";
                break;
            case "JO":
                code = "962";
                break;
            case "JP":
                code = "81";
                break;
            case "KE":
                code = "254";
                break;
            case "KG":
                code = "996";
                break;
            case "KH":
                code = "855";
                break;
            case "KI":
                code = "686";
                break;
            case "KM":
                code = "269";
                break;
            case "KN":
                code = "+1-869";
                break;
            case "KP":
                code = "850";
                break;
            case "KR":
                code = "82";
                break;
            case "KW":
                code = "965";
                break;
            case "KY":
                code = "+1-345";
                break;
            // "KZ" and "RU" both give "7".
            case "KZ":
                code = "7";
                break;
            case "LA":
                code = "856";
                break;
            case "LB":
                code = "961";
                break;
            case "LC":
                code = "+1-758";
                break;
            case "LI":
                code = "423";
                break;
            case "LK":
                code = "94";
                break;
            case "LR":
                code = "231";
                break;
            case "LS":
                code = "266";
                break;
            case "LT":
                code = "370";
                break;
            case "LU":
                code = "352";
                break;
            case "LV":
                code = "371";
                break;
            case "LY":
                code = "218";
                break;
            // "MC" sits before "MA" here; switch matching does not depend on case order, so this
            // changes nothing.
            case "MC":
                code = "377";
                break;
            case "MA":
                code = "212";
                break;
            case "MD":
                code = "373";
                break;
            case "ME":
                code = "382";
                break;
            case "MF":
                code = "590";
                break;
            case "MG":
                code = "261";
                break;
            case "MH":
                code = "692";
                break;
            case "MK":
                code = "389";
                break;
            case "ML":
                code = "223";
                break;
            case "MM":
                code = "95";
                break;
            case "MN":
                code = "976";
                break;
            case "MO":
                code = "853";
                break;
            case "MP":
                code = "+1-670";
                break;
            case "MQ":
                code = "596";
                break;
            case "MR":
                code = "222";
                break;
            case "MS":
                code = "+1-664";
                break;
            case "MT":
                code = "356";
                break;
            case "MU":
                code = "230";
                break;
            case "MV":
                code = "960";
                break;
            case "MW":
                code = "265";
                break;
            case "MX":
                code = "52";
                break;
            case "MY":
                code = "60";
                break;
            case "MZ":
                code = "258";
                break;
            case "NA":
                code = "264";
                break;
            case "NC":
                code = "687";
                break;
            case "NE":
                code = "227";
                break;
            case "NF":
                code = "672";
                break;
            case "NG":
                code = "234";
                break;
            case "NI":
                code = "505";
                break;
            case "NL":
                code = "31";
                break;
            case "NO":
                code = "47";
                break;
            case "NP":
                code = "977";
                break;
            case "NR":
                code = "674";
                break;
            case "NU":
                code = "683";
                break;
            case "NZ":
                code = "64";
                break;
            case "OM":
                code = "968";
                break;
            case "PA":
                code = "507";
                break;
            case "PE":
                code = "51";
                break;
            case "PF":
                code = "689";
                break;
            case "PG":
                code = "675";
                break;
            case "PH":
                code = "63";
                break;
            case "PK":
                code = "92";
                break;
            case "PL":
                code = "48";
                break;
            case "PM":
                code = "508";
                break;
            case "PN":
                code = "870";
                break;
            // Like "DO", this holds two prefixes joined by "and".
            case "PR":
                code = "+1-787 and 1-939";
                break;
            case "PS":
                code = "970";
                break;
            case "PT":
                code = "351";
                break;
            case "PW":
                code = "680";
                break;
            case "PY":
                code = "595";
                break;
            case "QA":
                code = "974";
                break;
            // "RE" and "YT" both give "262".
            case "RE":
                code = "262";
                break;
            case "RO":
                code = "40";
                break;
            case "RS":
                code = "381";
                break;
            case "RU":
                code = "7";
                break;
            case "RW":
                code = "250";
                break;
            case "SA":
                code = "966";
                break;
            case "SB":
                code = "677";
                break;
            case "SC":
                code = "248";
                break;
            case "SD":
                code = "249";
                break;
            case "SE":
                code = "46";
                break;
            case "SG":
                code = "65";
                break;
            case "SH":
                code = "290";
                break;
            case "SI":
                code = "386";
                break;
            // "SJ" repeats the "47" given for "NO".
            case "SJ":
                code = "47";
                break;
            case "SK":
                code = "421";
                break;
            case "SL":
                code = "232";
                break;
            case "SM":
                code = "378";
                break;
            case "SN":
                code = "221";
                break;
            case "SO":
                code = "252";
                break;
            case "SR":
                code = "597";
                break;
            case "SS":
                code = "211";
                break;
            case "ST":
                code = "239";
                break;
            case "SV":
                code = "503";
                break;
            case "SX":
                code = "599";
                break;
            case "SY":
                code = "963";
                break;
            case "SZ":
                code = "268";
                break;
            case "TC":
                code = "+1-649";
                break;
            case "TD":
                code = "235";
                break;
            case "TG":
                code = "228";
                break;
            case "TH":
                code = "66";
                break;
            case "TJ":
                code = "992";
                break;
            case "TK":
                code = "690";
                break;
            case "TL":
                code = "670";
                break;
            case "TM":
                code = "993";
                break;
            case "TN":
                code = "216";
                break;
            case "TO":
                code = "676";
                break;
            case "TR":
                code = "90";
                break;
            case "TT":
                code = "+1-868";
                break;
            case "TV":
                code = "688";
                break;
            case "TW":
                code = "886";
                break;
            case "TZ":
                code = "255";
                break;
            case "UA":
                code = "380";
                break;
            case "UG":
                code = "256";
                break;
            // "UM" has no body of its own and falls through to the "US" assignment, so both give
            // "1".
            case "UM":
            case "US":
                code = "1";
                break;
            case "UY":
                code = "598";
                break;
            case "UZ":
                code = "998";
                break;
            case "VA":
                code = "379";
                break;
            case "VC":
                code = "+1-784";
                break;
            case "VE":
                code = "58";
                break;
            case "VG":
                code = "+1-284";
                break;
            case "VI":
                code = "+1-340";
                break;
            case "VN":
                code = "84";
                break;
            case "VU":
                code = "678";
                break;
            case "WF":
                code = "681";
                break;
            case "WS":
                code = "685";
                break;
            case "YE":
                code = "967";
                break;
            case "YT":
                code = "262";
                break;
            case "ZA":
                code = "27";
                break;
            case "ZM":
                code = "260";
                break;
            case "ZW":
                code = "263";
                break;
            // Unlisted codes, including an empty locale country, get "", the same result as a null
            // country.
            default:
                code = "";
        }
        // Reached through a break after every case or through default.
        return code;
    }

    /**
     * Consulted only for PHONE_TYPE_GSM devices; for any other phone type it returns null without
     * reading the network, and getCountry moves on to the SIM.
     */
    protected String getNetworkBasedCountry() {
        String countryCode;
        String country = null;
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            countryCode = telephonyManager.getNetworkCountryIso();
            // A network code that sStrings.isEmpty rejects is treated as no code, so the SIM gets
            // tried.
            if (!sStrings.isEmpty(countryCode)) {
                country = countryCode;
            }
        }
        return country;
    }

    /**
     * Reads the SIM's country whatever the phone type; a value that sStrings.isEmpty rejects
     * becomes null so getCountry falls back to the locale.
     */
    protected String getSimBasedCountry() {
        String countryCode = telephonyManager.getSimCountryIso();
        String country = null;
        if (!sStrings.isEmpty(countryCode)) {
            country = countryCode;
        }
        return country;
    }

    /**
     * Last fallback, asked only when network and SIM gave nothing. Unlike the other helpers it
     * does not turn an empty string into null: a locale with no country part gives "", which
     * getCountry returns as it is.
     */
    protected String getLocaleCountry() {
        Locale locale = Misc.GetLocaleDevice();
        return locale != null ? locale.getCountry() : null;
    }
}
