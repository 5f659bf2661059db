package app.stories

/** FIXED: one row of items of a set height; DYNAMIC: items take the height they need. */
enum class WidgetLayout { FIXED, DYNAMIC }
