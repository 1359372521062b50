package it.privodex.model

import org.json.JSONObject

/**
 * The user the web page hands to the JavaScript bridge; only the username is read, and it is null
 * when the JSON has none.
 */
class User(json: JSONObject) {
    /**
     * getString throws when the key is missing, hence the has check.
     */
    var username: String? = if (json.has("username")) json.getString("username") else null
}
