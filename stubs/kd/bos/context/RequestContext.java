// 平台替身：每个线程的请求上下文（租户、账套、用户）
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;

    public static RequestContext get() {
        return current.get();
    }

    public static RequestContext getOrCreate() {
        if (current.get() == null) {
            set(new RequestContext());
        }
        return current.get();
    }

    public static void set(RequestContext rc) {
        current.set(rc);
    }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
}
