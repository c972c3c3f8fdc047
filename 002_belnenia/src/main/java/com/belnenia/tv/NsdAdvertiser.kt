package com.belnenia.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.belnenia.shared.ProtocolConstants

/** Advertises this TV on the LAN as "JasmaTV-<mosque name>" so the phone companion finds it. */
class NsdAdvertiser(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private var listener: NsdManager.RegistrationListener? = null
    private var registeredName: String? = null
    private var registeredPort = 0

    /** Registers the service, or re-registers it when the name or port changed. */
    fun register(mosqueName: String, port: Int) {
        val manager = nsdManager ?: return
        val name = ProtocolConstants.NSD_SERVICE_NAME_PREFIX + mosqueName
        if (listener != null && name == registeredName && port == registeredPort) return
        unregister()
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = ProtocolConstants.NSD_SERVICE_TYPE
            setPort(port)
        }
        val newListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, newListener) }.onSuccess {
            listener = newListener
            registeredName = name
            registeredPort = port
        }
    }

    fun unregister() {
        val current = listener ?: return
        listener = null
        registeredName = null
        runCatching { nsdManager?.unregisterService(current) }
    }
}
