/*
 * Checks that IdentityUriTransformer, used as a UriTransformer, returns the very Uri instance it
 * is given, with null as the second argument.
 */
package app.transform

import android.net.Uri
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityUriTransformerTest {
    @Test
    fun handsBackTheSameUri() {
        val uri = Uri.parse("https://example.test/story?id=1")
        val transformer: UriTransformer = IdentityUriTransformer
        assertSame(uri, transformer.transform(uri, null))
    }
}
