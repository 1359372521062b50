/*
 * Wraps the AndroidX BiometricPrompt for a MainActivity. startBiometricAuthentication rebuilds the
 * prompt and its info on the UI thread, then shows it. Each outcome is forwarded to the supplied
 * AuthenticationCallback, together with the user, callback name and init flag passed at start. A
 * non-cancelable dialog can lead into activation mode, where init is true. The username and
 * "face_id_token" entries in SharedPrefUtils decide whether a token needs saving and are erased
 * together. getBiometricInfo reports availability and detected hardware as a JSON string.
 */
package it.privodex.security

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.widget.Button
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import it.privodex.MainActivity
import it.privodex.R
import it.privodex.model.User
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context

class BiometryHelper
{
    var biometricManager: BiometricManager
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var biometricPrompt: BiometricPrompt
    private var executor: Executor
    val activity: MainActivity
    private var context: Context
    // Receives every prompt outcome. The system callback carries no context, so
    // initBiometricPromptAndInfo adds the user, name and flag through its closure.
    val authenticationCallback: AuthenticationCallback

    constructor(activity: MainActivity, authenticationCallback: AuthenticationCallback)
    {
        this.activity = activity
        context = activity.applicationContext
        biometricManager = BiometricManager.from(activity)
        // With the main executor, BiometricPrompt callbacks run on the main thread, so the
        // forwarded AuthenticationCallback methods can touch views.
        executor = ContextCompat.getMainExecutor(activity)
        this.authenticationCallback = authenticationCallback
    }
    @Suppress("UNUSED_PARAMETER", "unused")
    interface AuthenticationCallback{
        fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult, user: User?, nomeCallback:String?, initBiomery:Boolean) {}
        fun onAuthenticationError(errorCode: Int, errString: CharSequence, nomeCallback:String?, initBiomery:Boolean) {}
        fun onAuthenticationFailed(nomeCallback:String?, initBiomery:Boolean) {}
    }

    fun stopScanning() {
        // Must only run after startBiometricAuthentication has run at least once, because
        // biometricPrompt is lateinit and reading it earlier throws.
        activity.runOnUiThread { biometricPrompt.cancelAuthentication() }
    }

    // A new prompt is built on each call so its anonymous callback captures this call's init,
    // userSession and nomeFunzioneBack; an older prompt would report the earlier values.
    fun initBiometricPromptAndInfo(init: Boolean, userSession: User?, nomeFunzioneBack:String?){
        biometricPrompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)

                    authenticationCallback.onAuthenticationError(errorCode, errString, nomeFunzioneBack, init)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)

                    authenticationCallback.onAuthenticationSucceeded(result, userSession, nomeFunzioneBack, init)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()

                    authenticationCallback.onAuthenticationFailed(nomeFunzioneBack, init)
                }
            })

        // init false shows the login subtitle; init true shows the subtitle for activating
        // automatic access.
        val subtitle = if (!init) "Accedi al tuo account" else "Attiva l'accesso in automatico al tuo account"

        // With a negative button and no device-credential option, only biometrics are offered;
        // setConfirmationRequired(false) lets passive methods such as face succeed without an
        // extra tap.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login")
            .setSubtitle(subtitle)
            .setNegativeButtonText("Annulla")
            .setConfirmationRequired(false)
            .build()
    }

    fun needToSaveBiometricTokenForUser(context: Context, username:String, CHIAVE_USER:String):Boolean{
        // With no stored token, saving is needed whatever the username is.
        if (!SharedPrefUtils.hasKey(context, "face_id_token")) {
            return true
        }
        // If the stored username is "anna" and "marco" logs in, the result is true; the same name
        // gives false.
        val savedUsername = SharedPrefUtils.get(context, CHIAVE_USER)
        return username != savedUsername
    }

    fun checkBiometricStatus(biometricManager: BiometricManager): Int {
        // This only logs; canAuthenticate is queried again for the return value, and statuses
        // outside these four are not logged.
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                Log.e("AidlController","CheckBiometricStatus : App can use biometric authenticate")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                Log.e("AidlController","CheckBiometricStatus : No biometric features available in this device ")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                Log.e("AidlController","CheckBiometricStatus : Biometric features currently unavailable ")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                Log.e("AidlController","CheckBiometricStatus : The user has not enrolled with any biometric configuration")
        }
        return biometricManager.canAuthenticate()
    }

    fun startBiometricAuthentication(initBiomery: Boolean, user: User?, nomeFunzioneBack:String?) {
        // Building and authenticating in one UI-thread block ensures promptInfo and
        // biometricPrompt are set before authenticate reads them.
        activity.runOnUiThread {
            initBiometricPromptAndInfo(initBiomery, user, nomeFunzioneBack)
            biometricPrompt.authenticate(promptInfo)
        }
    }

    fun showBiometricGraphics(context: Context, user: User, nomeFunzioneBack:String?, callback: () -> Unit) {
        Log.e("USERNAME-->", "${user.username}")

        showDialogBiometric(context, user, nomeFunzioneBack){
            callback()
        }
    }

    // The dialog cannot be cancelled, so the user must pick a button. ON starts authentication
    // with init true and never runs callback; KO only dismisses and runs callback.
    fun showDialogBiometric(context: Context, user: User, nomeFunzioneBack:String?, callback: () -> Unit) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_finger_print)
        dialog.setTitle("")
        dialog.setCancelable(false)
        val tvBtnON = dialog.findViewById<Button>(R.id.tv_btn_on)
        val tvBtnKO = dialog.findViewById<Button>(R.id.tv_btn_ko)

        tvBtnON.setOnClickListener {
            dialog.dismiss()
            startBiometricAuthentication(true, user, nomeFunzioneBack)
        }
        tvBtnKO.setOnClickListener {
            dialog.dismiss()
            callback()
        }
        dialog.show()
    }

    fun eraseUsernameAndFaceIdTokenFromKeychain(): Boolean {
        // Both removals are evaluated before the && below, so the token removal is attempted even
        // if the username removal fails.
        val usernameRemoved = SharedPrefUtils.removeString(activity, activity.CHIAVE_USER)
        val tokenRemoved = SharedPrefUtils.removeString(activity, "face_id_token")
        // The result is true only when both removals report success.
        return usernameRemoved && tokenRemoved
    }

    fun getBiometricInfo(): String {
        val status = biometricManager.canAuthenticate()
        val available = status == BiometricManager.BIOMETRIC_SUCCESS

        // Check supported biometric types at hardware level
        val pm = activity.packageManager
        // The detected types reflect hardware features only, independent of enrollment; a
        // fingerprint device with nothing enrolled still lists "fingerprint".
        val types = JSONArray()
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            types.put("fingerprint")
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            types.put("face")
        }
        // Iris is checked by its literal feature name rather than by a PackageManager constant.
        if (pm.hasSystemFeature("android.hardware.biometrics.iris")) {
            types.put("iris")
        }

        val statusString = when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware_unavailable"
            else -> "unknown"
        }

        // For example, that device yields
        // {"available":false,"status":"none_enrolled","detectedTypes":["fingerprint"]}.
        val result = JSONObject().apply {
            put("available", available)
            put("status", statusString)
            put("detectedTypes", types)
        }
        return result.toString()
    }
}
