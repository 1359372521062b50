/*
 * Stores string values in one private SharedPreferences file and encrypts each non-null value
 * before writing it. put and get go through saveSecureData and getSecretDataSaved. These use the
 * shared cryptographyManager with a cipher bound to ALIAS and store the ciphertext and IV together
 * as one string, joined by "  ||  ", which is split again and decrypted on read. Integer counters
 * and key removal skip encryption. A separate private RSA path fetches an AndroidKeyStore key pair
 * under ALIAS, or creates it on first use, and Base64-encodes what it encrypts.
 */
package it.privodex.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object SharedPrefUtils {

    /**
     * Charset used to turn strings into bytes and back in encryptString and decryptString, so both
     * sides agree on UTF-8.
     */
    val ENCODING: Charset = Charset.forName("UTF-8")
    /**
     * RSA transformation that must match the ECB block mode and PKCS1 padding set on the key in
     * createKeys, or cipher.init rejects the key.
     */
    private const val CYPHER = "RSA/ECB/PKCS1Padding"
    /**
     * Name of the AndroidKeyStore entry, and also the keyName passed to cryptographyManager by put
     * and get.
     */
    private const val ALIAS = "MY_APP"
    private const val TYPE_RSA = "RSA"
    private const val KEYSTORE = "AndroidKeyStore"
    private val TAG = "SharedPrefUtils"

    val PREFS_NAME = "MyPrefsFile"
    
    /**
     * Single shared instance used by every encrypt and decrypt call here. If it is set to null,
     * the ?. calls skip encryption, and saveSecureData writes the text "null  ||  null".
     */
    var cryptographyManager: CryptographyManagerObj.CryptographyManager? =
        CryptographyManagerObj.CryptographyManager()
    /**
     * Preference key under which saveGenericObject and getGenericObject keep their string.
     */
    val CHIAVE_OGGETTO_GENERICO = "MyObject"

    fun getSharedPref(context: Context): SharedPreferences? {
        return context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
    }

    fun hasKey(context: Context, keyName: String): Boolean {
        // Returns true even when the stored value is an encrypted blob, because it checks key
        // presence and not content.
        return getSharedPref(context)?.contains(keyName) ?: false
    }

    fun removeString(context: Context, keyName: String): Boolean {
        val sharedPref = getSharedPref(context)
        sharedPref?.apply {
            edit()?.remove(keyName)?.apply()
        }
        // SharedPreferences.apply writes to disk asynchronously but updates the in-memory map at
        // once, so this contains check already sees the removal.
        return sharedPref != null && !sharedPref.contains(keyName)

    }

    fun setInt(context: Context, keyName: String, counter: Int) {
        var editor: SharedPreferences.Editor? = null
        getSharedPref(context)?.apply {
            editor = edit()
        }
        // Counters are stored as plain ints and are never encrypted.
        editor?.putInt(keyName, counter)
        editor?.apply()
    }

    fun getInt(context: Context, keyName: String): Int? {
        // A missing key reads as 0, so a counter that was never set cannot be told apart from one
        // set to 0.
        return getSharedPref(context)?.getInt(keyName, 0)
    }

    fun put(ctx: Context, key: String, value: String?) {
        val sharedPref = getSharedPref(ctx)
        // Writing a null string with SharedPreferences removes the key, so put(ctx, key, null)
        // clears the entry instead of encrypting anything.
        if (value == null) {
            sharedPref?.apply { edit()?.putString(key, null)?.apply() }
        } else {
            try {
                saveSecureData(ctx, ALIAS, key, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    operator fun get(ctx: Context, key: String): String? {
        var s: String? = null
        // The raw stored blob is read only to test for presence. A missing or empty entry returns
        // null without touching the cipher.
        val textToDecrypt = getSharedPref(ctx)?.getString(key, "")

        if (!TextUtils.isEmpty(textToDecrypt)) {
            s = getSecretDataSaved(ctx, ALIAS, key)
        }
        return s
    }


    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun saveSecureData(
        context: Context,
        keyName: String,
        stringName: String,
        textToEncrypt: String
    ) {
        // keyName selects the key inside cryptographyManager. true is passed as its first
        // argument, and the !! on the next line throws if no cipher comes back.
        val initializedCipherForGenericEncryption: Cipher? =
            cryptographyManager?.getInitializedCipherForGenericEncryption(true, keyName)

        val data: CryptographyManagerObj.EncryptedData? =
            cryptographyManager?.encryptData(textToEncrypt, initializedCipherForGenericEncryption!!)
        val ciphertext = data?.ciphertext
        val initializationVector = data?.initializationVector

        var editor: SharedPreferences.Editor? = null
        getSharedPref(context)?.apply {
            editor = edit()
        }
        // Stored format is ciphertext, two spaces, "||", two spaces, then the IV, each encoded by
        // byteArrayToString. getSecretDataSaved relies on extractIv and extractEncryptedContent to
        // split this layout.
        editor?.putString(
            stringName,
            "${if (ciphertext != null) cryptographyManager?.byteArrayToString(ciphertext) else null}  ||  ${if (initializationVector != null) cryptographyManager?.byteArrayToString(
                initializationVector
            ) else null}"
        )
        editor?.apply()
    }

    fun getSecretDataSaved(context: Context, keyName: String, sharedName: String): String {
        // A missing entry reads as "", and if either part cannot be extracted it falls back to an
        // empty byte array. The same stored string is read twice, once for the IV and once for the
        // ciphertext.
        val iv = getSharedPref(context)?.getString(sharedName, "")?.let {
            val ivS = cryptographyManager?.extractIv(it)
            if (ivS != null) {
                cryptographyManager?.stringToByteArray(ivS)
            } else {
                null
            }
        } ?: ByteArray(0)

        val ciphertext = getSharedPref(context)?.getString(sharedName, "")?.let {
            val ciphertextS = cryptographyManager?.extractEncryptedContent(it)
            if (ciphertextS != null) {
                cryptographyManager?.stringToByteArray(ciphertextS)
            } else {
                null
            }
        } ?: ByteArray(0)

        val initializedCipherForGenericDecryption = cryptographyManager?.getInitializedCipherForGenericDecryption(keyName, iv)
        val plaintext =
            cryptographyManager?.decryptData(ciphertext, initializedCipherForGenericDecryption!!)
        // The decrypted value is returned through toString, so the caller sees whatever string
        // form decryptData's result has.
        return plaintext.toString()
    }

    fun saveGenericObject(context: Context, genericObj: String?) {
        // A null object is ignored rather than clearing the stored one.
        val oggettoGenerico = genericObj ?: return
        put(context, CHIAVE_OGGETTO_GENERICO, oggettoGenerico)

    }

    fun getGenericObject(context: Context): String? {
        val stored = get(context, CHIAVE_OGGETTO_GENERICO)
        // An empty stored string is reported as null, the same as a missing one.
        if (stored?.isEmpty() == true) {
            return null
        }
        return stored
    }








    private fun encryptString(context: Context, toEncrypt: String): String? {
        try {
            // The key pair is created on first use. If none can be obtained, the let block is
            // skipped and the method returns null.
            getPrivateKey(context)?.let {
                val publicKey = it.certificate.publicKey
                val cipher = Cipher.getInstance(CYPHER)
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)

                val outputStream = ByteArrayOutputStream()
                val cipherOutputStream = CipherOutputStream(outputStream, cipher)
                cipherOutputStream.write(toEncrypt.toByteArray(ENCODING))
                // Closing the CipherOutputStream runs the final cipher step, so the output bytes
                // are complete only after this call.
                cipherOutputStream.close()

                val vals = outputStream.toByteArray()
                // Base64.DEFAULT inserts line breaks. decryptString decodes with the same flag, so
                // the two must stay in step.
                return Base64.encodeToString(vals, Base64.DEFAULT)
            }
        } catch (e: Exception) {
            Log.e(TAG, Log.getStackTraceString(e))
        }

        return null
    }

    private fun decryptString(context: Context, toDecrypt: String): String? {
        try {
            getPrivateKey(context)?.let { privateKeyEntry ->
                val privateKey = privateKeyEntry.privateKey
                // Here, you need to specify the RSA cipher mode for decryption
                val cipher = Cipher.getInstance(CYPHER)
                cipher.init(Cipher.DECRYPT_MODE, privateKey)

                val cipherInputStream =
                    CipherInputStream(ByteArrayInputStream(Base64.decode(toDecrypt, Base64.DEFAULT)), cipher)
                val values = ArrayList<Byte>()
                var nextByte: Int

                // Reads the decrypted stream one byte at a time until -1, then copies the bytes
                // into an array sized from the list.
                while (cipherInputStream.read().also { nextByte = it } != -1) {
                    values.add(nextByte.toByte())
                }

                val bytes = ByteArray(values.size)
                for (i in bytes.indices) {
                    bytes[i] = values[i]
                }

                return String(bytes, 0, bytes.size, ENCODING)
            }
        } catch (e: Exception) {
            Log.e(TAG, Log.getStackTraceString(e))
        }
        return null
    }

    @Throws(
        CertificateException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        IOException::class,
        UnrecoverableEntryException::class
    )
    private fun getPrivateKey(context: Context): KeyStore.PrivateKeyEntry? {
        val ks = KeyStore.getInstance(KEYSTORE)
        // AndroidKeyStore needs load(null) before use, because it takes no file or password.
        ks.load(null)

        // A null protection parameter is what the AndroidKeyStore provider accepts for its
        // entries.
        var entry = ks.getEntry(ALIAS, null)
        if (entry == null) {
            Log.w(TAG, "No key found under alias: $ALIAS")
            Log.w(TAG, "Generating new key...")

            try {
                createKeys(context)
                // Loads a fresh keystore instance after generation so that getEntry can see the
                // new pair. The outer ks is shadowed inside this block.
                val ks = KeyStore.getInstance(KEYSTORE)
                ks.load(null)
                entry = ks.getEntry(ALIAS, null)
                entry ?: run {
                    Log.w(TAG, "Generating new key failed...")
                    return null
                }
            } catch (e: NoSuchProviderException) {
                Log.w(TAG, "Generating new key failed...")
                e.printStackTrace()
                return null
            } catch (e: InvalidAlgorithmParameterException) {
                Log.w(TAG, "Generating new key failed...")
                e.printStackTrace()
                return null
            }

        }

        // An entry under ALIAS that holds something other than a key pair, such as a secret key,
        // makes the method return null instead of throwing.
        if (entry !is KeyStore.PrivateKeyEntry) {
            Log.w(TAG, "Not an instance of a PrivateKeyEntry")
            Log.w(TAG, "Exiting signData()...")
            return null
        }
        return entry
    }

    // Method to create keys for RSA algorithm
    @Throws(
        NoSuchProviderException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class
    )
    private fun createKeys(context: Context) {


        val keyGen = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            // Set the block modes for which this key may be used
            setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            // Set the padding schemes for which this key may be used
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            // Set the key size to 512 bits
            setKeySize(512)
        }.build()
        // Initialize a KeyPairGenerator using the built parameter spec
        val kpGen = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE)
        // Using the AndroidKeyStore provider makes generateKeyPair store the pair under ALIAS as a
        // side effect, which is how getPrivateKey finds it afterward.
        kpGen.initialize(keyGen)
        val kp = kpGen.generateKeyPair()
        Log.d(TAG, "Public Key is: " + kp.public)
    }



}
