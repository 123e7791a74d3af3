/*
 * Checks that GameXmLog.init with an empty type id leaves the XM common and log managers
 * uninitialized, and that a real type id hands the type id, the qid and an AppCustomParams to
 * XMCommonManager and initializes both managers.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltafen.model.AppCustomParams;
import com.xm.xmcommon.XMCommonConfig;
import com.xm.xmcommon.XMCommonManager;
import com.xm.xmlog.XMLogManager;

import org.junit.Test;

public class GameXmLogTest extends SdkTestBase {
    @Test
    public void initHandsTheConfigToTheXmServicesAndAnEmptyTypeIdDoesNothing() {
        GameXmLog.init(activity.getApplication(), "", "qid1");
        assertNull(XMCommonManager.getInstance().getConfig());
        assertFalse(XMLogManager.getInstance().isInitialized());

        // Called after the empty-id call, which shows that the first call left no state that stops
        // a later init.
        GameXmLog.init(activity.getApplication(), "type7", "qid1");
        XMCommonConfig config = XMCommonManager.getInstance().getConfig();
        assertEquals("type7", config.getAppTypeId());
        assertEquals("qid1", config.getAppQid());
        assertTrue(config.getCustomParams() instanceof AppCustomParams);
        assertTrue(XMCommonManager.getInstance().isInitialized());
        assertTrue(XMLogManager.getInstance().isInitialized());
    }
}
