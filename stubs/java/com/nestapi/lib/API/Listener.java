/*
 * Stand-in for the Nest SDK's com.nestapi.lib.API.Listener (the SDK is not served): the callbacks
 * that NestAPI.addUpdateListener registers, called on the main thread. Called members only.
 */
package com.nestapi.lib.API;

public class Listener {
    public interface WholeNewDataListener {
        void onWholeNewDataUpdated();
    }

    public interface StructureListener {
        void onStructureUpdated(Structure structure);
    }

    public interface ThermostatListener {
        void onThermostatUpdated(Thermostat thermostat);
    }

    final WholeNewDataListener mWholeNewDataListener;
    final StructureListener mStructureListener;
    final ThermostatListener mThermostatListener;

    private Listener(Builder builder) {
        mWholeNewDataListener = builder.mWholeNewDataListener;
        mStructureListener = builder.mStructureListener;
        mThermostatListener = builder.mThermostatListener;
    }

    public static class Builder {
        private WholeNewDataListener mWholeNewDataListener;
        private StructureListener mStructureListener;
        private ThermostatListener mThermostatListener;

        public Builder setWholeNewDataListener(WholeNewDataListener listener) {
            mWholeNewDataListener = listener;
            return this;
        }

        public Builder setStructureListener(StructureListener listener) {
            mStructureListener = listener;
            return this;
        }

        public Builder setThermostatListener(ThermostatListener listener) {
            mThermostatListener = listener;
            return this;
        }

        public Listener build() {
            return new Listener(this);
        }
    }
}
