package kd.bos.log.service.util;

/**
 * 日志公共方法
 */
public class CommonUtils {
    /**
     * Length of the FMODIFYCONTENT column of T_LOG_APP.
     */
    public static final int MODIFY_CONTENT_LENGTH = 2000;

    /**
     * The modify content as the FMODIFYCONTENT column holds it: its first MODIFY_CONTENT_LENGTH
     * characters, since the full text travels in modifyContentTag. Null stays null.
     */
    public static String getLogContent(String content) {
        if (content != null && content.length() > MODIFY_CONTENT_LENGTH) {
            return content.substring(0, MODIFY_CONTENT_LENGTH);
        }
        return content;
    }
}
