package com.drarano

import com.drarano.dnsresolve.LiftDocument
import com.drarano.engine.MihomoDocument

// Maps a built Mihomo document to the lift document of its effective YAML.
internal object MihomoDocumentToLift : Function1<MihomoDocument, LiftDocument> {
    override fun invoke(document: MihomoDocument): LiftDocument = LiftDocument.mihomo(document.effectiveYaml)
}
