/*
 * Stand-in for the host platform's resource texts. No translations ship, so a text is the given
 * one, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

import kd.bos.lang.Lang;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }

    public static String loadKDString(Lang lang, String description, String resourceId, String systemType,
                                      Object... args) {
        return args.length == 0 ? description : String.format(description, args);
    }
}
