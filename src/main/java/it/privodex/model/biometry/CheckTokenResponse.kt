/*
 * Gson-mapped check-token result holding outcome code, descriptions, data and session token; every
 * parameter has a default, so keys missing from the JSON keep those defaults.
 */
package it.privodex.model.biometry

import com.google.gson.annotations.SerializedName

class CheckTokenResponse(
    @SerializedName("descrizione") var descrizione: String? = "",
    @SerializedName("data") var data: String? = "",
    @SerializedName("codiceEsito") var codiceEsito: Int? = null,
    @SerializedName("sessionToken") var sessionToken: String? = null,
    @SerializedName("descrizioneEsito") var descrizioneEsito: String? = "",
)
