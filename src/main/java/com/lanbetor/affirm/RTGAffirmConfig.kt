package com.lanbetor.affirm

import kotlinx.serialization.Serializable

/**
 * Every field is required; decoding fails when any one is absent.
 */
@Serializable
data class RTGAffirmConfig(
    val sdkKey: String,
    val merchantName: String,
    val environment: String,
    val logLevel: String,
    val location: String
)
