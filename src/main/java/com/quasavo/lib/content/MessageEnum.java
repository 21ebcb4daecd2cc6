/*
 * Maps numeric message type codes to fixed display data: whether the message carries a snapshot,
 * whether it carries a video, and Android string and drawable resource IDs for its title, detail
 * and icon. Each constant passes these six values to the single constructor, and plain getters
 * read them back. The static lookups take a raw code, walk the constants in declaration order and
 * return the first match's value. When no code matches, they fall back to UNKNOWN's resources, to
 * false for the flags, or to UNKNOWN itself.
 */
package com.quasavo.lib.content;

import com.quasavo.lib.R;

/**
 * message type enum class
 */
public enum MessageEnum {

    // UNKNOWN
    UNKNOWN(0,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),

    // SENSOR_FORMULA
    // 200 ~ 230
    // Quasavo -> App
    SENSOR_FORMULA_ACCELEROMETER(201,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Every SENSOR_FORMULA constant, 201 through 206, has both flags false and the same
     * placeholder title, detail and icon as UNKNOWN. Resource and flag lookups by these codes
     * therefore give the same results as an unmatched code; only getByType tells them apart by
     * returning the named constant instead of UNKNOWN.
     */
    SENSOR_FORMULA_TEMPERATURE(202,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    SENSOR_FORMULA_HUMIDITY(203,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    SENSOR_FORMULA_VOC(204,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    SENSOR_FORMULA_CO2(205,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    SENSOR_FORMULA_MOTION(206,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),

    // SENSOR_SPIKE
    // 230 ~ 260
    // Quasavo -> App
    SENSOR_SPIKE_ACCELEROMETER(231,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * This is the only SENSOR_SPIKE entry with both flags set, so haveSnapshotByType(232) and
     * haveVideoByType(232) return true, while every other code from 231 to 236 returns false for
     * both.
     */
    SENSOR_SPIKE_TEMPERATURE(232,
            true,
            true,
            R.string.event_title_temp_spike,
            R.string.event_detail_temp_spike,
            R.drawable.ic_alert_temprature),
    SENSOR_SPIKE_HUMIDITY(233,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.event_detail_humidity_spike,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * VOC and CO2 spikes (234 and 235) share ic_alert_air with the SENSOR_LEVEL and INTERNAL_LEVEL
     * air entries, so the icon alone does not identify which reading raised the message; the
     * detail resource or the type does.
     */
    SENSOR_SPIKE_VOC(234,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.event_detail_voc_spike,
            R.drawable.ic_alert_air),
    SENSOR_SPIKE_CO2(235,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.event_detail_co2_spike,
            R.drawable.ic_alert_air),
    SENSOR_SPIKE_MOTION(236,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_motion),


    // SENSOR_LEVEL
    // 260 ~ 290
    // Quasavo -> App
    SENSOR_LEVEL_ACCELEROMETER(261,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Shares ic_alert_pmv with the INTERNAL_PMV entries (321 to 323), so these codes render with
     * one icon and differ only by title.
     */
    SENSOR_LEVEL_TEMPERATURE(262,
            false,
            false,
            R.string.event_title_thermo_comfort,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_pmv),
    SENSOR_LEVEL_HUMIDITY(263,
            false,
            false,
            R.string.event_title_humidity_abnormal,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_humidity),
    SENSOR_LEVEL_VOC(264,
            false,
            false,
            R.string.event_title_voc_value,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_air),
    SENSOR_LEVEL_CO2(265,
            false,
            false,
            R.string.event_title_co2_value,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_air),
    SENSOR_LEVEL_MOTION(266,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Codes 268 and 269 carry SENSOR_STATE names but sit in the 260 block; 267 has no constant, so
     * getByType(267) returns UNKNOWN and type2IconResId(267) returns the placeholder icon.
     */
    SENSOR_STATE_BATTERY(268,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_ac),
    SENSOR_STATE_CONNECT(269,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_ac),

    // INTERNAL_PMV
    //320 ~ 330
    // Quasavo -> App
    INTERNAL_PMV_ABOVE_085(321,
            false,
            false,
            R.string.event_title_pmv_level_above_085,
            R.string.event_detail_pmv_level_above_085,
            R.drawable.ic_alert_pmv),
    /**
     * The three PMV codes 321 to 323 select separate title and detail resources but one icon, so a
     * caller that wants to show which band was crossed must use the title or detail lookup, not
     * the icon.
     */
    INTERNAL_PMV_MINUS085_085(322,
            false,
            false,
            R.string.event_title_pmv_level_minus085_085,
            R.string.event_detail_pmv_level_minus085_085,
            R.drawable.ic_alert_pmv),
    INTERNAL_PMV_BELOW_MINUS085(323,
            false,
            false,
            R.string.event_title_pmv_level_below_minus085,
            R.string.event_detail_pmv_level_below_minus085,
            R.drawable.ic_alert_pmv),


    // INTERNAL_LEVEL
    // 330 ~ 360
    // Quasavo -> App
    INTERNAL_LEVEL_HUMIDITY_60_100(331,
            false,
            false,
            R.string.event_title_humidity_level_60_100,
            R.string.event_detail_humidity_level_60_100,
            R.drawable.ic_alert_humidity),
    /**
     * The humidity bands run 331 to 333, and codes 334 to 340 have no constant. Each
     * INTERNAL_LEVEL group starts at a code ending in 1: humidity at 331, VOC at 341, CO2 at 351.
     */
    INTERNAL_LEVEL_HUMIDITY_40_60(332,
            false,
            false,
            R.string.event_title_humidity_level_40_60,
            R.string.event_detail_humidity_level_40_60,
            R.drawable.ic_alert_humidity),
    INTERNAL_LEVEL_HUMIDITY_0_40(333,
            false,
            false,
            R.string.event_title_humidity_level_0_40,
            R.string.event_detail_humidity_level_0_40,
            R.drawable.ic_alert_humidity),

    /**
     * VOC bands 341 to 345 go from the highest band to the lowest as the code rises, so 341 is
     * above 500 and 345 is below 200, as the resource names state.
     */
    INTERNAL_LEVEL_VOC_ABOVE_500(341,
            false,
            false,
            R.string.event_title_voc_level_above_500,
            R.string.event_detail_voc_level_above_500,
            R.drawable.ic_alert_air),
    INTERNAL_LEVEL_VOC_400_500(342,
            false,
            false,
            R.string.event_title_voc_level_400_500,
            R.string.event_detail_voc_level_400_500,
            R.drawable.ic_alert_air),
    INTERNAL_LEVEL_VOC_300_400(343,
            false,
            false,
            R.string.event_title_voc_level_300_400,
            R.string.event_detail_voc_level_300_400,
            R.drawable.ic_alert_air),
    INTERNAL_LEVEL_VOC_200_300(344,
            false,
            false,
            R.string.event_title_voc_level_200_300,
            R.string.event_detail_voc_level_200_300,
            R.drawable.ic_alert_air),
    INTERNAL_LEVEL_VOC_BELOW_200(345,
            false,
            false,
            R.string.event_title_voc_level_below_200,
            R.string.event_detail_voc_level_below_200,
            R.drawable.ic_alert_air),

    /**
     * The constant names here describe quality while the resources they point at are named by CO2
     * thresholds; lookups use only the numeric type, so renaming either side leaves the mapping
     * for 351 to 353 unchanged.
     */
    INTERNAL_LEVEL_CO2_VERY_POOR(351,
            false,
            false,
            R.string.event_title_co2_level_above_1000,
            R.string.event_detail_co2_level_above_1000,
            R.drawable.ic_alert_air),
    INTERNAL_LEVEL_CO2_POOR(352,
            false,
            false,
            R.string.event_title_co2_level_600_1000,
            R.string.event_detail_co2_level_600_1000,
            R.drawable.ic_alert_air),
    INTERNAL_LEVEL_CO2_NORMAL(353,
            false,
            false,
            R.string.event_title_co2_level_below_600,
            R.string.event_detail_co2_level_below_600,
            R.drawable.ic_alert_air),

    // STATE_BATTERY
    // Quasavo -> App
    STATE_BATTERY_CHARGING(382,
            false,
            false,
            R.string.event_title_quasavo_ac_on,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_ac),
    /**
     * DISCHARGING (383) and NOT_CHARGING (384) both use event_title_quasavo_ac_off, so
     * type2TitleResId gives the same string for both; only the type or getByType distinguishes
     * them. Code 385 has no constant and resolves to UNKNOWN.
     */
    STATE_BATTERY_DISCHARGING(383,
            false,
            false,
            R.string.event_title_quasavo_ac_off,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_ac),
    STATE_BATTERY_NOT_CHARGING(384,
            false,
            false,
            R.string.event_title_quasavo_ac_off,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_ac),
    STATE_BATTERY_LOW(386,
            false,
            false,
            R.string.event_title_quasavo_battery_low,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_battery),
    /**
     * STATE_BATTERY_OKAY has a real icon but placeholder title and detail, so type2IconResId(387)
     * returns ic_alert_battery while type2TitleResId(387) returns the same placeholder as an
     * unmatched code.
     */
    STATE_BATTERY_OKAY(387,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_battery),

    // INTERNAL_QUASAVO
    // 500 ~ 530
    // Quasavo -> App
    INTERNAL_QUASAVO_ONLINE(501,
            false,
            false,
            R.string.event_title_quasavo_online,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_power),
    /**
     * ONLINE and OFFLINE (501 and 502) share ic_alert_power and differ only in their title
     * resource.
     */
    INTERNAL_QUASAVO_OFFLINE(502,
            false,
            false,
            R.string.event_title_quasavo_offline,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_power),
    /**
     * Declared before INTERNAL_MOTION_DETECTION (503), so ordinal() and values() order put 504
     * ahead of 503. Type lookups still find each code, because codes are distinct and the search
     * compares type values, not positions.
     */
    INTERNAL_SHAKE_DETECTION(504,
            true,
            true,
            R.string.event_title_shake_detection,
            R.string.event_detail_shake_detection,
            R.drawable.ic_alert_accelero),
    /**
     * This constant and INTERNAL_SHAKE_DETECTION are the only INTERNAL_QUASAVO entries that report
     * both a snapshot and a video.
     */
    INTERNAL_MOTION_DETECTION(503,
            true,
            true,
            R.string.event_title_motion_detection,
            R.string.event_detail_motion_detection,
            R.drawable.ic_alert_motion),
    /**
     * Codes 505 to 552 have no constant, and any of them resolves to UNKNOWN. The ARM and DISARM
     * entries use different icons, ic_alert_arm and ic_alert_disarm, unlike the battery and power
     * pairs above.
     */
    INTERNAL_QUASAVO_ARM_NOW(553,
            false,
            false,
            R.string.event_title_quasavo_arm_now,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_arm),
    INTERNAL_QUASAVO_DISARM_NOW(554,
            false,
            false,
            R.string.event_title_quasavo_disarm_now,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_disarm),
    /**
     * INTERNAL_APP_UPDATE (555) is the last entry below the 600 request block and the only one
     * using ic_alert_update.
     */
    INTERNAL_APP_UPDATE(555,
            false,
            false,
            R.string.event_title_quasavo_app_update,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_update),

    // MOBILE_REQUEST
    // Request
    // App(Mobile set) -> Quasavo / App(Other party) / Backend
    MOBILE_REQUEST_SENSOR_STATUS(601,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_SMART_DEVICE_CONSERVE(602,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_SMART_DEVICE_NEW(603,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_LIVE_STREAMING(604,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Code 607 is declared ahead of 605 and 606. Anything that relies on declaration order, such
     * as ordinal() or iterating values(), sees 607 first; the type lookups are unaffected.
     */
    MOBILE_REQUEST_ARM_MODE(607,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_STOP_LIVE_STREAMING(605,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_AUTH_SMART_DEVICE(606,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Code 608 has no request constant, so getByType(608) returns UNKNOWN even though a response
     * exists at 658.
     */
    MOBILE_REQUEST_NIGHT_VISION(609,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_QUASAVO_NAME(610,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_START_LIVE_RECORDING(611,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_STOP_LIVE_RECORDING(612,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_START_SIREN(613,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_STOP_SIREN(614,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_NEST_TOKEN(615,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_ENABLE_QUASAVO_LOG(616,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_QUASAVO_LOG_STATUS(617,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_QUASAVO_REBOOT(618,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Snapshot true and video false, so haveSnapshotByType(619) returns true and
     * haveVideoByType(619) returns false. USER_ACTION_USER_DROP_AUDIO (713) has the same flags,
     * title and icon, so only the type separates the two.
     */
    MOBILE_REQUEST_USER_EVENT(619,
            true,
            false,
            R.string.event_title_user_drop_audio,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_motion),
    /**
     * START_LIVE_AUDIO (620) and STOP_LIVE_AUDIO (621) share one title resource, and their icon is
     * the motion icon, so callers that show start versus stop must branch on the type.
     */
    MOBILE_REQUEST_START_LIVE_AUDIO(620,
            false,
            false,
            R.string.event_title_user_enable_audio_talk,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_motion),
    MOBILE_REQUEST_STOP_LIVE_AUDIO(621,
            false,
            false,
            R.string.event_title_user_enable_audio_talk,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_motion),

    // Response
    // App(Other party) -> App(Mobile set) / App layer code
    QUASAVO_RESPONSE_SENSOR_STATUS(651,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_SMART_DEVICE_CONSERVE(652,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_SMART_DEVICE_NEW(653,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Named without the RESPONSE prefix, this is the 654 partner of MOBILE_REQUEST_LIVE_STREAMING
     * (604), and 655 likewise pairs with 605.
     */
    QUASAVO_START_LIVE_STREAMING(654,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_STOP_LIVE_STREAMING(655,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Declared before QUASAVO_RESPONSE_AUTH_SMART_DEVICE (656), which keeps the same pairing as the
     * request side: 607/657 and 606/656. Each response here is the request code plus 50 (for
     * example 601 → 651) through 667. QUASAVO_RESPONSE_TEMP_UNIT (658) has no request constant at
     * 608.
     */
    QUASAVO_RESPONSE_ARM_MODE(657,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_AUTH_SMART_DEVICE(656,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_TEMP_UNIT(658,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_NIGHT_VISION(659,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_QUASAVO_NAME(660,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_START_LIVE_RECORDING(661,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_STOP_LIVE_RECORDING(662,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_START_SIREN(663,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_STOP_SIREN(664,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_NEST_TOKEN(665,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_RESPONSE_ENABLE_QUASAVO_LOG(666,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Request codes 618 to 621 have no counterpart at their code plus 50, and codes 668 through
     * 700 have no constant, so getByType on any of them returns UNKNOWN.
     */
    QUASAVO_RESPONSE_QUASAVO_LOG_STATUS(667,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),

    // MOBILE Update
    // App(Mobile) -> Quasavo
    MOBILE_UPDATE_SMART_DEVICE(701,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_UPDATE_SETTINGS(702,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_QUASAVO_LOCATION_UPDATE(703,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Codes 704 and 705 have no constant. Arrival and leave are the only MOBILE update entries
     * with dedicated icons, ic_alert_homearrive and ic_alert_homeleave.
     */
    MOBILE_USER_ARRIVAL(706,
            false,
            false,
            R.string.event_title_arrival_home,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_homearrive),
    MOBILE_USER_LEAVE(707,
            false,
            false,
            R.string.event_title_level_home,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_homeleave),
    MOBILE_ADD_SMART_DEVICE(708,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REFRESH_SMART_DEVICE(709,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_UPDATE_NEST_TOKEN(710,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_CLEAN_SMART_DEVICE(711,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    MOBILE_REQUEST_QUASAVO_UPDATE(712,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Code 751 is declared inside the 700 block, and 713 follows it further down; the declaration
     * position has no effect on lookups.
     */
    MOBILE_REQUEST_PERMISSION(751,
            false,
            false,
            R.string.event_title_user_request_permission,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),

    // User Action
    // App(Mobile) -> App layer code
    USER_ACTION_USER_DROP_AUDIO(713,
            true,
            false,
            R.string.event_title_user_drop_audio,
            R.string.xxxxx_no_defined,
            R.drawable.ic_alert_motion),

    // Quasavo Update
    // App layer code -> App(Mobile)
    QUASAVO_UPDATE_SMART_DEVICE(801,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * All three QUASAVO update entries (801 to 803) use placeholder resources and false flags, so
     * only getByType returns anything other than the UNKNOWN values for them.
     */
    QUASAVO_ASK_SET_ARM_MODE_NOW(802,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    QUASAVO_UPDATE_SETTINGS(803,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),

    // QUASAVO Action
    // App layer code -> App(Mobile) Admin
    QUASAVO_KICK_USER_OUT(853,
            false,
            false,
            R.string.event_title_kick_user_out,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * QUASAVO_KICK_USER_OUT (853) is declared above codes 851 and 852. Lookups are unaffected by
     * that order.
     */
    QUASAVO_JOIN_QUASAVO(851,
            false,
            false,
            R.string.event_title_user_join_quasavo,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),
    /**
     * Codes 851 to 853 all use the placeholder icon but each has its own title, so type2IconResId
     * cannot tell them apart while type2TitleResId can.
     */
    QUASAVO_WELCOME_NEW_USER(852,
            false,
            false,
            R.string.event_title_applicant_join_quasavo,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined),

    /**
     * A real constant with code 1000, so getByType(1000) returns it rather than UNKNOWN, and it is
     * the last element of values(). That makes 1000 the longest scan among matching codes. Its
     * flags and resources equal UNKNOWN's, so every other lookup gives the same result for 1000 as
     * for an unmatched code.
     */
    MESSAGE_ENUM_END(1000,
            false,
            false,
            R.string.xxxxx_no_defined,
            R.string.xxxxx_no_defined,
            R.drawable.ic_xxxxx_no_defined);

    /**
     * The code every static lookup compares against. All constants currently carry distinct codes;
     * a duplicate would make every lookup return the one declared first and hide the later one.
     */
    private int mType;
    /**
     * Read by haveSnapshot and haveSnapshotByType; set only by the constructor, so it never
     * changes after class initialisation.
     */
    private boolean mHaveSnapshot;
    /**
     * Set only by the constructor. Where set, it is set together with mHaveSnapshot in the shown
     * entries (232, 503, 504); 619 and 713 set the snapshot flag alone.
     */
    private boolean mHaveVideo;
    /**
     * Android string resource ID. Many entries share the same placeholder ID, so equal title IDs
     * do not imply equal types.
     */
    private int mTitleResId;
    private int mDetailResId;
    /**
     * Android drawable resource ID. It is independent of the title and detail, so an entry can
     * have a real icon with placeholder text, as 236 and 387 do.
     */
    private int mIconResId;

    /**
     * Arguments must come in the order code, snapshot, video, title, detail, icon. The three
     * resource IDs are all int, so swapping title, detail and icon in a new constant still
     * compiles and shows the wrong resource.
     */
    MessageEnum(final int type,
                final boolean haveSnapshot,
                final boolean haveVideo,
                final int titleResId,
                final int detailResId,
                final int iconResId) {
        this.mType = type;
        this.mHaveSnapshot = haveSnapshot;
        this.mHaveVideo = haveVideo;
        this.mTitleResId = titleResId;
        this.mDetailResId = detailResId;
        this.mIconResId = iconResId;
    }

    /**
     * Returns the stored title resource ID as given, which for many constants is the shared
     * placeholder; callers that need to know whether a real title exists must compare against that
     * ID themselves.
     */
    public int getTitleResId() {
        return mTitleResId;
    }

    public int getDetailResId() {
        return mDetailResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getType() {
        return mType;
    }

    public boolean haveSnapshot() {
        return mHaveSnapshot;
    }

    public boolean haveVideo() {
        return mHaveVideo;
    }

    /**
     * Seeds the result with UNKNOWN's title, then scans in declaration order and stops at the
     * first constant whose code equals type. For example, 232 stops at SENSOR_SPIKE_TEMPERATURE
     * and returns event_title_temp_spike, while 999 matches nothing and returns the placeholder
     * title.
     */
    public static int type2TitleResId(final int type) {
        int retVal = UNKNOWN.getTitleResId();
        // values() builds a fresh array on every call, and the scan is linear, so each lookup
        // costs up to one pass over all constants.
        for (MessageEnum me : MessageEnum.values()) {
            if (me.getType() == type) {
                retVal = me.getTitleResId();
                break;
            }
        }
        return retVal;
    }

    /**
     * Same scan as type2TitleResId but returns the detail resource. For example, 233 returns
     * event_detail_humidity_spike even though its title lookup gives the placeholder, because
     * title and detail are stored separately.
     */
    public static int type2DetailResId(final int type) {
        int retVal = UNKNOWN.getDetailResId();
        for (MessageEnum me : MessageEnum.values()) {
            if (me.getType() == type) {
                retVal = me.getDetailResId();
                break;
            }
        }
        return retVal;
    }

    /**
     * Same first-match scan, defaulting to UNKNOWN's icon. For example, 236 returns
     * ic_alert_motion, while 201 returns the placeholder icon, indistinguishable from an unmatched
     * code.
     */
    public static int type2IconResId(final int type) {
        int retVal = UNKNOWN.getIconResId();
        for (MessageEnum me : MessageEnum.values()) {
            if (me.getType() == type) {
                retVal = me.getIconResId();
                break;
            }
        }
        return retVal;
    }

    /**
     * The default is the literal false rather than UNKNOWN's flag; the two agree today, but
     * changing UNKNOWN's flag would not change what unmatched codes return here. For example, 504
     * returns true and 651 returns false.
     */
    public static boolean haveSnapshotByType(final int type) {
        boolean retVal = false;
        for (MessageEnum me : MessageEnum.values()) {
            if (me.getType() == type) {
                retVal = me.haveSnapshot();
                break;
            }
        }
        return retVal;
    }

    /**
     * Mirrors haveSnapshotByType for the video flag with the same literal false default. For
     * example, 619 returns false here although its snapshot lookup returns true.
     */
    public static boolean haveVideoByType(final int type) {
        boolean retVal = false;
        for (MessageEnum me : MessageEnum.values()) {
            if (me.getType() == type) {
                retVal = me.haveVideo();
                break;
            }
        }
        return retVal;
    }

    /**
     * Returns the constant itself, falling back to UNKNOWN when no code matches. For example, 0
     * matches UNKNOWN on the first step, 1000 returns MESSAGE_ENUM_END, and 999 returns UNKNOWN
     * after a full scan, so UNKNOWN is returned both for code 0 and for any unknown code.
     */
    public static MessageEnum getByType(final int type) {
        MessageEnum retMe = UNKNOWN;
        for (MessageEnum me : MessageEnum.values()) {
            if (me.getType() == type) {
                retMe = me;
                break;
            }
        }
        return retMe;
    }
}
