/*
 * A single shared ServerResponse whose status is always "Succeeded". The private constructor
 * leaves instance as its only object.
 */
package debug;

public final class SucceededResult implements ServerResponse {
    public static final debug.SucceededResult instance = new SucceededResult();
    private static final java.lang.String statusText = "Succeeded";
    
    private SucceededResult() {
        super();
    }

    @java.lang.Override()
    public java.lang.String getStatus() {
        return statusText;
    }
}
