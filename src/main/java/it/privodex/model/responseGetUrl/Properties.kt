/*
 * Gson-mapped app name and URL, with the name read from the app_name key.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class Properties(
    @SerializedName("app_name") var appName: String? = "",
    @SerializedName("url") var url: String? = ""
)
