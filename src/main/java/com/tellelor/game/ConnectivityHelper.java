package com.tellelor.game;

/**
 * Network state and settings of the platform.
 */
public interface ConnectivityHelper {

    boolean isNetworkConnected();

    void turnOnWifi();

    void openNetworkSetting();
}
