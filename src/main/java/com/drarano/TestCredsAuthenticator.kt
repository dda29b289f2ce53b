package com.drarano

import java.net.Authenticator
import java.net.PasswordAuthentication

// Supplies the test SOCKS credentials, only for requests to the local test port.
internal class TestCredsAuthenticator(
    private val testPort: Int,
    private val service: TunVpnService,
) : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication? =
        if (requestingHost == "127.0.0.1" && requestingPort == testPort) {
            PasswordAuthentication(
                service.testSocksUser,
                service.testSocksPass.toCharArray(),
            )
        } else {
            null
        }
}
