/*
 * Holds a clickable region on a page and builds it from API JSON; the Room annotations store it in
 * the links table under a generated id. parse(JsonArray) makes each element a Link, tagging it
 * with the given pageId and the time it was read. getRectangle scales the box by dpi and can flip
 * y against the image height, and color maps the type to a drawing color.
 */
package com.quavazo.mynews360.api

import android.graphics.Color
import android.graphics.RectF
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import org.threeten.bp.Instant

//======================================================================
// Func:	Link
//
// Desc:	Holds information of a link from the api call.
//
//======================================================================
@Entity(tableName = "links")
class Link {
    //==========================
    var pageId: String = ""
    var target: String = ""
    var type: Int = 0
    var x: Float = 0f
    var y: Float = 0f
    var width: Float = 0f
    var height: Float = 0f
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    /**
     * Set by parse; reading it on a Link made any other way before it is assigned throws.
     */
    lateinit var retrievedDate: Instant
    enum class LinkType(val linkTypeValue: Int) {
        HTTP(0), JUMP(1), STORY(2), EMAIL(3);
    }

    /**
     * Any type other than HTTP, EMAIL or JUMP, including STORY and unknown values, is yellow.
     */
    val color: Int
        get() = when (type) {
            LinkType.HTTP.linkTypeValue -> Color.BLUE
            LinkType.EMAIL.linkTypeValue -> Color.GREEN
            LinkType.JUMP.linkTypeValue -> Color.RED
            else -> if (type == LinkType.STORY.linkTypeValue) {
                Color.YELLOW
            } else {
                Color.YELLOW
            }
        }

    fun getRectangle(): RectF {
        return getRectangle(1.0F, 0)
    }

    /**
     * When imageHeight > 0, the scaled y is measured up from the image bottom and the box sits
     * below that line. Example: dpi 2, y 10, height 5, imageHeight 100 gives top 100 − 20 − 10 =
     * 70 and bottom 80. With imageHeight 0 and dpi 1, as in getRectangle(), top is y − height and
     * bottom is y.
     */
    fun getRectangle(dpi: Float, imageHeight: Int): RectF {
        val linkHeight: Float = height * dpi
        val linkWidth: Float = width * dpi
        var top: Float = y
        val left = x * dpi
        val right: Float = left + linkWidth
        if (imageHeight > 0){
            top =  imageHeight - top * dpi
        }
        top -= linkHeight
        val bottom: Float = top + linkHeight
        return RectF(left, top, right, bottom)
    }

    companion object {
        /**
         * Any missing or mistyped field returns null rather than a partly filled link.
         */
        fun parse(json: JsonObject?, pageId: String): Link? {
            if (json == null) {
                return null
            }
            val link = Link()
            var type = 0
            var target = ""
            var x = 0f
            var y = 0f
            var width = 0f
            var height = 0f
            try {
                type = json.getInt("LinkType")
                target = json.getString("LinkTarget")
                x = json.getFloat("X")
                y = json.getFloat("Y")
                width = json.getFloat("Width")
                height = json.getFloat("Height")
            } catch (e: Exception) {
                return null
            }
            link.pageId = pageId
            link.type = type
            link.target = target
            link.x = x
            link.y = y
            link.width = width
            link.height = height
            link.retrievedDate = Instant.now()
            return link
        }

        /**
         * An element that is not an object makes the whole result null; links that fail parse are
         * skipped.
         */
        fun parse(jsonArray: JsonArray?, pageId: String): ArrayList<Link>? {
            if (jsonArray == null) {
                return null
            }
            val links = ArrayList<Link>()
            try {
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val json = jsonArray.getJsonObject(i) ?: return null
                    val link = parse(json, pageId) ?: continue
                    links.add(link)
                }
            } catch (e: Exception) {
                return null
            }
            return links
        }
    }
} //======================================================================
