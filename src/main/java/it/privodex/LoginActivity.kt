/*
 * Puts a biometric prompt in front of the app as soon as this activity is created. onCreate logs
 * what BiometricManager reports, then builds a BiometricPrompt whose callback runs on the main
 * thread, and starts authentication at once. The callback decides whether the user moves on. Every
 * way forward goes through navigateToMainActivity, which passes this activity's incoming extras on
 * to MainActivity and then closes the login screen.
 */
package it.privodex

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ie.nordavex.extremepush.PushConnector
import java.util.concurrent.Executor

class LoginActivity : FragmentActivity() {
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var biometricManager : BiometricManager
    private val TAG = LoginActivity::class.java.simpleName


    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)

        // biometric start
        biometricManager = BiometricManager.from(this)
        // The check only writes a log line. The prompt below is shown whatever it returns, and a
        // device that cannot authenticate is handled later through the callback's error codes.
        checkBiometricStatus(biometricManager)

        // The main executor lets the callback show toasts and start activities without switching
        // threads.
        executor = ContextCompat.getMainExecutor(this)
        val biometricCallback  = object  : BiometricPrompt.AuthenticationCallback(){
                // Also called when the user taps the negative button. That, and a device without
                // biometric hardware or enrolled biometrics, opens MainActivity, whose web platform
                // logs in with the account password. Other errors keep the user on this screen.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Toast.makeText(applicationContext, "Authentication error: $errString", Toast.LENGTH_SHORT).show()
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT
                        || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) navigateToMainActivity()
                }
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Navigation runs before the toast. The toast uses the application context, so
                    // it can still appear after this activity has called finish().
                    navigateToMainActivity()
                    Toast.makeText(applicationContext, "Authentication succeeded!", Toast.LENGTH_SHORT).show()
                }
                // Called for each attempt that does not match. The prompt stays open for another
                // try, so nothing navigates here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
                }
            }

        biometricPrompt = BiometricPrompt(this, executor, biometricCallback)
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login")
            .setSubtitle("Login using your biometric credential")
            .setNegativeButtonText("Use account password")
            .setConfirmationRequired(false)
            .build()

        // Authentication starts on every onCreate, with no button needed to open the prompt.
        biometricPrompt.authenticate(promptInfo)

        //end biometric

    }


    /**
     * Notifies the push connector when the device rotates.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Nothing is sent when no push connector instance exists.
        PushConnector.mPushConnector?.onRotation(this)
    }

    // navigate to main
    fun navigateToMainActivity(){
        val intent = Intent(this, MainActivity::class.java)
        // Whatever extras started this activity, such as push data, reach MainActivity unchanged.
        intent.putExtras(getIntent());
        startActivity(intent)
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not show the prompt again.
        finish()
    }

    // Biometric status check -------------------------
    fun checkBiometricStatus(biometricManager: BiometricManager){
        // Result codes not matched below fall through without any log line.
        when(biometricManager.canAuthenticate()){
            BiometricManager.BIOMETRIC_SUCCESS -> Log.e(TAG, "CheckBiometricStatus : App can use biometric authenticate")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Log.e(TAG, "CheckBiometricStatus : No biometric features available in this device ")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Log.e(TAG, "CheckBiometricStatus : Biometric features currently unavailable ")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Log.e(TAG, "CheckBiometricStatus : The user has not enrolled with any biometric configuration")
        }


    }
}
