package com.belnenia.shared

object ProtocolConstants {
    // NSD Service
    const val NSD_SERVICE_TYPE = "_jwstv._tcp."
    const val NSD_SERVICE_NAME_PREFIX = "JasmaTV-"

    // HTTP Ports
    const val TV_HTTP_PORT = 8765
    const val INSTALLER_HTTP_PORT = 8766

    // ADB Default Port
    const val ADB_DEFAULT_PORT = 5555

    // App Version
    const val APP_VERSION = "1.0.0"
}
