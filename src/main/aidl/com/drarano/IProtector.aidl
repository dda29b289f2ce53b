package com.drarano;

/** Protects a socket of the engine process from the VPN; called from :engine into the service. */
interface IProtector {
    boolean protect(in ParcelFileDescriptor fd);
}
