/*
 * Reads bluetooth beacon entries from the publisher beacon list endpoint and keeps them in a cache
 * in the companion object. downloadBeacons fetches and parses once, parse(JsonArray) keeps only
 * the entries that parse(JsonObject) accepts, and hasBeacons reports on the cache without
 * downloading. Name and messages are stored raw and decoded on each read.
 */
package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Utils

//======================================================================
// Func:	Beacon
//
// Desc:	Wrapper around the bluetooth radio beacon api calls.
//
//======================================================================
class Beacon {

    //==========================
    // public data
    // portal ID
    // Beacon
    var portalId: Long = 0
        private set
    var id: String = ""
        private set
    private var _name = ""
    private var _welcomeMsg = ""
    private var _departureMsg = ""

    fun getName() = Utils.decodeAndUnescape(_name)

    fun getWelcomeMsg() = Utils.decodeAndUnescape(_welcomeMsg)

    fun getDepartureMsg() = Utils.decodeAndUnescape(_departureMsg)

    companion object {
        //==========================
        private const val BEACON_URL = "publisher/beacon/list/"
        // Cache shared by all callers; it stays null until a download and parse both succeed, so a
        // failed attempt is retried on the next downloadBeacons call.
        private var beacons: List<Beacon>? = null

        // Returns null for a null object, any missing or mistyped field, or a beacon whose Active
        // flag is false, so only active beacons come out of parsing.
        fun parse(json: JsonObject?): Beacon? {
            if (json == null) {
                return null
            }
            val beacon = Beacon()
            var portalId: Long = 0
            var id: String
            var name = ""
            var welcomeMsg = ""
            var departureMsg = ""
            var active = false
            try {
                portalId = json.getLong("PortalId")
                id = json.getString("BeaconId")
                name = json.getString("Name")
                welcomeMsg = json.getString("WelcomeMsg")
                departureMsg = json.getString("DepartureMsg")
                active = json.getBoolean("Active")
            } catch (e: Exception) {
                return null
            }
            // don't show non-active beacons
            if (!active) {
                return null
            }
            beacon.portalId = portalId
            beacon.id = id
            beacon._name = name
            beacon._welcomeMsg = welcomeMsg
            beacon._departureMsg = departureMsg
            return beacon
        }

        // An element that is not an object makes the whole result null, while beacons that parse
        // rejects are skipped. Example: three elements with one inactive give a list of two.
        fun parse(jsonArray: JsonArray?): List<Beacon>? {
            if (jsonArray == null) {
                return null
            }
            val beacons = ArrayList<Beacon>()
            try {
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val json = jsonArray.getJsonObject(i) ?: return null
                    val beacon = parse(json) ?: continue
                    beacons.add(beacon)
                }
            } catch (e: Exception) {
                return null
            }
            return beacons
        }

        fun downloadBeacons(): List<Beacon>? {
            if (beacons == null) {
                val beaconUrl = BEACON_URL
                val api = Api360(beaconUrl, false)
                val jsonArray = api.downloadAsJsonArray() ?: return null
                beacons = parse(jsonArray)
            }
            return beacons
        }

        // Reads only the cache, so it is false until downloadBeacons has succeeded with at least
        // one active beacon.
        fun hasBeacons(): Boolean {
            return beacons != null && !beacons!!.isEmpty()
        }
    }
} //======================================================================
