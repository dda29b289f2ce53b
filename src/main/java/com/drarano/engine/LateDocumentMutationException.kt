package com.drarano.engine

/**
 * Сохранённый документ изменился после того, как был согласован для запуска.
 */
class LateDocumentMutationException(message: String) : IllegalStateException(message)
