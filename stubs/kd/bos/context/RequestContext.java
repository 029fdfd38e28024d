/*
 * Stand-in for the host platform's request context: the account and language of the current
 * request, one context a thread. The host part sets the account before it calls the service.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String accountId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * The request's language; this stand-in serves every request in zh_CN.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }
}
