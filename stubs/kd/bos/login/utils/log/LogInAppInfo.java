/*
 * Stand-in for the host platform login module's login record: an AppLogInfo with the extended
 * client name, such as the app a mobile client signs in from.
 */
package kd.bos.login.utils.log;

import kd.bos.log.api.AppLogInfo;

public class LogInAppInfo extends AppLogInfo {
    private String extendClientName;

    public String getExtendClientName() {
        return extendClientName;
    }

    public void setExtendClientName(String extendClientName) {
        this.extendClientName = extendClientName;
    }
}
