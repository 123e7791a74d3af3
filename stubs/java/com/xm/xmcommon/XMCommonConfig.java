// Stand-in for the XM common SDK's config (com.xm.xmcommon), which no registry serves: it keeps
// what it is given.
package com.xm.xmcommon;

public class XMCommonConfig {
    private String appTypeId;
    private String appQid;
    private Object customParams;

    public String getAppTypeId() {
        return appTypeId;
    }

    public String getAppQid() {
        return appQid;
    }

    public Object getCustomParams() {
        return customParams;
    }

    @Override
    public String toString() {
        return "XMCommonConfig{appTypeId=" + appTypeId + ", appQid=" + appQid + ", customParams=" + customParams + "}";
    }

    public static class Builder {
        private final XMCommonConfig config = new XMCommonConfig();

        public Builder setAppTypeId(String appTypeId) {
            config.appTypeId = appTypeId;
            return this;
        }

        public Builder setAppQid(String appQid) {
            config.appQid = appQid;
            return this;
        }

        public Builder setCustomParams(Object customParams) {
            config.customParams = customParams;
            return this;
        }

        public XMCommonConfig build() {
            return config;
        }
    }
}
