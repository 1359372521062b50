package it.privodex

class PrinterSupport {
    object Printer {
        /**
         * These are mutable vars, so the codes 0, 1 and 2 can be changed at runtime.
         */
        var FAMOCO = 0
        var MOBIPRINT = 1
        var OTHER = 2
    }

    companion object {
        /**
         * Currently does nothing.
         */
        fun init(activity: MainActivity) {
            // Add here initialization code to enable a printer
        }
    }
}
