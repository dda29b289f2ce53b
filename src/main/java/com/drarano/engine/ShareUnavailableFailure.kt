package com.drarano.engine

/**
 * Typed start failure for an unavailable share. Carries the suppression
 * cause; the message is the status text for that cause.
 */
class ShareUnavailableFailure(val shareCause: ShareSuppression.Cause) :
    Exception(ShareUnavailableDecision.statusText(shareCause))
