package actions

/** The app's answer to StoryCallback.handleStory for a story with a deep link. */
enum class StoryAction { OPEN_STORY_BY_DEFAULT, IGNORE_PRESENTING_STORY }
