package com.drarano.vpn

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * The other half of the TUN the host lacks: the engine takes the descriptor over with
 * [ParcelFileDescriptor.detachFd], which on the JVM needs Android's `FileDescriptor` internals.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = getFd()
}
