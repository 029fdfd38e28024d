/*
 * Stand-in for the host platform's data-center account: the account a tenant's data lives in.
 */
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }
}
