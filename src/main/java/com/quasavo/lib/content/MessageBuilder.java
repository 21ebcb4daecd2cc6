/*
 * Turns a message type and its string values into localized title or detail text. build asks
 * MessageEnum for the resource of the type and level and falls back to the undefined-message text
 * plus the type number. Listed special types go to specialMessage. Other types have their numbered
 * placeholders filled: extra values are dropped and missing ones are padded with a marker.
 * buildString does the formatting and returns the raw template if formatting fails.
 */
package com.quasavo.lib.content;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.quasavo.lib.R;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageBuilder {
    private static final String TAG = "MessageBuilder";
    /**
     * build treats a lookup result equal to this id, or any negative id, as a type with no text.
     */
    private static final int NO_DEFINED_ID = R.string.xxxxx_no_defined;
    /**
     * Types whose text needs custom formatting in specialMessage instead of plain placeholder
     * filling; it holds only the spike-temperature type.
     */
    private static List<Integer> sSpecialMessageList = new ArrayList<Integer>();
    static {
        sSpecialMessageList.add(MessageEnum.SENSOR_SPIKE_TEMPERATURE.getType());
    }

    public static String buildTitle(Context context, int type, MessageValues messageValues) {
        return build(ContentLevel.TITLE, context, type, messageValues);
    }

    public static String buildDetail(Context context, int type, MessageValues messageValues) {
        return build(ContentLevel.DETAIL, context, type, messageValues);
    }

    private static int findXliffCount(String msgStr) {
        if (TextUtils.isEmpty(msgStr)) {
            return 0;
        }

        // Counts each %n$ occurrence with n from 1 to 9, not distinct indices. So "%1$s and %1$s"
        // counts 2, and "%10$s" does not match.
        Pattern pattern = Pattern.compile("(\\%)([1-9])(\\$)");
        Matcher matcher = pattern.matcher(msgStr);

        int count = 0;
        if (matcher != null) {
            while(matcher.find()) {
                count += 1;
            }
        }

        return count;
    }

    private static String specialMessage(Context context, int type, int resId, MessageValues messageValues) {
        Resources res = context.getResources();
        String msgStr = res.getString(resId);

        int howManyParams = findXliffCount(msgStr);
        String message = "";
        int msgValueLen = messageValues == null ? 0 : messageValues.size();

        if (type == MessageEnum.SENSOR_SPIKE_TEMPERATURE.getType()) {
            // Needs exactly one placeholder in the template and exactly two values: a numeric
            // reading and a unit string. A reading that does not parse as an integer is treated as
            // 0.
            if (howManyParams == 1 && msgValueLen == 2) {
                // 0 - value
                // 1 - unit
                String tempFStr = messageValues.get(0);
                int tempF = 0;
                try {
                    tempF = Integer.parseInt(tempFStr);
                } catch (NumberFormatException ignore) {
                }
                String strUnit = messageValues.get(1);
                String msgValue = TemperatureUtil.getTemperatureString(tempF, strUnit);

                message = String.format(msgStr, msgValue);
            }
            else {
                // Any other count gives this fixed text. Listed types other than the spike type
                // would get the empty string.
                message = String.format("??? Temp Spike");
            }
        }
        return message;
    }

    private static String buildString(String msgStr, List<String> params) {
        String result = msgStr;
        try {
            // The list becomes the varargs array. On any formatting exception the unformatted
            // template is returned and each value is logged.
            result = String.format(msgStr, (Object[]) params.toArray(new String[1]));
        } catch (Exception e) {
            SLog.w(TAG, "msgStr=" + msgStr + "buildString fail", e);
            SLog.w(TAG, "-- debug message -- >>");
            try {
                for (String s : params) {
                    SLog.w(TAG, " ==>[" + params.indexOf(s) + "] =" + s);
                }
            } catch (Exception ie) {
                SLog.d(TAG, "debug fail", ie);
            }
            SLog.w(TAG, "-- debug message -- >>");
        }

        return result;
    }

    private static String build(ContentLevel level, Context context, int type, MessageValues messageValues) {
        // A null context fails here at once, since every branch reads resources.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        Resources res = context.getResources();
        int resId = 0;
        String msgStr;

        // map content level and type to a string resource
        if (level == ContentLevel.TITLE) {
            resId = MessageEnum.type2TitleResId(type);
        }
        else {
            resId = MessageEnum.type2DetailResId(type);
        }

        // For an unmapped type such as 42, the result is the undefined-message text followed by "
        // (42)".
        if ( (resId == NO_DEFINED_ID) || (resId < 0) ) {
            msgStr = String.format("%s (%d)",
                    res.getString(R.string.xxxxx_no_defined), type);
        }
        else {
            if (sSpecialMessageList.contains(type)) {
                msgStr = specialMessage(context, type, resId, messageValues);
            }
            else {
                msgStr = res.getString(resId);
                int howManyParams = findXliffCount(msgStr);
                int msgValueLen = messageValues == null ? 0 : messageValues.size();
                // A template with no numbered placeholders is returned as it is, and any supplied
                // values are ignored.
                if (howManyParams == 0) {
                    // do nothing
                }
                else {
                    if (howManyParams == msgValueLen) {
                        // replace %1$s with messageValues[0]
                        List<String> params = new ArrayList<String>();
                        for (String msg : messageValues) {
                            params.add(msg);
                        }

                        msgStr = buildString(msgStr, params);
                    }
                    else if (howManyParams < msgValueLen) {
                        // For example, a template with %1$s and %2$s given three values uses the
                        // first two and logs one extra.
                        int howManyParamsExtra = msgValueLen - howManyParams;
                        SLog.w(TAG, String.format("type=%d extra #%d values pass-in", type, howManyParamsExtra));
                        List<String> params = new ArrayList<String>();
                        for (String msg : messageValues) {
                            params.add(msg);

                            if (params.size() == howManyParams) {
                                break;
                            }
                        }

                        msgStr = buildString(msgStr, params);
                    }
                    else {
                        // not enough missing msgValues
                        int howManyParamsMissing = howManyParams - msgValueLen;
                        // For example, three placeholders and one value format with that value
                        // followed by two "#missing#" markers, so the gap shows in the text
                        // instead of causing a format error.
                        SLog.w(TAG, String.format("type=%d missing #%d values pass-in", type, howManyParamsMissing));
                        List<String> params = new ArrayList<String>();
                        // messageValues can be null here when the template has placeholders but no
                        // values were passed.
                        if (messageValues != null) {
                            for (String msg : messageValues) {
                                params.add(msg);
                            }
                        }

                        // fill missing token "#missing#"
                        for (int count = 0; count < howManyParamsMissing; count ++) {
                            params.add("#missing#");
                        }

                        msgStr = buildString(msgStr, params);
                    }
                }
            }
        }

        return msgStr;
    }

    /**
     * Selects whether build looks up the title resource or the detail resource for a type.
     */
    protected enum ContentLevel {
        TITLE,
        DETAIL,
    }
}
