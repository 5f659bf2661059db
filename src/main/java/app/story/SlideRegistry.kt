package app.story

import ga.Story

class SlideRegistry {
    var slides = ArrayList<Story>()

    companion object {
        @Volatile
        var instance = SlideRegistry()
    }
}
