package com.drarano.engine.raw

/**
 * Whether the inserted endpoints would collide with the hand-written document:
 * the listener names and share-listener port are taken by the config ([RawDocumentShape]);
 * the role and neighbor outbounds collide when their tag is already used by an outbound
 * or endpoint of the config.
 */
object InsertionConflict {

    const val LISTENER_NAME_TAKEN = "конфиг занимает имя слушателя приложения"
    const val SHARE_PORT_TAKEN = "порт раздачи занят конфигом — смените порт в разделе «Режим»"

    fun outboundTagTaken(tag: String): String = "конфиг занимает тег выхода приложения $tag"

    /** The first conflict, or null when everything can be inserted. */
    fun check(shape: RawDocumentShape, set: InsertionSet): String? {
        // Checks run in a fixed order and only the first conflict is returned: listener names,
        // then the share port, then outbound tags.
        if (set.testListener != null && set.testListener in shape.declaredListenerNames)
            return LISTENER_NAME_TAKEN
        if (set.shareListener != null && set.shareListener in shape.declaredListenerNames)
            return LISTENER_NAME_TAKEN
        if (set.sharePort != null && set.sharePort in shape.declaredListenerPorts)
            return SHARE_PORT_TAKEN
        // Outbound and endpoint tags share one namespace here, so an inserted tag clashing with
        // either is reported.
        val occupied = shape.outboundTags + shape.endpointTags
        for (tag in set.roleOutbounds + set.connOutbounds)
            if (tag in occupied) return outboundTagTaken(tag)
        return null
    }
}
