/*
 * Keeps the Nest access token in app preferences, asks the server to revoke a token, and compares
 * old and new Nest structure and thermostat snapshots field by field to tell whether a tracked
 * field changed. saveAuthToken, cleanAuthToken and loadAuthToken share the token and expiration
 * preference keys: save writes both, clean overwrites them with null and -1, and load rebuilds a
 * token only when both look set. The comparison helpers return one flag and do not report which
 * field changed.
 */
package com.quasavo.lib.smartdevices.third_party;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nestapi.lib.API.AccessToken;
import com.nestapi.lib.API.Structure;
import com.nestapi.lib.API.Thermostat;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.util.PrefsHelper;
import com.quasavo.lib.util.SLog;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/* 处理Nest设备属性相关的帮助类 */
public class NestHelper {
	private static final String TAG = "NestHelper";
	private static final String TOKEN_KEY = "token";
	private static final String EXPIRATION_KEY = "expiration";

	public static final String REDIRECT_URL = "https://localhost/";
	/**
	 * Read once from Houdini when this class is first initialized; later changes there are not
	 * picked up.
	 */
	public static final String CLIENT_ID = Houdini.get().getNestClientId();
	public static final String CLIENT_SECRET = Houdini.get().getNestClientSecret();

	public static final String KEY_STRUCTURE_JSON_STRING = "structure_json";
	public static final String KEY_THERMO_JSON_STRING = "thermo_json";

	public static void saveAuthToken(Context context, AccessToken token) {
		SharedPreferences preferences = PrefsHelper.getPrefs(context);
		if (preferences == null) {
			SLog.w(TAG, "prefs is null, save Nest Auth token fail");
			return;
		}

		if (token == null) {
			SLog.w(TAG, "token is null, save Nest Auth token fail");
			return;
		}

		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a loadAuthToken right after sees the new token; an expiry of 0 stored here is later
		// read as no token.
		preferences.edit().putString(TOKEN_KEY, token.getToken())
		           .putLong(EXPIRATION_KEY, token.getExpiresIn()).apply();
	}

	public static void cleanAuthToken(Context context) {
		SLog.d(TAG, "cleanAuthToken");

		SharedPreferences preferences = PrefsHelper.getPrefs(context);
		if (preferences == null) {
			SLog.w(TAG, "prefs is null, save Nest Auth token fail");
			return;
		}

		// putString with null removes the token key, and -1 is the same sentinel loadAuthToken
		// treats as unset.
		preferences.edit().putString(TOKEN_KEY, null)
		           .putLong(EXPIRATION_KEY, -1).apply();
	}

	public static AccessToken loadAuthToken(Context context) {
		AccessToken result = null;
		SLog.d(TAG, "loadAuthToken");

		SharedPreferences preferences = PrefsHelper.getPrefs(context);
		if (preferences == null) {
			SLog.w(TAG, "prefs is null, load Nest Auth token fail");
			return null;
		}

		String tokenString = preferences.getString(TOKEN_KEY, null);
		long expirationDate = preferences.getLong(EXPIRATION_KEY, -1);

		// An empty or missing token string, or an expiration of -1 (missing or cleared) or 0,
		// counts as no token and null is returned.
		if (TextUtils.isEmpty(tokenString) || (expirationDate == -1) || (expirationDate == 0)) {
			SLog.d(TAG, "token is null");
		} else {
			result = new AccessToken.Builder().setToken(tokenString)
			                                  .setExpiresIn(expirationDate).build();
		}
		return result;
	}


	/**
	 * 判断list1和list2中所有元素是否相同
	 *
	 * @param list1
	 * @param list2
	 * @return 如果两个list中元素相同则返回true, 否则返回false
	 */
	public static boolean compareLists(List<String> list1, List<String> list2) {
		// Equal sizes plus every element of list1 found somewhere in list2 counts as equal, so
		// order is ignored: [a, b] matches [b, a]. Duplicates are not counted, so [a, a] also
		// matches [a, b]. TextUtils.equals makes two null elements equal; both lists null gives
		// true, one null gives false.
		boolean result = true;
		if (list1 == null && list2 == null) {
			return true;
		} else if (list1 == null || list2 == null) {
			return false;
		} else {
			if (list1.size() != list2.size()) {
				result = false;
			} else {
				// 判断list1中所有元素是否都在list2中
				for (String str1 : list1) {
					boolean find = false;
					for (String str2 : list2) {
						if (TextUtils.equals(str1, str2)) {
							find = true;
							break;
						}
					}

					if (! find) {
						result = false;
						break;
					}
				}

				return result;
			}
		}

		return result;
	}

	/**
	 * [此函数依赖于具体的Structure类的成员定义]
	 * 判断OLD和NEW两个Structure对象中是否有重要成员变量发生了变化
	 *
	 * @param OLD
	 * @param NEW
	 * @return 有变化返回true, 否则返回false
	 */
	public static boolean isStructureChanged(Structure OLD, Structure NEW) {
		boolean changed = false;

		// A null on either side counts as unchanged rather than changed.
		if ((OLD == null) || (NEW == null)) {
			changed = false;
		} else {
			// 判断OLD和NEW中关心的成员变量是否发生变化
			if (! TextUtils.equals(OLD.getStructureID(), NEW.getStructureID())) {
				changed = true;
			}

			if (! TextUtils.equals(OLD.getName(), NEW.getName())) {
				changed = true;
			}

			if (! TextUtils.equals(OLD.getCountryCode(), NEW.getCountryCode())) {
				changed = true;
			}

			if (! TextUtils.equals(OLD.getPeakPeriodStartTime(),
			                       NEW.getPeakPeriodStartTime())) {
				changed = true;
			}

			if (! TextUtils.equals(OLD.getPeakPeriodEndTime(),
			                       NEW.getPeakPeriodEndTime())) {
				changed = true;
			}

			if (! TextUtils.equals(OLD.getTimeZone(), NEW.getTimeZone())) {
				changed = true;
			}

			if (! compareLists(OLD.getThermostatIDs(), NEW.getThermostatIDs())) {
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * [此函数依赖于具体的Thermostat类的成员定义]
	 * 判断OLD和NEW两个thermostat对象中是否有重要成员变量发生了变化
	 *
	 * @param OLD
	 * @param NEW
	 * @return 有变化返回true, 否则返回false
	 */
	public static boolean isThermoStateChanged(Thermostat OLD, Thermostat NEW) {
		// Neither argument is checked, so both must be non-null or the first call throws a
		// NullPointerException.
		boolean changed = false;

		// Only the fields checked below count; any other Thermostat field can differ and the
		// result stays false.
		if (OLD.canCool() != NEW.canCool()) {
			changed = true;
		}

		if (OLD.canHeat() != NEW.canHeat()) {
			changed = true;
		}

		if (OLD.isUsingEmergencyHeat() != NEW.isUsingEmergencyHeat()) {
			changed = true;
		}

		if (OLD.hasFan() != NEW.hasFan()) {
			changed = true;
		}

		if (OLD.hasLeaf() != NEW.hasLeaf()) {
			changed = true;
		}

		if (OLD.isFanTimerActive() != NEW.isFanTimerActive()) {
			changed = true;
		}

		if (! TextUtils.equals(OLD.getFanTimerTimeout(), NEW.getFanTimerTimeout())) {
			changed = true;
		}

		if (! TextUtils.equals(OLD.getTemperatureScale(),
		                       NEW.getTemperatureScale())) {
			changed = true;
		}

		if (OLD.getAwayTemperatureHighF() != NEW.getAwayTemperatureHighF()) {
			changed = true;
		}

		if (OLD.getAwayTemperatureHighC() != NEW.getAwayTemperatureHighC()) {
			changed = true;
		}

		if (OLD.getAwayTemperatureLowF() != NEW.getAwayTemperatureLowF()) {
			changed = true;
		}

		if (OLD.getAwayTemperatureLowC() != NEW.getAwayTemperatureLowC()) {
			changed = true;
		}

		if (OLD.getAmbientTemperatureF() != NEW.getAmbientTemperatureF()) {
			changed = true;
		}

		if (OLD.getAmbientTemperatureC() != NEW.getAmbientTemperatureC()) {
			changed = true;
		}

		if (OLD.getTargetTemperatureF() != NEW.getTargetTemperatureF()) {
			changed = true;
		}

		if (OLD.getTargetTemperatureC() != NEW.getTargetTemperatureC()) {
			changed = true;
		}

		if (OLD.getTargetTemperatureHighF() != NEW.getTargetTemperatureHighF()) {
			changed = true;
		}

		if (OLD.getTargetTemperatureHighC() != NEW.getTargetTemperatureHighC()) {
			changed = true;
		}

		if (OLD.getTargetTemperatureLowF() != NEW.getTargetTemperatureLowF()) {
			changed = true;
		}

		if (OLD.getTargetTemperatureLowC() != NEW.getTargetTemperatureLowC()) {
			changed = true;
		}

		if (OLD.getHVACmode() != NEW.getHVACmode()) {
			changed = true;
		}

		return changed;
	}

	/**
	 * The Retrofit call returns before the server answers and both callbacks only log, so the
	 * caller learns nothing of the outcome and the stored token is untouched; cleanAuthToken
	 * clears that separately.
	 */
	public static void revokeRemoteToken(AccessToken token) {
		if (token == null) {
			SLog.w(TAG, "revokeRemoteToken fail, token is null");
			return;
		}

		RestApi.nestApi().removeNestToken(
				token.getToken(),
				new Callback<ResponseObject>() {
					@Override
					public void success(ResponseObject responseObject, Response response) {
						SLog.d(TAG, "revoke remote nest token success");
					}

					@Override
					public void failure(RetrofitError error) {
						SLog.d(TAG, "revoke remote nest token fail");
					}
				}
		);
	}
}
