/*
 * Turns category JSON from the category list endpoint into Category objects. downloadCategories
 * makes one request and hands the array to parse(JsonArray), which keeps each element that
 * parse(JsonObject) accepts. Name and description are kept raw and decoded on each read; -1 marks
 * a category with no known parent.
 */
package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Utils

//======================================================================
// Func:	Category
//
// Desc:	represents a category of stories from the api
//
//======================================================================
class Category {

    //==========================
    var id: Long = 0
        private set
    var publisherId = ""
        private set
    private var _name = ""
    private var _description = ""
    /**
     * -1 means no parent is known; hasParentId tests against this value.
     */
    var parentId = PARENT_CATEGORY_ID_UNKNOWN.toLong()
        private set
    /**
     * Not filled by parse; starts empty for each Category.
     */
    val top25Stories: MutableList<MyNewsStory> = ArrayList() // where we store stories from top25 call

    fun getName() = Utils.decodeAndUnescape(_name)

    fun getDescription() = Utils.decodeAndUnescape(_description)

    fun hasParentId() = parentId != PARENT_CATEGORY_ID_UNKNOWN.toLong()

    companion object {
        private const val PARENT_CATEGORY_ID_UNKNOWN = -1
        private const val CATEGORY_URL = "category/list/get/"

        // Any missing or mistyped required field returns null. ParentId alone is read with -1 as
        // its fallback, so a category without it still parses.
        fun parse(json: JsonObject?): Category? {
            if (json == null) {
                return null
            }
            val category = Category()
            var id: Long = 0
            var publisherId = ""
            var name = ""
            var description = ""
            var parentId: Long = 0
            try {
                id = json.getLong("Id")
                publisherId = json.getString("PublisherId")
                name = json.getString("Name")
                description = json.getString("Description")
                parentId =
                    json.getLong("ParentId", PARENT_CATEGORY_ID_UNKNOWN.toLong())!!
            } catch (e: Exception) {
                return null
            }
            category.id = id
            category.publisherId = publisherId
            category._name = name
            category._description = description
            category.parentId = parentId
            return category
        }

        // Null if the array is null or an element is not an object; categories that fail parse are
        // dropped. Example: three elements where the middle one lacks Id give a list of two.
        fun parse(jsonArray: JsonArray?): List<Category>? {
            if (jsonArray == null) {
                return null
            }
            val categories: MutableList<Category> = ArrayList()
            try {
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val json = jsonArray.getJsonObject(i) ?: return null
                    val category = parse(json) ?: continue
                    categories.add(category)
                }
            } catch (e: Exception) {
                return null
            }
            return categories
        }

        //==========================
        // public methods
        fun downloadCategories(): List<Category>? {
            // Returns null both when the download yields no array and when parsing fails, so
            // callers cannot tell these cases apart.
            val builder = ApiMyNews(CATEGORY_URL, false)
            val jsonArray = builder.downloadAsJsonArray()
            return if (jsonArray != null) {
                parse(jsonArray)
            } else null
        }
    }
} //======================================================================
