/*
 * Holds a font family name paired with its asset font name.
 */
package braronor

class FontFamily(
    val familyName: String,
    val assetsFontName : String
)
