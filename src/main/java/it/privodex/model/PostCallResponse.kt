/*
 * Carries a call's outcome code, payload, descriptions and session token; it is serializable, and
 * its JSON-like toString covers only codiceEsito and data.
 */
package it.privodex.model

import java.io.Serializable

class PostCallResponse : Serializable {

    var codiceEsito: Int? = null
    var descrizione: String? = ""
    var descrizioneEsito: String? = ""
    var data: Any? = ""
    var sessionToken: String? = null

    constructor() {}

    constructor(codiceEsito: Int?, data: Any?) {
        this.codiceEsito = codiceEsito
        this.data = data
    }

    constructor(codiceEsito: Int?, data: String?) {
        this.codiceEsito = codiceEsito
        this.data = data
    }

    override fun toString(): String {
        // Only String data gets quotes: code 0 with "ok" yields {"codiceEsito":0, "data":"ok"},
        // while any other value is inserted unquoted via its own toString.
        return if (data is String)
            "{\"codiceEsito\":$codiceEsito, \"data\":\"" + data + "\"}"
        else
            "{\"codiceEsito\":$codiceEsito, \"data\":" + data + "}"
    }

}
