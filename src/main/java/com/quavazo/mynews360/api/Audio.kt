package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.Device

//======================================================================
// Func:	Audio
//
// Desc:	Proxy wrapper around the "story audio" API.  This retrieves
//			- text to audio converted document.
//
//======================================================================
object Audio {
    //==========================
    // commands
    private const val AUDIO_URL = "publication/audio/get/"

    //========================================================================
    // Desc:	Calls the story audio api and returns a byte array of the audio
    // file.
    //
    //========================================================================
    fun download(storyId: String): ByteArray {
        // The builder's second argument differs from the other APIs here, which pass false.
        val builder = ApiMyNews(AUDIO_URL, true)
        builder.addParam("story_id", storyId)
        builder.addParam("device_id", Device.getDeviceId())
        // The result is the raw audio bytes, not JSON.
        return builder.download()
    }
}
