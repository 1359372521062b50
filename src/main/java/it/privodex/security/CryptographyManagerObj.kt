/*
 * Keeps AES keys in the Android Keystore, one per alias, and uses them to encrypt and decrypt
 * strings with AES/CBC/PKCS7Padding. A caller gets a manager from the factory function and asks it
 * for an initialized cipher for a key alias. It then passes that cipher to encryptData or
 * decryptData. encryptData returns the ciphertext together with the IV the cipher generated, and
 * that IV must be given back when building the decryption cipher. The default helpers convert
 * bytes to and from Base64 and split a stored "<content> || <iv>" string into its two parts.
 */
package it.privodex.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Holds the manager contract, its factory, the keystore-backed implementation and the encryption
 * result type.
 */
object CryptographyManagerObj {

    interface CryptographyManager {

        /**
         * This method first gets or generates an instance of SecretKey and then initializes the Cipher
         * with the key. The secret key is used in [ENCRYPT_MODE][Cipher.ENCRYPT_MODE].
         */
        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableKeyException::class,
            CertificateException::class,
            NoSuchPaddingException::class
        )
        fun getInitializedCipherForGenericEncryption(retry: Boolean, keyName: String): Cipher

        /**
         * This method first gets or generates an instance of SecretKey and then initializes the Cipher
         * with the key. The secret key is used in [DECRYPT_MODE][Cipher.DECRYPT_MODE].
         */
        fun getInitializedCipherForGenericDecryption(
            keyName: String,
            initializationVector: ByteArray
        ): Cipher

        /**
         * The Cipher created with [getInitializedCipherForGenericEncryption] is used here
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun encryptData(plaintext: String, cipher: Cipher): EncryptedData

        /**
         * The Cipher created with [getInitializedCipherForGenericDecryption] is used here
         */
        fun decryptData(ciphertext: ByteArray, cipher: Cipher): String


        /**
         * Converts a String with base64 encoding back into raw data.
         */
        fun stringToByteArray(s: String): ByteArray {
            return Base64.decode(s, Base64.DEFAULT)
        }

        /**
         * Converts raw data into a String with base64 encoding.
         */
        fun byteArrayToString(buf: ByteArray): String {
            // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, which
            // is why the extract helpers trim their results.
            return Base64.encodeToString(buf, Base64.DEFAULT)
        }

        fun extractIv(source: String): String {
            return try {
                val index = source.lastIndexOf(" || ")
                // Takes everything after the last " || " separator, so a value stored as
                // "<content> || <iv>" yields the IV part. Without the separator it returns "".
                if (index < 0) return ""
                // The offset 4 skips the separator itself: for "abc || xyz\n" the index is 3, the
                // substring starts at 7 and gives "xyz\n", and trimming gives "xyz".
                source.substring(index + 4).trim { it <= ' ' }
            } catch (e: java.lang.Exception) {
                ""
            }
        }

        fun extractEncryptedContent(source: String): String {
            return try {
                // This uses the first separator, while extractIv uses the last one. Without a
                // separator the index is -1, substring throws, and the catch returns "". For "abc
                // || xyz" the result is "abc".
                val index = source.indexOf(" || ")
                source.substring(0, index).trim { it <= ' ' }
            } catch (e: java.lang.Exception) {
                ""
            }
        }
    }

    /**
     * A new implementation is built on each call, and no state is shared between instances because
     * the keys live in the keystore under their aliases.
     */
    fun CryptographyManager(): CryptographyManager {
        return CryptographyManagerImpl()
    }

    class CryptographyManagerImpl : CryptographyManager {

        /**
         * This provider name is used both to open the KeyStore and to obtain the KeyGenerator, so
         * generated keys are stored in and read from the same place.
         */
        val ANDROID_KEYSTORE = "AndroidKeyStore"

        /**
         * AES keys are 256 bits.
         */
        private val KEY_SIZE = 256
        private val ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM
        private val ENCRYPTION_BLOCK_MODE_CBC = KeyProperties.BLOCK_MODE_CBC
        private val ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE
        private val ENCRYPTION_PADDING_PKCS7 = KeyProperties.ENCRYPTION_PADDING_PKCS7
        private val ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES

        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableKeyException::class,
            CertificateException::class,
            NoSuchPaddingException::class
        )
        override fun getInitializedCipherForGenericEncryption(
            retry: Boolean,
            keyName: String
        ): Cipher {
            val cipher = getCipherCBC()
            val secretKey = getOrCreateGenericSecretKey(keyName)
            // A second keystore handle is loaded here only so the alias can be deleted if
            // initialization fails.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            try {
                // No IV is passed, so the cipher generates a fresh random one. encryptData later
                // reads that IV through cipher.iv.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            } catch (e: KeyPermanentlyInvalidatedException) {
                // Deleting the alias makes the next getOrCreateGenericSecretKey call generate a
                // new key. With retry true there is one more attempt with retry false, so the
                // recursion goes at most one level deep. A second failure is wrapped and thrown.
                keyStore.deleteEntry(keyName)
                if (retry) {
                    return getInitializedCipherForGenericEncryption(false, keyName)
                } else {
                    throw Exception("Could not create the cipher for fingerprint authentication.", e)
                }
            } catch (e: Exception) {
                // Any other failure is handled the same way as an invalidated key: the alias is
                // deleted and a single retry is made.
                keyStore.deleteEntry(keyName)
                if (retry) {
                    return getInitializedCipherForGenericEncryption(false, keyName)
                } else {
                    throw Exception("Could not create the cipher for fingerprint authentication.", e)
                }
            }
            return cipher
        }

        override fun getInitializedCipherForGenericDecryption(
            keyName: String,
            initializationVector: ByteArray
        ): Cipher {
            val cipher = getCipherCBC()
            val secretKey = getOrCreateGenericSecretKey(keyName)
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // Only the first 16 bytes are used, which is the AES block size. An array shorter than
            // 16 bytes makes IvParameterSpec throw IllegalArgumentException.
            val ivSpec = IvParameterSpec(initializationVector, 0, 16)
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            } catch (e: KeyPermanentlyInvalidatedException) {
                keyStore.deleteEntry(keyName)
            }
            return cipher
        }

        /**
         * Encrypt by using AES/CBC/PKCS7Padding
         */
        @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
        private fun getCipherCBC(): Cipher {
            // With the fields above this builds "AES/CBC/PKCS7Padding", the same mode and padding
            // that the keys are generated for.
            val transformation =
                "$ENCRYPTION_ALGORITHM/$ENCRYPTION_BLOCK_MODE_CBC/$ENCRYPTION_PADDING_PKCS7"
            return Cipher.getInstance(transformation)
        }

        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableKeyException::class,
            CertificateException::class
        )
        private fun getOrCreateGenericSecretKey(keyName: String): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // There are three cases. If an entry exists and its algorithm is RSA, it is deleted
            // and the code falls through to generate a new key. If some other entry exists, it is
            // returned as a SecretKey. If there is no entry, a new key is generated.
            if (keyStore.getKey(
                    keyName,
                    null
                ) != null && keyStore.getKey(keyName, null).algorithm.equals(KeyProperties.KEY_ALGORITHM_RSA)
            ) keyStore.deleteEntry(keyName)
            else if (keyStore.getKey(keyName, null) != null) return keyStore.getKey(
                keyName,
                null
            ) as SecretKey

            // The key is restricted to CBC with PKCS7 padding for encrypt and decrypt, so
            // initializing a cipher with it in any other mode or padding fails.
            val keyGenParams = KeyGenParameterSpec
                .Builder(
                    keyName,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                .setBlockModes(ENCRYPTION_BLOCK_MODE_CBC)
                .setEncryptionPaddings(ENCRYPTION_PADDING_PKCS7)
                .setKeySize(KEY_SIZE)
                .build()
            val keyGenerator =
                KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE)
            keyGenerator.init(keyGenParams)
            // Generating the key also stores it in the keystore under keyName, so later calls find
            // it instead of creating another.
            return keyGenerator.generateKey()
        }

        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        override fun encryptData(plaintext: String, cipher: Cipher): EncryptedData {
            // PKCS7 always adds padding: a 5-byte UTF-8 string becomes 16 bytes of ciphertext, and
            // a 16-byte string becomes 32.
            val ciphertext = cipher.doFinal(plaintext.toByteArray(Charset.forName("UTF-8")))
            // The IV is read after doFinal. For CBC it is 16 bytes and must be stored with the
            // ciphertext for decryption.
            val iv = cipher.iv
            return EncryptedData(ciphertext, iv)
        }

        override fun decryptData(ciphertext: ByteArray, cipher: Cipher): String {
            // Padding is removed here. A mismatched key typically leads to BadPaddingException,
            // while a wrong IV in CBC corrupts only the first 16 bytes of the plaintext.
            val plaintext = cipher.doFinal(ciphertext)
            return String(plaintext, Charset.forName("UTF-8"))
        }
    }

    /**
     * Because both fields are ByteArray, the generated equals and hashCode compare array identity,
     * not array contents.
     */
    data class EncryptedData(
        val ciphertext: ByteArray, val initializationVector: ByteArray
    )
}
