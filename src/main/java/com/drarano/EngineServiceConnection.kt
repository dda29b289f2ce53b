package com.drarano

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// ServiceConnection that releases the latch bindEngineService() waits on once
// the binding is established. Ref.ObjectRef is the mutable cell that carries
// the bound interface back to the caller.
internal class EngineServiceConnection(
    private val svc: Ref.ObjectRef<IEngineService?>,
    private val service: TunVpnService,
    private val latch: CountDownLatch,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        svc.element = IEngineService.Stub.asInterface(binder)
        service.engineService = (svc.element)
        // The latch is released after both fields hold the interface, so a waiting caller can read
        // it at once.
        latch.countDown()
    }

    /**
     * A disconnect clears only the service field; svc.element keeps the old interface and the
     * latch is untouched.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        Log.w("TunVpnService", "EngineService disconnected unexpectedly")
        service.engineService = null
    }
}
