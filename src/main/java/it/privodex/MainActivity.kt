package it.privodex

import android.bluetooth.BluetoothSocket
import java.io.OutputStream

/**
 * Top-level values are shared across the whole process, not per activity.
 */
private var isRedirected: Boolean = false

var message: String = ""
var btsocket: BluetoothSocket? = null
var outputStream: OutputStream? = null
