/*
 * Sets up the XM common and XM logging libraries for the app, but only when an app type id is
 * given and only in the main process. It builds one config from the type id, the qid and a new
 * custom params object. It then runs the required sequence: pre-initialise with that config,
 * initialise the common manager, and finally initialise the log manager.
 */
package com.meltafen;

import android.app.Application;
import android.text.TextUtils;

import com.meltafen.model.AppCustomParams;
import com.meltafen.utils.GameAppProcessUtil;
import com.xm.xmcommon.XMCommonConfig;
import com.xm.xmcommon.XMCommonManager;
import com.xm.xmlog.XMLogManager;

public class GameXmLog {

    public static void init(Application myApplication, String appTypeId,String appQid) {
        // no app type id, nothing to initialise
        if (TextUtils.isEmpty(appTypeId)) return;
        // only initialise in the main process
        boolean isMainProcess = GameAppProcessUtil.isMainProcess(myApplication.getApplicationContext());

        if (isMainProcess) {
            AppCustomParams customParams = new AppCustomParams();
            XMCommonConfig config = new XMCommonConfig.Builder()
                    .setAppTypeId(appTypeId)     // app type id
                    .setAppQid(appQid)     // app qid
                    .setCustomParams(customParams)   // custom params
                    .build();
            // preInit must receive the application and config before either init call, so that
            // both managers start from this config.
            XMCommonManager.getInstance().preInit(myApplication, config);
            //XMLogManager init
            XMCommonManager.getInstance().init();
            // The log manager is initialised last, after the common manager is fully initialised.
            XMLogManager.getInstance().init();
        }
    }
}
