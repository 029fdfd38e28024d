package kd.bos.log.service.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 操作人显示格式
 */
public class UserFormatCache {
    private static Log logger = LogFactory.getLog(UserFormatCache.class);

    /**
     * The operator-name format, such as "name+username", from the log settings (FOPUSERFORMAT of
     * T_LOG_APPSETTING), or "name" when it is unset or cannot be read. The setting holds one format
     * for every user type, and it is read on each call, so a change takes effect at once.
     */
    public static String getUserFormat(String userType) {
        String sql = "SELECT FOPUSERFORMAT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(UserFormatCache.class.getName(), DBRoute.log, sql)) {
            if (!dataSet.isEmpty()) {
                String format = dataSet.next().getString(0);
                if (StringUtils.isNotEmpty(format)) {
                    return format;
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return "name";
    }
}
