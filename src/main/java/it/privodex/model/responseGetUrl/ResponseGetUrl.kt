/*
 * Root Gson model of the URL response, combining version, maintenance, properties and info objects
 * with external-open URLs, a timestamp and a session-cleaning flag; nested objects default to
 * fresh instances when their keys are absent.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class ResponseGetUrl(
    @SerializedName("url_external_open") var urlExternalOpen: ArrayList<String> = arrayListOf(),
    @SerializedName("version") var version: VersionUrl = VersionUrl(),
    @SerializedName("maintenance") var maintenance: Maintenance = Maintenance(),
    @SerializedName("properties") var properties: Properties = Properties(),
    @SerializedName("info") var info: InfoUrl = InfoUrl(),
    @SerializedName("timestamp") var timestamp: String? = "",
    @SerializedName("cleanSessionOnClose") var cleanSessionOnClose: Boolean = false,
)
