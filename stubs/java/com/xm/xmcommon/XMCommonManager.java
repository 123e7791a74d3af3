// Stand-in for the XM common SDK's manager (com.xm.xmcommon), which no registry serves: it keeps
// and logs the config it is given. init() needs preInit() first.
package com.xm.xmcommon;

import android.app.Application;
import android.util.Log;

public class XMCommonManager {
    private static final XMCommonManager INSTANCE = new XMCommonManager();
    private XMCommonConfig config;
    private boolean initialized;

    public static XMCommonManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Application application, XMCommonConfig config) {
        this.config = config;
        Log.i("XMCommon", "preInit " + config);
    }

    public void init() {
        if (config == null) throw new IllegalStateException("XMCommonManager.init before preInit");
        initialized = true;
        Log.i("XMCommon", "init");
    }

    public XMCommonConfig getConfig() {
        return config;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
