package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance: it holds the page's Context and hands each
 * global event to the listeners registered under its name.
 */
public class UniSDKInstance {

    public interface GlobalEventListener {
        void onEvent(Map<String, Object> params);
    }

    private final Context context;
    private final Map<String, List<GlobalEventListener>> listeners = new HashMap<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(String eventName, GlobalEventListener listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.onEvent(params);
        }
    }
}
