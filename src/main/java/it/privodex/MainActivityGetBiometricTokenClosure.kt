/*
 * Handles the getBiometricToken reply. When the reply has codiceEsito 0 and the user has a
 * username, it stores the username; it stores the token only if data came back. The page callback
 * receives the code held in codiceEsitoRef together with empty data.
 */
package it.privodex

import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.security.SharedPrefUtils
import java.util.concurrent.atomic.AtomicReference

internal class MainActivityGetBiometricTokenClosure(
    private val user: User,
    private val activity: MainActivity,
    private val codiceEsitoRef: AtomicReference<Int?>,
    private val nomeFunzioneBack : String?,
    ) : Function1<CheckTokenResponse, Unit> {
    override fun invoke(checkTokenResponse: CheckTokenResponse) {
        if (user.username != null && checkTokenResponse.codiceEsito != null && checkTokenResponse.codiceEsito == 0) {
            // The username is saved even when no token follows. In that case the code stays at its
            // starting value, -1 as MainActivity passes it.
            SharedPrefUtils.put(activity, activity.CHIAVE_USER, user.username!!)
            if (checkTokenResponse.data != null) {
                SharedPrefUtils.put(activity, "face_id_token", checkTokenResponse.data!!)
                codiceEsitoRef.set(0)
            }
        }

        val esitoCheckToken = PostCallResponse(codiceEsitoRef.get(), "")
        if(nomeFunzioneBack != null && nomeFunzioneBack.isNotEmpty()){
            WebAppInterface(activity).setCallback(nomeFunzioneBack, esitoCheckToken)
        }
    }

}
