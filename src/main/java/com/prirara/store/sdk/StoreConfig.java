/*
 * Carries the login mode and its credentials, built through a fluent builder that sets one field
 * per call.
 */
package com.prirara.store.sdk;

public class StoreConfig {
    /**
     * Login modes read by the token requester's switch. A config whose type was never set keeps 0,
     * which matches none of them.
     */
    public static final int TYPE_AUTO = 1;
    public static final int TYPE_REGISTER = 4;
    public static final int TYPE_WITH_ID_PWD = 2;
    public static final int TYPE_UUID = 3;

    private int type;
    private String id, password, orgKey, appKey;

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getOrgKey() {
        return orgKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class StoreConfigBuilder {
        private StoreConfig config;

        public StoreConfigBuilder() {
            this.config = new StoreConfig();
        }

        public StoreConfigBuilder setType(int type) {
            this.config.type = type;
            return this;
        }

        public StoreConfigBuilder setPassword(String password) {
            this.config.password = password;
            return this;
        }

        public StoreConfigBuilder setId(String id) {
            this.config.id = id;
            return this;
        }

        public StoreConfigBuilder setOrgKey(String orgKey) {
            this.config.orgKey = orgKey;
            return this;
        }

        public StoreConfigBuilder setAppKey(String appKey) {
            this.config.appKey = appKey;
            return this;
        }

        /**
         * Returns the same instance the setters write to, so setter calls made on this builder
         * after build still change the returned config.
         */
        public StoreConfig build() {
            return this.config;
        }
    }
}
