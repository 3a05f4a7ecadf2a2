/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package e1;

/** Parameters of a consumption. */
public class e_2 {
    public final String purchaseToken;

    private e_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** Sets the purchase token. */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public e_2 a() {
            // A null token still builds here, where the library throws.
            return new e_2(purchaseToken);
        }
    }
}
