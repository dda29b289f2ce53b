package com.drarano.engine

/**
 * Документ не удалось записать в перевозчик или прочитать из него.
 */
class DocumentCarrierException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
