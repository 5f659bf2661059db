/*
 * Turns a React Native settings map into an RTGAffirmConfig by a JSON round trip, then passes it
 * to the Affirm SDK's global initialisation.
 */
package com.lanbetor.affirm

import com.affirm.android.Affirm
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val LOG_LEVEL_PROD = "LOG_PROD"
private const val PRODUCTION_ENV = "PRODUCTION"

@Serializable
data class RTGAffirmConfig(
    val sdkKey: String,
    val merchantName: String,
    val environment: String,
    val logLevel: String,
    val location: String
)

/**
 * Affirm is initialised from these settings before any checkout or promotion request; both Affirm
 * views' `affirmConfig` prop calls this.
 */
fun initializeAffirm(data: ReadableMap?) {
    /**
     * A null map returns without initialising; each value is stringified so the map encodes as
     * JSON strings.
     */
    val serializableMap = data?.toHashMap()?.entries?.associate { it.key to it.value.toString() } ?: return
    /**
     * Extra keys are ignored, but any missing config field makes decoding throw.
     */
    val json = Json { ignoreUnknownKeys = true }
    val config = json.decodeFromString<RTGAffirmConfig>(json.encodeToString(serializableMap))
    Affirm.initialize(
        Affirm.Configuration.Builder(
            config.sdkKey,
            if (config.environment == PRODUCTION_ENV) Affirm.Environment.PRODUCTION else Affirm.Environment.SANDBOX,
        )
            .setMerchantName(config.merchantName)
            .setLogLevel(if (config.logLevel == LOG_LEVEL_PROD) Affirm.LOG_LEVEL_ERROR else Affirm.LOG_LEVEL_DEBUG)
            .setLocation(Affirm.Location.valueOf(config.location))
            .build()
    )
}
