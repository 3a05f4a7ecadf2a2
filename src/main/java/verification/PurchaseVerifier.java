package verification;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signature of a purchase's JSON.
 */
public class PurchaseVerifier {

    /**
     * The store's base64 X.509 public key. It isn't part of this project, so it holds none and
     * every purchase fails the check.
     */
    public static String publicKey = "";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d("PurchaseVerifier", "verifyPurchase failed: " + e);
            return false;
        }
    }
}
