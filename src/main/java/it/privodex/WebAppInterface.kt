/*
 * Connects JavaScript in the activity's WebView to native features: biometric login tokens, the
 * clipboard, the share sheet and a JSON object kept through SharedPrefUtils. Most exposed methods
 * parse a JSON argument, take an optional "callback" function name, work against the held
 * MainActivity and answer through setCallback. Status codes seen here are 0 for success, -1 for
 * failure and -4 when biometrics are unavailable. setField depends on setValue to merge one key
 * into the stored object and save it.
 */
package it.privodex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.biometric.BiometricManager

import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.security.SharedPrefUtils

import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(activity: MainActivity) {

    var mactivity: MainActivity = activity

    @JavascriptInterface
    fun loginAppNotifichePush(json: String?) {
        // Only logs the payload; no callback is sent.
        Log.e("loginAppNotifichePush", json.toString())
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun manageBiometricScan(json: String){
        var callback = ""
        // Malformed JSON throws JSONException out of the bridge call, so the page gets no answer.
        val jsonObj = JSONObject(json)
        if (jsonObj.has("callback"))
            callback = jsonObj.getString("callback")
        val user = User(jsonObj)
        // The first branch runs when a helper exists and reports no save is needed, meaning a
        // token is already stored; a missing helper or a "needed" answer falls to the else branch.
        if(mactivity.biometryHelper != null  && mactivity.biometryHelper?.needToSaveBiometricTokenForUser(mactivity.applicationContext, user.username!!, mactivity.CHIAVE_USER) != true){
            // A token is already stored for this user: report success
            if (!mactivity.biometryHelper!!.needToSaveBiometricTokenForUser(mactivity.applicationContext, user.username!!, mactivity.CHIAVE_USER)) {
                setCallback(callback, PostCallResponse(0, ""))
            }
        }else{
            // The prompt is shown only when a BiometricManager exists and reports
            // BIOMETRIC_SUCCESS; the lambda answers -1 if the helper invokes it.
            if(mactivity.biometryHelper?.biometricManager != null && mactivity.biometryHelper?.checkBiometricStatus(mactivity.biometryHelper?.biometricManager!!) == BiometricManager.BIOMETRIC_SUCCESS){
                mactivity.biometryHelper?.showBiometricGraphics(mactivity, user, callback,{this@WebAppInterface.setCallback(callback, PostCallResponse(-1, ""))})
            }else{
                val response = PostCallResponse(-4, "")
                this@WebAppInterface.setCallback(callback, response)
            }
        }
        // Set in every branch, including the -4 one.
        mactivity.loggedUser = user
    }

    @JavascriptInterface
    fun writeTextClipboard(text: String?) {
        val clipboard =
            mactivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip: ClipData = ClipData.newPlainText("writeTextClipboard", text)
        // If the clipboard service lookup yields null, nothing is copied and no error is raised.
        clipboard?.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun shareText(stringUrl: String?) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(
            Intent.EXTRA_TEXT, stringUrl
        )
        sendIntent.type = "text/plain"
        // A null title still wraps the send intent in the system chooser.
        val shareIntent = Intent.createChooser(sendIntent, null)
        mactivity.startActivity(shareIntent)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun checkBiometricToken(json: String?) {
        var callback = ""
        if(!json.isNullOrEmpty()){
            // optString gives "" when "callback" is absent, so the default name below is used.
            callback = JSONObject(json).optString("callback")
        }
        // Gives 0 only when both the "face_id_token" key and the CHIAVE_USER key exist; either
        // missing gives -1.
        val response: PostCallResponse = if(SharedPrefUtils.hasKey(mactivity, "face_id_token")){
            if(SharedPrefUtils.hasKey(mactivity, mactivity.CHIAVE_USER)){
                PostCallResponse(0, "")
            }else{
                PostCallResponse(-1, "")
            }
        }else{
            PostCallResponse(-1, "")
        }
        setCallback(if(callback.isNotEmpty() && callback != "undefined") callback else "cg_checkBiometricTokenCallback", response)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun runBiometricLogin(json: String?) {
        var callback = ""
        if(!json.isNullOrEmpty()){
            callback = JSONObject(json).getString("callback")
        }
        // No answer is sent from here; the callback name goes to the helper, and with no helper
        // the page never hears back.
        mactivity.biometryHelper?.startBiometricAuthentication(false, null, callback)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun removeBiometricToken(json: String?) {
        var callback = ""
        var response: PostCallResponse
        if(!json.isNullOrEmpty()){
            callback = JSONObject(json).optString("callback")
        }
        response = if(mactivity.biometryHelper !=null){
            // The erase result maps true to 0 and false to -1.
            PostCallResponse(if(mactivity.biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()!!) 0 else -1, "")
        }else{
            PostCallResponse(-1, "")
        }
        setCallback(if(callback.isNotEmpty() && callback != "undefined") callback else "cg_removeBiometricTokenCallback", response)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getData(json: String?) {
        var callback = ""
        val response: PostCallResponse
        if (!json.isNullOrEmpty()) {
            val jsonObj = JSONObject(json)
            if (jsonObj.has("callback")) callback = jsonObj.getString("callback")
        }
        val user = SharedPrefUtils.getGenericObject(mactivity)
        response = if (user == null) {
            PostCallResponse(-1, "")
        } else{
            // The stored string is parsed, so the page receives an object, not a string.
            PostCallResponse(0, JSONObject(user))
        }
        setCallback(callback, response)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun setData(json: String?) {
        var callback = ""
        var datastring = ""
        var status = -1
        if (!json.isNullOrEmpty()) {
            val jsonObj = JSONObject(json)
            if (jsonObj.has("callback")) callback = jsonObj.getString("callback")
            // getJSONObject throws if "data" is missing or not an object, before anything is
            // saved.
            val data = jsonObj.getJSONObject("data")
            datastring = data.toString()
            try {
                SharedPrefUtils.saveGenericObject(mactivity, datastring)
                status = 0
            } catch (ex: Exception) {
                status = -1
            }
        }
        // The saved data is echoed back; for an empty argument the status is -1, data is null and
        // the empty callback name is skipped.
        setCallback(callback, PostCallResponse(status, if (datastring.isEmpty()) null else JSONObject(datastring)))
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun setField(json: String?) {
        var status = -1
        if (!json.isNullOrEmpty()) {
            val jsonObj = JSONObject(json)
            var callback = if (jsonObj.has("callback")) jsonObj.getString("callback") else ""
            val field = jsonObj.getString("field")
            // get accepts any JSON value type, such as a string, number, array or object.
            val value = jsonObj.get("data")
            try {
                val data = SharedPrefUtils.getGenericObject(mactivity)
                if (data != null) {
                    setValue(data, field, value)
                } else {
                    setValue(null, field, value)
                }
                status = 0
            } catch (ex: Exception) {
                status = -1
            }
            // Re-reading after the save returns the whole merged object; if nothing is stored the
            // answer is -1 with null data.
            val stored = SharedPrefUtils.getGenericObject(mactivity)
            val user = if (stored != null) JSONObject(stored) else null
            setCallback(callback, if (user != null) PostCallResponse(status, user) else PostCallResponse(-1, null))
        }
    }

    @Throws(JSONException::class)
    fun setValue(classObject: String? = null,
                        fieldIdentifier: String?,
                        value: Any?): String {
        // Example: stored {"a":1}, field "b", value 2 saves {"a":1,"b":2}; with nothing stored it
        // saves {"b":2}.
        var o = JSONObject("{}")
        if (classObject != null) {
            o = JSONObject(classObject)
        }
        if (fieldIdentifier != null) {
            // With a null value, JSONObject.put removes the key.
            o.put(fieldIdentifier, value)
        }
        SharedPrefUtils.saveGenericObject(mactivity, o.toString())
        return o.toString()
    }

    fun setCallback(callbackName: String?, response: PostCallResponse) {
        // evaluateJavascript must run on the UI thread, while bridge calls arrive on a different
        // thread.
        mactivity.runOnUiThread {
            // Empty names and the literal "undefined" from JavaScript are skipped; the response
            // goes into the script through its string form.
            if (!callbackName.isNullOrEmpty() && callbackName != "undefined") {
                mactivity.binding.webContainer.evaluateJavascript(
                    "javascript: $callbackName($response)", null
                )
            }
        }
    }
}
