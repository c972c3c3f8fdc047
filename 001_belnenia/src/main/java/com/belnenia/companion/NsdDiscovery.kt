package com.belnenia.companion

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.belnenia.shared.ProtocolConstants
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** A TV found on the LAN: its advertised service name and the address of its HTTP API. */
data class DiscoveredTv(val name: String, val host: String, val port: Int)

/** Finds JasmaTV boards advertised over NSD; found services are resolved and listed, lost ones dropped. */
class NsdDiscovery(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private val _devices = MutableStateFlow<List<DiscoveredTv>>(emptyList())
    val devices: StateFlow<List<DiscoveredTv>> = _devices.asStateFlow()
    private var running = false

    private val listener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            running = false
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

        override fun onServiceFound(info: NsdServiceInfo) {
            nsdManager?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceResolved(info: NsdServiceInfo) {
                    val host = info.host?.hostAddress ?: return
                    val tv = DiscoveredTv(info.serviceName, host, info.port)
                    _devices.update { list -> list.filterNot { it.name == tv.name } + tv }
                }
            })
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            _devices.update { list -> list.filterNot { it.name == info.serviceName } }
        }
    }

    fun start() {
        val manager = nsdManager ?: return
        if (running) return
        running = true
        runCatching { manager.discoverServices(ProtocolConstants.NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { running = false }
    }

    fun stop() {
        if (!running) return
        running = false
        runCatching { nsdManager?.stopServiceDiscovery(listener) }
    }
}
