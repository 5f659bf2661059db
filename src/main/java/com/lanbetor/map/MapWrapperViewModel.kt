/*
 * Holds the map's state in LiveData: a store list, user and truck positions, the selected store
 * number and a button offset. Data arriving as React Native bridge maps is turned into string
 * maps, encoded to JSON and decoded into the serializable location classes. Parse failures are
 * logged with FS.log_d rather than thrown. Setters assign .value, so they must run on the main
 * thread.
 */
package com.lanbetor.map

import com.google.android.gms.maps.model.Marker
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.fullstory.FS
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MapWrapperViewModel : ViewModel() {
    val currentData by lazy {
        MutableLiveData<List<StoreLocation>>()
    }

    val currentButtonOffset by lazy { MutableLiveData<Int>() }
    val selectedValue by lazy { MutableLiveData<String>() }
    val userLocation by lazy { MutableLiveData<RTGLocation>() }
    val truckLocation by lazy { MutableLiveData<RTGLocation>() }
    /**
     * A plain field, not LiveData, so replacing the markers notifies no one.
     */
    var currentMarkers: List<Marker> = mutableListOf()

    /**
     * Empty until the first updateData call sets currentData.
     */
    val currentStoreList: List<StoreLocation>
        get() = currentData.value ?: listOf()

    /**
     * Returns the first store whose number matches, or null if none matches or no data has arrived
     * yet.
     */
    fun getSelectedCoordinates(storeNumber: String): StoreLocation? {
        return currentStoreList.find { it.storeNumber == storeNumber }
    }

    fun setCurrentLocation(location: ReadableMap) {
        try {
            val data = location.toHashMap()
            // Every value becomes its toString form, so a null entry becomes the text "null".
            val mappedData = data.map { it.key.toString() to it.value.toString() }.toMap()
            val json = Json.encodeToString(mappedData)
            // The default Json rejects unknown keys, so any extra field throws and leaves
            // userLocation unchanged.
            val converted = Json.decodeFromString<RTGLocation>(json)
            userLocation.value = converted
        } catch (e: Exception) {
            FS.log_d(
                "Native RTG Exception",
                "Exception parsing the json data" + e
            )
        }
    }

    fun setMarkers(markers: List<Marker>) {
        currentMarkers = markers
    }

    fun setSelected(selected: String) {
        // Skipping equal values keeps observers from firing again for a repeated selection.
        if (selected != selectedValue.value) {
            selectedValue.value = selected
        }
    }

    /**
     * Same conversion as setCurrentLocation, but the result goes to truckLocation.
     */
    fun setTruckLocation(location: ReadableMap) {
        try {
            val data = location.toHashMap()
            val mappedData = data.map { it.key.toString() to it.value.toString() }.toMap()
            val json = Json.encodeToString(mappedData)
            val converted = Json.decodeFromString<RTGLocation>(json)
            truckLocation.value = converted
        } catch (e: Exception) {
            FS.log_d(
                "Native RTG Exception",
                "Exception parsing the json data" + e
            )
        }
    }

    fun updateButtonOffset(value: Int) {
        currentButtonOffset.value = value
    }

    fun updateData(data: ReadableArray) {
        data.toArrayList()
        // Each element converts on its own, and mapNotNull drops failures, so the result can be
        // shorter than the input.
        val result = data.toArrayList().mapNotNull {
            try {
                val mappedData =
                    (it as? HashMap<*, *>)?.map { entry -> entry.key.toString() to entry.value.toString() }
                        ?.toMap()
                val json = Json.encodeToString(mappedData)
                Json.decodeFromString<StoreLocation>(json)
            } catch (e: Exception) {
                FS.log_d(
                    "Native RTG Exception",
                    "Exception parsing the json data" + e
                )
                null
            }
        }
        // List equality compares the StoreLocation fields, so an identical payload does not
        // re-notify observers.
        if (currentData.value != result) {
            currentData.value = result
        }
    }
}
