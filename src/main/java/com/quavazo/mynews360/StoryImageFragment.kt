/*
 * Shows one image from a story's media, with its position as "n/count", and opens the full image
 * viewer when tapped. The story id and media position arrive through arguments set by newInstance.
 * onCreate resolves the id against the shared story reader list, and onCreateView uses the result.
 * If the id is empty or not found, _currentStory stays null and the inflated layout is returned
 * without an image, count or click handling.
 */
package com.quavazo.mynews360

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.SmartImageViewDl
import kotlin.jvm.JvmStatic

class StoryImageFragment : MyNewsFragment() {
  private var listener: OnFragmentInteractionListener? = null
  private var _currentStory: Story? = null
  private var storyId: String = ""
  private var pos: Int = 0
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    if (args != null) {
      // An empty id skips the lookup entirely.
      storyId = args.getString("CurrentStoryId", "")
      pos = args.getInt("Pos", 0)
      if (storyId.length > 0) {
        // A linear scan in which the first match wins; null ad placeholders are skipped.
        for (i in 0 until MyNewsApp.getCurrentStoryReaderList().size) {
          if (MyNewsApp.getCurrentStoryReaderList()[i] != null) {
            val thisStory = MyNewsApp.getCurrentStoryReaderList()[i]
            if (storyId == thisStory?.id) {
              _currentStory = thisStory
              break
            }
          }
        }
      }
    }
  }
  
  override fun getTrackingName(): GTracker? {
    return GTracker.doNotUseThis("NoTracky!")
  }
  
  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_story_image, container, false)
    if (_currentStory != null) {
      var dlView: SmartImageViewDl = view.findViewById(R.id.storyImage) as SmartImageViewDl
      // pos is expected to index into this story's media list.
      dlView.setUrl(_currentStory?.media?.get(pos)?.getBitmapPath(ImageSize.MEDIUM_96), true, true, true)
      dlView = view.findViewById(R.id.storyImage) as SmartImageViewDl
      dlView.visibility = View.VISIBLE

      val count = _currentStory?.media?.size ?: 0
      val txt: TextView = view.findViewById(R.id.txtCount) as TextView
      // pos is zero-based, so pos 0 of five images shows "1/5".
      txt.text = "${pos+1}/${count}"

      view.findViewById<SmartImageViewDl>(R.id.storyImage).setOnClickListener(object:View.OnClickListener{
        override fun onClick(view: View?) {
          val args = Bundle()
          args.putString("com.quavazo.mynews360.StoryId", _currentStory?.id)
          // Only the story id is passed on, not the tapped image's position.
          ActivityLauncher.launchWithBackstack(context, NewsImageViewerActivity::class.java, args)
        }
      })
    }

    return view
  }

  fun onButtonPressed(uri: Uri) {
    listener?.onFragmentInteraction(uri)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
  }

  override fun onDetach() {
    super.onDetach()
    // Cleared on detach, so onButtonPressed does nothing after that.
    listener = null
  }

  interface OnFragmentInteractionListener {
    fun onFragmentInteraction(uri: Uri)
  }

  companion object {
    @JvmStatic
    fun newInstance(storyId: String, position: Int): StoryImageFragment {
      val interFrag = StoryImageFragment()
      val args = Bundle()
      args.putString("CurrentStoryId", storyId)
      args.putInt("Pos", position)
      interFrag.arguments = args
      return interFrag
    }
  }
}
