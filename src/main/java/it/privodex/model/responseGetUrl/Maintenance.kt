/*
 * Gson-mapped service availability flag and maintenance message, defaulting to unavailable with
 * empty text.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class Maintenance(
    @SerializedName("maintenanceMessage") var maintenanceMessage: String? = "",
    @SerializedName("serviceAvailable") var serviceAvailable: Boolean = false,
)
