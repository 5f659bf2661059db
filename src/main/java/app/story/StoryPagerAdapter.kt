/*
 * Feeds ViewPager2 one StoryPageFragment per Story. createFragment reads the adapter's settings at
 * the moment a page is built, so later changes reach only pages built afterwards. audioControl and
 * urlPresentationBehaviour must be assigned before the first page is built, or the lateinit access
 * throws.
 */
package app.story

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.calbedex.android_sdk.ui.slider.StoryPageFragment
import entity.StoryGroup
import model.Story
import oa.DynamicData
import oa.ExperienceType
import oa.LinkBehaviour
import java.lang.ref.WeakReference

internal class StoryPagerAdapter : FragmentStateAdapter {
    private val slideList = ArrayList<Story>()

    var slides: List<Story>
        set(value) {
            // The setter copies into the private list, so later edits to the caller's list don't
            // change the item count; it sends no change notification to the pager itself.
            slideList.clear()

            if (value.isNotEmpty()) {
                slideList.addAll(value)
            }
        }

        get() = slideList

    /**
     * Held weakly so the adapter doesn't keep the controls alive; the same reference is handed to
     * every page.
     */
    val pagerListener: WeakReference<StoryControls>?
    var presentationId: String? = null
    var selectedIndex: Int? = null
    var storyOptions: StoryGroup? = null
    private lateinit var _audioControl: StoryAudioState
    var audioControl: StoryAudioState
        get() = _audioControl
        set(value) {
            _audioControl = value
        }
    private lateinit var _urlPresentationBehaviour: LinkBehaviour
    var urlPresentationBehaviour: LinkBehaviour
        get() = _urlPresentationBehaviour
        set(value) {
            _urlPresentationBehaviour = value
        }
    var pageBehaviours: Array<DynamicData>? = null
    var presentationMode: ExperienceType? = null
    var pageSpacingStart: Int = 0
    var pageSpacingEnd: Int = 0

    internal constructor(activity: AppCompatActivity, pagerListener: WeakReference<StoryControls>?) : super(activity) {
        this.pagerListener = pagerListener
    }

    internal constructor(fragment: Fragment, pagerListener: WeakReference<StoryControls>?) : super(fragment) {
        this.pagerListener = pagerListener
    }

    override fun getItemCount(): Int = slides.size

    override fun createFragment(position: Int): Fragment {
        val slide = slides[position]
        // Only the page whose position equals selectedIndex is marked selected; a null
        // selectedIndex marks none.
        val selected = selectedIndex == position

        // A missing presentationMode falls back to STORY.
        return StoryPageFragment.newInstance(
            slide,
            presentationId,
            position,
            selected,
            storyOptions,
            audioControl,
            _urlPresentationBehaviour,
            pagerListener,
            pageBehaviours,
            presentationMode ?: ExperienceType.STORY,
            pageSpacingStart,
            pageSpacingEnd,
        )
    }
}
