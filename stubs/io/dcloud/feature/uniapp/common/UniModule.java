package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class: the host makes the module and hands it
 * its page's instance.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
