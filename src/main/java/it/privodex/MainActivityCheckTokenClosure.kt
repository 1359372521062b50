/*
 * Turns the checkToken reply into a PostCallResponse that carries the server data, and passes it
 * to the named page callback through WebAppInterface. An empty callback name means nothing is
 * sent.
 */
package it.privodex

import it.privodex.model.PostCallResponse
import it.privodex.model.biometry.CheckTokenResponse

internal class MainActivityCheckTokenClosure(
    private val nomeCallback: String,
    private val activity: MainActivity
) : Function1<CheckTokenResponse, Unit> {
    override fun invoke(checkTokenResponse: CheckTokenResponse) {
        // -1 when the server did not answer codiceEsito 0 or no data came back, otherwise 0.
        val codiceEsito: Int = if (checkTokenResponse.data == null || checkTokenResponse.codiceEsito != 0) {
            -1
        } else {
            0
        }

        // The server data is passed on even when the code is -1.
        val esitoCheckToken = PostCallResponse(codiceEsito, checkTokenResponse.data)
        if (nomeCallback.isNotEmpty()) {
            WebAppInterface(activity).setCallback(nomeCallback, esitoCheckToken)
        }
    }

}
