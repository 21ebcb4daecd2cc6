/*
 * Routes every command creation through newBuilder, one switch from MessageEnum to a fresh
 * builder. generateCmd sets only the quasavo id on that builder and builds. parseCmd reads the
 * numeric data_type, turns it into a MessageEnum and lets the chosen builder's fromJSON read its
 * keys from the same object. A command class is reached only once its case is in the switch; until
 * then its type falls to the default branch. Nothing is kept between calls, since each call makes
 * its own builder.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.Keys;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.utils.JsonHelper;

import org.json.JSONObject;

/**
 * Makes remote commands: a new one for a message type (generateCmd), or the one a received
 * message holds (parseCmd). A type with its own class gets that class. A known type without one
 * (such as MOBILE_REQUEST_LIVE_STREAMING, 604) carries only the base fields, and a code that
 * MessageEnum does not know becomes an UnknownCmd.
 */
public class CmdCreator {

    /**
     * Payload fields stay unset; use the type's Builder directly to fill them.
     */
    public static IRemoteCmd generateCmd(MessageEnum type, String quasavoId) {
        // A fresh builder per call means no payload value from an earlier command can carry into
        // this one; build() then runs with only the quasavo id set.
        BaseCommand.BaseCommandBuilder<? extends BaseCommand> builder = newBuilder(type);
        builder.setQuasavoId(quasavoId);
        return builder.build();
    }

    /**
     * Text that is not a JSON object reads as an empty one, so it becomes an UnknownCmd.
     */
    public static IRemoteCmd parseCmd(String message) {
        return parseCmd(JsonHelper.createJSON(message));
    }

    public static IRemoteCmd parseCmd(JSONObject jsonObject) {
        // jsonObject must not be null. A missing data_type, or one optInt cannot read as a number,
        // takes UNKNOWN's code. For example, {"data_type":604} gives 604, while {} gives UNKNOWN's
        // code and so an UnknownCmd.
        int code = jsonObject.optInt(Keys.EventKey.KEY_DATA_TYPE, MessageEnum.UNKNOWN.getType());
        // The chosen builder's fromJSON reads the quasavo id and any keys of its own, then builds;
        // data_type is not kept, as each class reports its own type.
        return newBuilder(MessageEnum.getByType(code)).fromJSON(jsonObject);
    }

    /**
     * type must not be null: a switch on a null enum throws NullPointerException before any case
     * is tried.
     */
    private static BaseCommand.BaseCommandBuilder<? extends BaseCommand> newBuilder(MessageEnum type) {
        switch (type) {
            case UNKNOWN:
                return new UnknownCmd.Builder();
            case MOBILE_REQUEST_SMART_DEVICE_NEW:
                return new MobileRequestSmartDeviceNewCmd.Builder();
            case MOBILE_REQUEST_STOP_LIVE_STREAMING:
                return new MobileStopLiveStreamingCmd.Builder();
            case MOBILE_REQUEST_START_LIVE_RECORDING:
                return new MobileRequestStartLiveRecordingCmd.Builder();
            case MOBILE_REQUEST_STOP_LIVE_RECORDING:
                return new MobileRequestStopLiveRecordingCmd.Builder();
            case MOBILE_REQUEST_START_SIREN:
                return new MobileRequestStartSirenCmd.Builder();
            case MOBILE_REQUEST_STOP_SIREN:
                return new MobileRequestStopSirenCmd.Builder();
            case MOBILE_REQUEST_START_LIVE_AUDIO:
                return new MobileRequestStartLiveAudioCmd.Builder();
            case MOBILE_REQUEST_STOP_LIVE_AUDIO:
                return new MobileRequestStopLiveAudioCmd.Builder();
            case MOBILE_UPDATE_SMART_DEVICE:
                return new MobileUpdateSmartDeviceCmd.Builder();
            case MOBILE_UPDATE_SETTINGS:
                return new MobileUpdateSettingCmd.Builder();
            case MOBILE_UPDATE_NEST_TOKEN:
                return new MobileUpdateNestTokenCmd.Builder();
            case QUASAVO_RESPONSE_SENSOR_STATUS:
                return new QuasavoResponseSensorStatusCmd.Builder();
            case QUASAVO_RESPONSE_SMART_DEVICE_CONSERVE:
                return new QuasavoResponseSmartDeviceConserveCmd.Builder();
            case QUASAVO_RESPONSE_SMART_DEVICE_NEW:
                return new QuasavoResponseSmartDeviceNewCmd.Builder();
            case QUASAVO_START_LIVE_STREAMING:
                return new QuasavoStartLiveStreamingCmd.Builder();
            case QUASAVO_STOP_LIVE_STREAMING:
                return new QuasavoStopLiveStreamingCmd.Builder();
            case QUASAVO_RESPONSE_AUTH_SMART_DEVICE:
                return new QuasavoResponseAuthSmartDeviceCmd.Builder();
            case QUASAVO_RESPONSE_ARM_MODE:
                return new QuasavoResponseArmModeCmd.Builder();
            case QUASAVO_RESPONSE_TEMP_UNIT:
                return new QuasavoResponseTempUnitCmd.Builder();
            case QUASAVO_RESPONSE_NIGHT_VISION:
                return new QuasavoResponseNightVisionCmd.Builder();
            case QUASAVO_RESPONSE_QUASAVO_NAME:
                return new QuasavoResponseQuasavoNameCmd.Builder();
            case QUASAVO_RESPONSE_START_LIVE_RECORDING:
                return new QuasavoResponseStartLiveRecordingCmd.Builder();
            case QUASAVO_RESPONSE_STOP_LIVE_RECORDING:
                return new QuasavoResponseStopLiveRecordingCmd.Builder();
            case QUASAVO_RESPONSE_START_SIREN:
                return new QuasavoResponseStartSirenCmd.Builder();
            case QUASAVO_RESPONSE_STOP_SIREN:
                return new QuasavoResponseStopSirenCmd.Builder();
            case QUASAVO_RESPONSE_NEST_TOKEN:
                return new QuasavoResponseNestTokenCmd.Builder();
            case QUASAVO_RESPONSE_ENABLE_QUASAVO_LOG:
                return new QuasavoResponseEnableQuasavoLogCmd.Builder();
            case QUASAVO_RESPONSE_QUASAVO_LOG_STATUS:
                return new QuasavoResponseQuasavoLogStatusCmd.Builder();
            case QUASAVO_UPDATE_SMART_DEVICE:
                return new QuasavoUpdateSmartDeviceCmd.Builder();
            case QUASAVO_ASK_SET_ARM_MODE_NOW:
                return new QuasavoAskSetArmNowCmd.Builder();
            default:
                // Every enum value without its own case lands here; the builder keeps the enum, so
                // getType reports the message's real code rather than UNKNOWN's.
                return new TypeOnlyCmd.Builder(type);
        }
    }

    /**
     * A known message type that has no class of its own: only data_type and quasavo_id travel.
     */
    private static class TypeOnlyCmd extends BaseCommand {
        /**
         * Copied from the builder's enum at construction; getType returns it, so save writes it
         * back as data_type.
         */
        private final int type;

        TypeOnlyCmd(Builder builder) {
            super(builder);
            this.type = builder.type.getType();
        }

        @Override
        public int getType() {
            return type;
        }

        /**
         * Extends BaseCommandBuilder so newBuilder can return it like any other builder.
         */
        static class Builder extends BaseCommandBuilder<TypeOnlyCmd> {
            private final MessageEnum type;

            /**
             * The type is fixed here, before fromJSON runs; a parsed TypeOnlyCmd ends up with only
             * that code and the quasavo id, as no other key of the message is read.
             */
            Builder(MessageEnum type) {
                this.type = type;
            }

            @Override
            public TypeOnlyCmd build() {
                return new TypeOnlyCmd(this);
            }
        }
    }
}
