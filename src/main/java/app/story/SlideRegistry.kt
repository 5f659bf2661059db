/*
 * Shares one mutable list of Story slides through a replaceable companion instance.
 */
package app.story

import model.Story

class SlideRegistry {
    var slides = ArrayList<Story>()

    companion object {
        @Volatile
        var instance = SlideRegistry()
    }
}
