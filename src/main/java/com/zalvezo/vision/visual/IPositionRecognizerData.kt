package com.zalvezo.vision.visual

/**
 * Empty base type for position recognizer inputs.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
abstract class `IPositionRecognizer$Data`
