/*
 * Stand-in for libadb-android's AdbMdns (not served by any registry here): finds a device's wireless-debugging
 * service ("_<serviceType>._tcp") with the host's NsdManager and hands each resolved address and port on.
 */
package io.github.muntashirakon.adb.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress

class AdbMdns(context: Context, serviceType: String, private val listener: OnAdbDaemonDiscoveredListener) {
    fun interface OnAdbDaemonDiscoveredListener {
        fun onPortChanged(hostAddress: InetAddress?, port: Int)
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val type = "_$serviceType._tcp"
    private var running = false

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            running = false
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        override fun onServiceLost(info: NsdServiceInfo) {}

        override fun onServiceFound(info: NsdServiceInfo) {
            nsdManager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceResolved(info: NsdServiceInfo) {
                    listener.onPortChanged(info.host, info.port)
                }
            })
        }
    }

    fun start() {
        if (running) return
        running = true
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery)
    }

    fun stop() {
        if (!running) return
        running = false
        nsdManager.stopServiceDiscovery(discovery)
    }
}
