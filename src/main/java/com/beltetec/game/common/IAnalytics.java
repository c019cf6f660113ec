package com.beltetec.game.common;

/**
 * Implemented by the class named in metadata "beltetec.analytics-class" and created with its
 * no-arg constructor.
 */
public interface IAnalytics {
    String ROFL_ANALYTICS_APPID = "beltetec.analytics-appid";
    String ROFL_ANALYTICS_USER_CHANNEL = "beltetec.user-channel";
    String ROFL_ANALYTICS_CLASS = "beltetec.analytics-class";

    class EventData {
        public String key;
        public String value;
    }

    void onMissionBegin(String key);

    void onMissionComplete(String key);

    void onMissionFail(String key, String cause);

    void onCustomEvent(String key, String value);
}
