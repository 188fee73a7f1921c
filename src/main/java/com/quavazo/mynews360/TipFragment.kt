/*
 * Shows one page of the app-usage tips: an image and its spoken description, both picked by a
 * TipType. The caller builds the fragment through newInstance, which stores the type in the
 * arguments Bundle under "tip_type". onCreate reads it back into type, and onViewCreated maps it
 * onto the tipImage view. A missing type leaves the image empty and uses a generic description.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import kotlin.jvm.JvmStatic

class TipFragment : Fragment() {
    /**
     * Each constant carries an Int value, but this fragment keys its image and text on the
     * constant itself.
     */
    enum class TipType (val value: Int){
        MTS_WELCOME (1),
        MTS_FIND_TEAMS (2),
        LOCATION_SERVICES (3),
        MTS_NOTIFICATIONS (4),
        MN360_WELCOME (5),
        MN360_SETTINGS (6),
        MN360_NOTIFICATIONS (7)
    }

    /**
     * Stays null until onCreate reads the arguments, and stays null for an instance built without
     * them, so both lookups below fall to their else branch.
     */
    private var type: TipType? = null

    companion object {
        @JvmStatic
        fun newInstance(type: TipType): TipFragment {
            val fragment = TipFragment()
            val args = Bundle()
            // The key must match the one read in onCreate. The enum is Serializable, so the type
            // survives in the arguments when the fragment is recreated.
            args.putSerializable("tip_type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The non-null cast needs a TipType under this key, as newInstance puts there. A
            // Bundle without it makes the cast throw rather than leave type null.
            type = it.getSerializable("tip_type") as TipType
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of the seven constants has its own drawable, so the else branch is reached only
        // when type is null.
        view.findViewById<ImageView>(R.id.tipImage).setImageDrawable(when (type){
            TipType.MTS_WELCOME -> resources.getDrawable(R.drawable.tips_mts_welcome, null)
            TipType.MTS_FIND_TEAMS -> resources.getDrawable(R.drawable.tips_mts_find, null)
            TipType.MN360_WELCOME -> resources.getDrawable(R.drawable.tips_360_welcome, null)
            TipType.MN360_SETTINGS -> resources.getDrawable(R.drawable.tips_360_personalize, null)
            TipType.LOCATION_SERVICES -> resources.getDrawable(R.drawable.tips_locationservices, null)
            TipType.MTS_NOTIFICATIONS -> resources.getDrawable(R.drawable.tips_mts_notes, null)
            TipType.MN360_NOTIFICATIONS -> resources.getDrawable(R.drawable.tips_360_notifications, null)
            else -> null
        })
        // Sets the accessibility text with the same mapping as the image. A null type gets the
        // fixed English fallback instead of a string resource.
        view.findViewById<ImageView>(R.id.tipImage).contentDescription = when (type) {
            TipType.MTS_WELCOME -> getString(R.string.tip_mts_welcome)
            TipType.MTS_FIND_TEAMS -> getString(R.string.tip_mts_find)
            TipType.MN360_WELCOME -> getString(R.string.tip_mn360_welcome)
            TipType.MN360_SETTINGS -> getString(R.string.tip_mn360_personalize)
            TipType.LOCATION_SERVICES -> getString(R.string.tip_location_services)
            TipType.MTS_NOTIFICATIONS -> getString(R.string.tip_mts_notifications)
            TipType.MN360_NOTIFICATIONS -> getString(R.string.tip_mn360_notifications)
            else -> "App usage tip"
        }
    }
}
