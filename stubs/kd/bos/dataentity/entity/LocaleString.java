/*
 * Stand-in for the host platform's multilingual text: the text of each language, keyed by the
 * language's name such as zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {

    /**
     * The text in the current request's language.
     */
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().toString());
    }
}
