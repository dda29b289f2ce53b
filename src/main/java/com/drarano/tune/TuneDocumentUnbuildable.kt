package com.drarano.tune

/** The installed connect-resolver could not build the profile document; the message is the status. */
internal class TuneDocumentUnbuildable(status: String) : IllegalStateException(status)
