package app.datastore

import android.content.Context
import java.io.File

/**
 * Gets the File for the DataStore with the given name.
 *
 * @receiver The context in which the DataStore is used.
 * @param fileName The name of the DataStore file.
 * @return The DataStore file.
 */
internal fun Context.getDataStoreFile(fileName: String): File {
    // Uses applicationContext, so the path is the same whichever Context calls this.
    return File(applicationContext.filesDir, "datastore/$fileName")
}
