/*
 * Gson-mapped update details: whether an update is available and mandatory, plus its title,
 * message and URL, all defaulting to false or empty strings.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class VersionUrl(
    @SerializedName("updateAvailable") var updateAvailable: Boolean = false,
    @SerializedName("mandatory") var mandatory: Boolean = false,
    @SerializedName("updateMessage") var updateMessage: String = "",
    @SerializedName("updateTitle") var updateTitle: String = "",
    @SerializedName("url") var url: String = "",
)
