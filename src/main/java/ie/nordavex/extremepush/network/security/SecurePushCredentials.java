/*
 * Creates and stores an RSA key pair for the push channel, and decrypts incoming text either with
 * AES under a shared string key or with RSA under the stored private key. generateCredentials
 * makes a 4096-bit pair, stores both halves as Base64 text through SharedPrefUtils, then calls
 * ConnectionManager to update the device. getPrivateKey and getPublicKey parse that Base64 text
 * back into keys. decryptAES and both decryptRSA overloads log any exception and return an empty
 * string instead of throwing.
 */
package ie.nordavex.extremepush.network.security;

import android.content.Context;
import android.util.Base64;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurePushCredentials {

    private static final String TAG = "SecurePushCredentials";

    public static void generateCredentials(Context context) {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // With a 4096-bit modulus each RSA ciphertext is 512 bytes. Under OAEP with SHA-1 that
            // allows at most 512 - 2*20 - 2 = 470 plaintext bytes per block.
            keyGen.initialize(4096);
            KeyPair keyPair = keyGen.genKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();
            byte[] privateKeyBytes = privateKey.getEncoded();
            PublicKey publicKey = keyPair.getPublic();
            byte[] publicKeyBytes = publicKey.getEncoded();

            String base64PrivateKey = Base64.encodeToString(privateKeyBytes, Base64.DEFAULT);
            String base64PublicKey = Base64.encodeToString(publicKeyBytes, Base64.DEFAULT);

            // Both halves are stored before updateDevice is called, so the new public key is
            // already in place when that call runs.
            SharedPrefUtils.setPushRSAPrivate(base64PrivateKey, context);
            SharedPrefUtils.setPushRsaPublic(base64PublicKey, context);
            ConnectionManager.getInstance().updateDevice(context);
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.toString());
        }
    }

    public static String decryptAES(String message, String key) {
        String decoded = "";
        try {
            SecretKey secret = getSecret(key);
            // Bad Base64, a key whose byte length is not 16, 24 or 32, or a padding error all land
            // in the catch and leave the result empty.
            byte[] encryptedData = Base64.decode(message, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            byte[] decryptedData = cipher.doFinal(encryptedData);

            decoded = new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.toString());
        }
        return decoded;
    }

    public static String decryptRSA(byte[] src, PrivateKey privateKey) {
        String text = "";
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            text = new String(cipher.doFinal(src));
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
            // A failed decryption also makes the shared connector generate credentials. This
            // happens too when getPrivateKey returned null, because init then rejects the missing
            // key.
            PushConnector.mPushConnector.generateCredentials();
        }
        return text;
    }

    public static String decryptRSA(String message, String privateKey) {
        String decoded = "";
        try {
            // Bad Base64 in either argument throws before the inner decryptRSA runs, so it is only
            // logged here. A key that decodes but does not parse comes back null and does reach
            // the inner method.
            byte[] encryptedData = Base64.decode(message.getBytes(), Base64.DEFAULT);
            decoded = decryptRSA(encryptedData, getPrivateKey(privateKey));
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        }
        return decoded;
    }

    public static PublicKey getPublicKey(String base64PublicKey) {
        PublicKey publicKey = null;
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes(), Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        }
        return publicKey;
    }

    public static SecretKey getSecret(String secretKey) {
        // The key string's bytes in the platform default charset are used directly as the AES key,
        // with no hashing or length check; a 16-character ASCII string, for example, gives
        // AES-128.
        final byte[] raw = secretKey.getBytes();
        return new SecretKeySpec(raw, 0, raw.length, "AES");
    }

    public static PrivateKey getPrivateKey(String base64PrivateKey) {
        PrivateKey privateKey = null;
        // Decoding happens outside the try, so malformed Base64 throws to the caller, while a
        // key-spec parse failure only returns null.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(base64PrivateKey.getBytes(), Base64.DEFAULT));
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        }
        return privateKey;
    }


}
