package com.torrolix.and.keymapper.billing;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying signed purchase data.
 */
public final class Security {

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed JSON string (signed, not encrypted)
     * @param signature       the signature for the data, signed with the private key
     * @return true if all arguments are present and the signature matches
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any null or empty argument rejects the purchase before the key is parsed.
        if ((TextUtils.isEmpty(signedData)) || //
                (TextUtils.isEmpty(base64PublicKey)) || //
                (TextUtils.isEmpty(signature))) {
            return false;
        }

        // A malformed key throws IllegalArgumentException here instead of returning false, so
        // callers must be ready for it.
        PublicKey key = toPublicKey(base64PublicKey);

        return verifySignature(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    private static PublicKey toPublicKey(String encodedPublicKey) {
        try {
            byte[] publicKeyBytes = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        } catch (NoSuchAlgorithmException e) {
            // A platform without RSA is treated as unrecoverable, unlike a bad key, which is
            // reported as an illegal argument.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (IabException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey  public key to verify with
     * @param signedData signed data
     * @param signature  signature of the data
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {

        boolean result = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the default charset; the result must match the bytes that were signed,
            // or verification fails.
            sig.update(signedData.getBytes());
            // A signature that fails to decode is caught below and reported as false rather than
            // thrown.
            result = sig.verify(Base64.decode(signature));

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IabException | IllegalArgumentException e) {
            // Every verification error collapses to false, so callers cannot tell a bad signature
            // from a decoding failure.
            result = false;
        }
        return result;
    }
}
