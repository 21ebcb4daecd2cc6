/*
 * Maps a numeric server result code to a localized message from the app's string resources. Codes
 * fall into groups: 1xx field and token errors, 2xx authentication, 3xx device and pairing errors,
 * and 500. A code of 100 or more that matches no case gets a generic undefined-error string.
 */
package com.quasavo.lib.restapi.result;

import android.content.Context;
import android.content.res.Resources;

import com.quasavo.lib.R;

public class ResultCodeHelper {

    public static String getDisplayString(Context context, int code) {
        Resources r;
        String s = "";

        // The guard runs before getResources(), so a null context is never dereferenced. Codes
        // below 100, such as 0 or 99, return the empty string instead of a message.
        if (context == null || code < 100) {
            return s;
        }

        r = context.getResources();
        // Each case looks up one string resource; for example, 201 yields the invalid-credential
        // text.
        switch (code) {
            /** Server response error codes List */
            /** 1xx field errors */
            case 100:
                s = r.getString(R.string.ERR_100_FORM_FIELD_ERROR);
                break;
            case 101:
                s = r.getString(R.string.ERR_101_NO_USER_ACCESS_TOKEN_PROVIDED);
                break;
            case 102:
                s = r.getString(R.string.ERR_102_INVALID_USER_ACCESS_TOKEN);
                break;
            case 103:
                s = r.getString(R.string.ERR_103_USER_EMAIL_NOT_VERIFIED);
                break;
            case 104:
                s = r.getString(R.string.ERR_104_NO_QUASAVO_ACCESS_TOKEN_PROVIDED);
                break;
            case 105:
                s = r.getString(R.string.ERR_105_INVALID_QUASAVO_ACCESS_TOKEN);
                break;
            case 106:
                s = r.getString(R.string.ERR_106_NO_ACCESS_TOKEN_PROVIDED);
                break;
            case 107:
                s = r.getString(R.string.ERR_107_MORE_THAN_ONE_ACCESS_TOKEN);
                break;

            /** 2xx Authentication failed */
            case 200:
                s = r.getString(R.string.ERR_200_USER_ALREADY_REGISTERED);
                break;
            case 201:
                s = r.getString(R.string.ERR_201_INVALID_CREDENTIAL);
                break;

            /** 3xx QuasaVo errors */
            case 300:
                s = r.getString(R.string.ERR_300_QUASAVO_ID_NOT_IN_INVENTORY);
                break;
            case 301:
                s = r.getString(R.string.ERR_301_MULTIPLE_QUASAVO_ID_IN_INVENTORY);
                break;
            case 302:
                s = r.getString(R.string.ERR_302_QUASAVO_ALREADY_REGISTERED);
                break;
            case 303:
                s = r.getString(R.string.ERR_303_MULTIPLE_QUASAVO_ID_IN_DATABASE);
                break;
            case 304:
                s = r.getString(R.string.ERR_304_PUBLIC_KEY_NOT_PROVIDED);
                break;
            case 305:
                s = r.getString(R.string.ERR_305_QUASAVO_TOKEN_DOES_NOT_MATCH_QUASAVO_ID);
                break;
            case 306:
                s = r.getString(R.string.ERR_306_INVALID_QUASAVO_ID);
                break;
            case 307:
                s = r.getString(R.string.ERR_307_QUASAVO_ALREADY_PAIRED);
                break;
            case 308:
                s = r.getString(R.string.ERR_308_PAIR_SECRET_TIME_OUT);
                break;
            case 309:
                s = r.getString(R.string.ERR_309_INVALID_SECRET);
                break;
            case 310:
                s = r.getString(R.string.ERR_310_PAIR_AUTHORIZE_ALREADY_OPERATED);
                break;
            case 311:
                s = r.getString(R.string.ERR_311_INVALID_PAIRING);
                break;

            // 500 is the only 5xx code with its own message, so 501 falls through to the default.
            case 500:
                s = r.getString(R.string.ERR_500_WRONG_DATA_TYPE);
                break;

            // Any unlisted code of 100 or more, such as 108, 202, 312 or 404, lands here and gets
            // a message rather than an empty string.
            default:
                s = r.getString(R.string.ERR_NO_DEFINED);
                break;
        }
        // Every path after the guard assigns s, so the early return is the only path that leaves s
        // at its initial empty value.
        return s;
    }

}
