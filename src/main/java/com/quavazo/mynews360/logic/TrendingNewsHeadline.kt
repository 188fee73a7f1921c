/*
 * A row view that shows one trending headline and, when tapped, opens StoryActivity for its story
 * id with tracking data added to the launch bundle. highlight and removeHighlight switch the text
 * between red bold and black normal. hideDivider removes the divider line together with the space
 * it took.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.quavazo.mynews360.StoryActivity
import com.quavazo.mynews360.databinding.TrendingNewsHeadlineBinding

class TrendingNewsHeadline constructor(private val storyId: String, headline: String,
                                       private val ctx: Context, attributeSet: AttributeSet? = null,
                                       defStyleAttr: Int = 0) : ConstraintLayout(ctx, attributeSet, defStyleAttr) {
    /**
     * Inflated with this view as parent, so the layout becomes its child. It is declared above
     * init, which runs after it and needs it.
     */
    private var binding = TrendingNewsHeadlineBinding.inflate(LayoutInflater.from(ctx), this)

    /**
     * Layout-inflation constructors: they show an empty headline, and a tap launches the story
     * screen with an empty story id.
     */
    constructor(ctx: Context) : this("", "", ctx)
    constructor(ctx: Context, attributeSet: AttributeSet) : this("", "", ctx, attributeSet)
    constructor(ctx: Context, attributeSet: AttributeSet, defStyleAttr: Int) : this("", "", ctx, attributeSet, defStyleAttr)

    init {
        binding.headline.text = headline
        binding.headline.setOnClickListener { _ ->
            val b = Bundle()
            b.putString("com.quavazo.mynews360.StoryId", storyId)
            // Adds the story-reader tracking values to the same bundle the activity receives.
            GTracker.for360(Tracking.Name360.STORY_READER).addTo(b)
            ActivityLauncher.launchWithBackstack(ctx, StoryActivity::class.java, b)
        }
    }

    fun highlight() {
        binding.headline.setTextColor(Color.RED)
        binding.headline.setTypeface(null, Typeface.BOLD)
    }

    fun removeHighlight() {
        binding.headline.setTextColor(Color.BLACK)
        binding.headline.setTypeface(null, Typeface.NORMAL)
    }

    fun hideDivider() {
        // GONE rather than INVISIBLE, so the row also gives up the divider's space.
        binding.divider.visibility = View.GONE
    }
}
