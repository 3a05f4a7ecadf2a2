/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package e1;

/** Parameters of an owned purchases query. */
public class j_2 {

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** Sets the product type. */
        public Builder b(String productType) {
            // Drops the type; the library's params keep it.
            return this;
        }

        public j_2 a() {
            return new j_2();
        }
    }
}
