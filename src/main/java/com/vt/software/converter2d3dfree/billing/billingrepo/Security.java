package com.vt.software.converter2d3dfree.billing.billingrepo;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. For a secure implementation, all of this code
 * should be implemented on a server that communicates with the
 * application on the device.
 */
public class Security {

    private static final String TAG = "IABUtil/Security";

    //Key Factory used to derive public key
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    //That algorithm is used to create message digest
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    //Public Key from Google Play
    public static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu2wF6J4veFXjPlTv/Cuw5K7DjmXZG/IvhtARUVYnoISHssAWa2YrWGxP6+SoYN+Zy5oc6iNv91cEwXTaGSBv3t6+u05l213Aqryws8BJQVK79LzsdKqM2DBFKX6oG3ikL47L2eePIezH7QpqEzzsEIgifUvfL6SlU1AZoBeMEy2xnbEaTN3rJKii+S/TnPgw4HmmkrRYU2VQnL9MCqkeZfKsjVEMvbahFnJO71wkVjnlKqtlMQMYb1gRHFCNirzNPWrD8SrmReR4LdLu3fqg8goWU0Ktewc1qZOA0vJpjBplNuomOQ7TRiTvwJKswoQl7uTFon89v38dTtPiulp20wIDAQAB";

    /**
     * Verifies that signature of the purchase / subscription Queried
     * @param base64PublicKey key, specific to app developer
     * @param signedData signed data
     * @param signature signature
     * @return true if the data and signature match
     */
    public static Boolean verifyPurchase(String base64PublicKey, String signedData, String signature){
        // Empty data, key or signature fails at once, before any key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generate a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @return the public key, or null if it could not be generated
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT); //use Base64 to extract
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);//use KeyFactory of this algorithm
            // The decoded bytes are taken as an X.509 SubjectPublicKeyInfo encoding, which is the
            // form X509EncodedKeySpec expects.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));//build the public key
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
        } catch (InvalidKeySpecException e) {
            // A malformed key is logged and gives null instead of throwing.
            Log.w(TAG, "Invalid key specification: " + e);
        }
        return null;
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signedSignature base64 encoded signature of the data
     * @return true if the data and signature match
     */
    private static Boolean verify(PublicKey publicKey, String signedData, String signedSignature) {
        Signature signature;
        // the signature is sent to us base64 encoded;
        byte[] signatureBytes;
        try {
            // The signature arrives base64-encoded. Input that cannot be decoded makes the check
            // return false.
            signatureBytes = Base64.decode(signedSignature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            // These bytes must match exactly what was signed. On Android, getBytes() encodes as
            // UTF-8.
            signature.update(signedData.getBytes());
            // A failed match and every caught exception lead to false; only a verified signature
            // returns true.
            if (!signature.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // "SHA1withRSA" is guaranteed to be available.
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(TAG, "Signature exception.");
        }
        return false;
    }
}
