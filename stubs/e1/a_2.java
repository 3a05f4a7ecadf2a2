/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package e1;

/** Parameters of an acknowledgement. */
public class a_2 {

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        /** Sets the purchase token. */
        public Builder b(String purchaseToken) {
            // Drops the token; the library's params keep it.
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
