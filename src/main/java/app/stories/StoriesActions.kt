/*
 * Gives the story at a list position, or null.
 */
package app.stories

import model.Story

interface StoriesActions {
    fun getStory(position: Int): Story?
}
