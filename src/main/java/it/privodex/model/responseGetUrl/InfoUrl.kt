/*
 * Gson-mapped info flag and message, defaulting to unavailable and empty.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class InfoUrl(
    @SerializedName("infoAvailable") var infoAvailable: Boolean = false,
    @SerializedName("infoMessage") var infoMessage: String? = "",
)
