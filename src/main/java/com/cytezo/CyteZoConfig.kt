package com.cytezo

import org.json.JSONObject

/**
 * The `config` prop of CyteZoView, as JavaScript passes it:
 * `{ads, placement, actions: [{type, data}], customParams: [{key, value}], fonts: [{name, url}],
 * playbackOption, audioOption}`. Every part is optional.
 */
class CyteZoConfig(private val values: Map<String, Any?>) {

    /** An integration for the story pages; its data is a JSON object. */
    class Action(private val type: String, private val data: String) {
        fun type(): String = type
        fun data(): String = data
    }

    /**
     * A map-valued "ads" is passed on as JSON text; any other value as its toString.
     */
    fun ads(): String? = values["ads"]?.let { if (it is Map<*, *>) JSONObject(it).toString() else it.toString() }

    fun placement(): String? = values["placement"] as? String

    fun actions(): List<Action> = list("actions").map {
        val data = it["data"]
        // A missing type becomes the text "null"; missing data becomes the empty JSON object "{}".
        Action(it["type"].toString(), if (data is Map<*, *>) JSONObject(data).toString() else data?.toString() ?: "{}")
    }

    fun customParams(): List<Map<*, *>> = list("customParams")

    fun fonts(): List<Map<*, *>> = list("fonts")

    fun playbackOption(): String? = values["playbackOption"] as? String

    fun audioOption(): String? = values["audioOption"] as? String

    /**
     * Entries that are not maps are dropped; a missing or non-list value gives an empty list.
     */
    private fun list(key: String): List<Map<*, *>> = (values[key] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
}
