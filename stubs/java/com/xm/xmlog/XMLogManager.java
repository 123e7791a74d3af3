// Stand-in for the XM log SDK's manager (com.xm.xmlog), which no registry serves: it keeps and
// logs the events it is given. init() needs the XM common manager initialised first.
package com.xm.xmlog;

import android.util.Log;

import com.xm.xmcommon.XMCommonManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLogManager {
    private static final XMLogManager INSTANCE = new XMLogManager();
    private final List<Map<String, String>> events = new ArrayList<>();
    private boolean initialized;

    public static XMLogManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        if (!XMCommonManager.getInstance().isInitialized()) throw new IllegalStateException("XMLogManager.init before XMCommonManager.init");
        initialized = true;
        Log.i("XMLog", "init");
    }

    public synchronized void onEvent(String name, Map<String, String> params) {
        Map<String, String> event = new LinkedHashMap<>(params);
        event.put("event", name);
        events.add(event);
        Log.i("XMLog", "event " + event);
    }

    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<>(events);
    }

    public boolean isInitialized() {
        return initialized;
    }
}
