/*
 * Stand-in for the host platform's application metadata cache, read from the stored
 * bos_devportal_bizapp objects.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = EntityStore.load("bos_devportal_bizapp", appId);
        return app == null ? null : new AppInfo(app.getLocaleString("name").getLocaleValue());
    }
}
