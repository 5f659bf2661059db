/*
 * Checks that getDataStoreFile("prefs") resolves to a file named "prefs" in a "datastore"
 * directory under the app's filesDir.
 */
package app.datastore

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataStoreFilesTest {
    @Test
    fun fileLiesUnderFilesDirDatastore() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(File(File(app.filesDir, "datastore"), "prefs"), app.getDataStoreFile("prefs"))
    }
}
