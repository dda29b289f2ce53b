/*
 * Gives a Ref's scalar value, or null for collections.
 */
@file:JvmName("YamlShapeKt")

package com.drarano.engine.raw

internal fun YamlShape.Ref.text(): String? = (this as? YamlShape.Scalar)?.value
