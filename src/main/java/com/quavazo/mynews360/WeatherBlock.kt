/*
 * Shows current weather conditions, the temperature, a city or ZIP label and an alert count for
 * the saved ZIP code on the home screen, and lets the user change that ZIP in place. newInstance
 * stores the block size as arguments, and onCreate reads them back. onViewCreated sizes the views
 * differently on tablets and phones, wires the listeners and starts the first fetch. updateWeather
 * loads conditions and alerts into _weather and _weatherAlerts on a background thread, then
 * updateWeatherUI draws them on the UI thread. Tapping the city row switches between the label and
 * the ZIP editor, and confirming a five-digit entry saves it and fetches again.
 */
package com.quavazo.mynews360

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.TextViewCompat

import com.quavazo.mynews360.api.Weather
import com.quavazo.mynews360.api.WeatherAlert
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.SmartImageView
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils

import java.util.Locale

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Home screen view for displaying Weather - and related Weather Alerts - on the HomeScreen.
 */
class WeatherBlock : HomeScreenFragment() {
    /**
     * Null before the first fetch finishes or when the fetch returns nothing; updateWeatherUI then
     * shows the unavailable state, and a click on the block reports false.
     */
    var _weather: Weather? = null
    /**
     * Read from arguments in onCreate; a missing key reads as 0, which gives the root a zero size.
     */
    private var height: Int = 0
    private var width: Int = 0
    /**
     * Replaced as a whole by each fetch; only its size is shown on screen.
     */
    var _weatherAlerts: ArrayList<WeatherAlert> = ArrayList<WeatherAlert>()
    private val DEGREE_SYMBOL: Char = 0x00B0.toChar()
    /**
     * Loaded from PortalSettings in onCreate and replaced when the user confirms a new entry; each
     * fetch uses the value current when updateWeather runs.
     */
    var zipCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        zipCode = PortalSettings.getZipCode()
        //If the frontend set the height and width of the weatherblock, assign those
        arguments?.let {
            width = it.getInt("width")
            height = it.getInt("height")

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_weather_block, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fixed pixel width and height from the arguments replace any size the layout file
        // declares.
        view.layoutParams = LinearLayout.LayoutParams(width, height)
        // Tablets set the image guideline at 0.35 rather than 0.6, scale the image to 80% of the
        // block rather than 50%, use larger alert text and an 81 sp temperature, and move the
        // temperature guideline to 55% of the height.
        if (Device.isTablet()) {
            view.findViewById<Guideline>(R.id.imageTop).setGuidelinePercent(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -4.0f, resources.displayMetrics) / 100)
            view.findViewById<Guideline>(R.id.imageLeft).setGuidelinePercent(0.35f)

            var imWeather = view.findViewById<SmartImageView>(R.id.imWeather)
            val layoutParams: ViewGroup.LayoutParams = imWeather.getLayoutParams()
            // Example: a 400x300 block gives a 320x240 image on a tablet; on a phone the same
            // block gives 200x150.
            layoutParams.width = (width * 0.8).toInt()
            layoutParams.height = (height * 0.8).toInt()
            view.findViewById<SmartImageView>(R.id.imWeather).setLayoutParams(layoutParams)

            TextViewCompat.setTextAppearance(view.findViewById(R.id.txAlerts),
                    android.R.style.TextAppearance_DeviceDefault_Large)
            view.findViewById<TextView>(R.id.txTemp).textSize = 81F

            view.findViewById<Guideline>(R.id.tempTop).setGuidelinePercent(0.55f)
        } else {
            view.findViewById<Guideline>(R.id.imageTop).setGuidelinePercent(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3.0f, resources.displayMetrics) / 100)
            view.findViewById<Guideline>(R.id.imageLeft).setGuidelinePercent(0.6f)
            var imWeather = view.findViewById<SmartImageView>(R.id.imWeather)
            val layoutParams: ViewGroup.LayoutParams = imWeather.getLayoutParams()
            layoutParams.width = (width * 0.5).toInt()
            layoutParams.height = (height * 0.5).toInt()
            view.findViewById<SmartImageView>(R.id.imWeather).setLayoutParams(layoutParams)

            TextViewCompat.setTextAppearance(view.findViewById(R.id.txAlerts),
                    android.R.style.TextAppearance_DeviceDefault_Medium)
        }

        view.findViewById<TextView>(R.id.txAlerts).setTextColor(Color.WHITE)
        view.findViewById<TextView>(R.id.txCityName).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)

        // The ZIP editor starts hidden; a click on the city row reveals it.
        view.findViewById<LinearLayout>(R.id.llZip).visibility = View.GONE
        view.findViewById<EditText>(R.id.edtxZip).setInputType(InputType.TYPE_CLASS_NUMBER)
        view.findViewById<EditText>(R.id.edtxZip).hint = "44720"
        view.findViewById<EditText>(R.id.edtxZip).setHintTextColor(Color.parseColor("#00FFFFFF"))
        view.findViewById<EditText>(R.id.edtxZip).setSingleLine(true)
        // Input is numeric and capped at five characters, so with the length check on Done, only
        // exactly five digits are accepted.
        view.findViewById<EditText>(R.id.edtxZip).filters = Array<InputFilter>(1, { i -> InputFilter.LengthFilter(5) })
        view.findViewById<EditText>(R.id.edtxZip).imeOptions = EditorInfo.IME_ACTION_DONE
        view.findViewById<EditText>(R.id.edtxZip).setOnEditorActionListener { tv, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // With fewer than five characters, including none, an alert is shown, the
                    // editor stays open and the saved ZIP does not change.
                    if(requireView().findViewById<EditText>(R.id.edtxZip).text.toString().length<5){
                        requireActivity().alert("Requires valid zipcode") {
                            title = "Alert"
                            positiveButton(android.R.string.yes) { }
                        }.show()
                    }
                    else {
                        zipCode = view.findViewById<EditText>(R.id.edtxZip).text.toString()
                        PortalSettings.setZipCode(zipCode)
                        // Setting the city row back to wrap-content undoes the zero height it was
                        // given when the editor opened.
                        val set = ConstraintSet()
                        set.clone(requireView().findViewById<ConstraintLayout>(R.id.mainLayout))
                        set.constrainHeight(R.id.llCityName, ConstraintSet.WRAP_CONTENT)
                        set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.mainLayout))

                        view.findViewById<LinearLayout>(R.id.llZip).visibility = View.GONE

                        // The keyboard is hidden through the last loaded activity's input service
                        // before the fetch starts.
                        val imm: InputMethodManager? = MyNewsActivity.getLastLoaded().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm!!.hideSoftInputFromWindow(view.findViewById<EditText>(R.id.edtxZip).windowToken, 0)
                        updateWeather()
                    }
                    // Returning true marks Done as handled in both branches; any other editor
                    // action returns false and is left to default handling.
                    true
                }
                else -> false
            }
        }
        view.findViewById<ImageView>(R.id.imgGear).setImageResource(R.drawable.gear)

        view.setOnClickListener{
            // The listener gets true only when weather has loaded and the ZIP editor is closed, so
            // clicks while editing or after a failed fetch report false.
            listener?.onWeatherBlockClicked((_weather !=null && view.findViewById<LinearLayout>(R.id.llZip).visibility==View.GONE))
        }

        view.findViewById<LinearLayout>(R.id.llCityName).setOnClickListener {
            val imm: InputMethodManager? = MyNewsActivity.getLastLoaded().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Opening the editor sets the city row to a zero (match-constraint) height and fills
            // the editor with the current ZIP. It selects that text so typing replaces it, then
            // requests focus and the keyboard.
            if (view.findViewById<LinearLayout>(R.id.llZip).visibility == View.GONE) {

                val set = ConstraintSet()
                set.clone(requireView().findViewById<ConstraintLayout>(R.id.mainLayout))
                set.constrainHeight(R.id.llCityName, 0)
                set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.mainLayout))

                view.findViewById<EditText>(R.id.edtxZip).setText(zipCode)
                view.findViewById<LinearLayout>(R.id.llZip).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.txCityName).visibility = View.GONE
                view.findViewById<EditText>(R.id.edtxZip).selectAll()
                view.findViewById<EditText>(R.id.edtxZip).requestFocus()
                imm!!.showSoftInput(view.findViewById(R.id.edtxZip), InputMethodManager.SHOW_IMPLICIT)

            } else {

                // Closing by tapping the row again keeps zipCode as it was and starts no fetch, so
                // an unconfirmed edit is dropped.
                val set = ConstraintSet()
                set.clone(requireView().findViewById<ConstraintLayout>(R.id.mainLayout))
                set.constrainHeight(R.id.llCityName, ConstraintSet.WRAP_CONTENT)
                set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.mainLayout))

                view.findViewById<LinearLayout>(R.id.llZip).visibility = View.GONE
                view.findViewById<TextView>(R.id.txCityName).visibility = View.VISIBLE
                imm!!.hideSoftInputFromWindow(view.findViewById<EditText>(R.id.edtxZip).windowToken, 0)
            }
        }
        // The first fetch uses the ZIP loaded in onCreate.
        updateWeather()
    }


    /**
     * Both fields are set on Anko's background thread and read later on the UI thread. Each call
     * also reports the ZIP to the alert service for the current user and device, even when no
     * conditions come back.
     */
    fun updateWeather(){
        doAsync {
            _weather = Weather.getCurrentConditions(zipCode);
            _weatherAlerts = WeatherAlert.getAlertByZip(zipCode);
            WeatherAlert.updateZipCodeForWeatherAlerts(zipCode, User.getUserId(), Device.getDeviceId())
            uiThread {
                updateWeatherUI()
            }
        }
    }

    /**
     * In legacy mode, or when weather is disabled, no view is changed. Otherwise a null _weather
     * leads to the unavailable state; a loaded one makes all views visible before filling them.
     * Each lookup goes through getView with safe calls, so if the view is gone those updates are
     * skipped.
     */
    internal fun updateWeatherUI() {


        if(MyNewsApp.inLegacyMode() || !Weather.isEnabled()) {
            return;
        }
        if(_weather==null)
        {
            weatherUnavailable()
            return;
        }
        weatherAvailable()
        if(getView()!=null)
        getView()?.findViewById<SmartImageView>(R.id.imWeather)?.let{


            // The icon code is mapped through hmWeatherIcons to a name, which is lowercased in the
            // default locale and turned into a drawable id by Utils; an unmapped code passes null.
            it.setImageResource(Utils.getDrawableId(Weather.hmWeatherIcons.get(_weather!!.icon)?.lowercase(Locale.getDefault())).toInt());
        }

        if (getView() != null)
        getView()?.findViewById<TextView>(R.id.txTemp)?.let{
            // The temperature is rounded to the nearest whole number: 71.5 becomes 72 and is shown
            // as "72°".
            it.text = "${Math.round(_weather!!.temp)}$DEGREE_SYMBOL"
        }

        getView()?.findViewById<TextView>(R.id.currentConditions)?.let{
            it.text = _weather!!.description
        }

        // The label shows the fetched place name when ShowWeatherCity is on, and otherwise the ZIP
        // code itself.
        if(MyNewsApp.ShowWeatherCity())
        getView()?.findViewById<TextView>(R.id.txCityName)?.let{
            it.text = _weather!!.name
        } else
            getView()?.findViewById<TextView>(R.id.txCityName)?.let{
                it.text = zipCode
            }

        getView()?.findViewById<TextView>(R.id.txCityName)?.let{
            it.visibility = View.VISIBLE
        }

        // The badge shows only the count; three alerts display "3". An empty list hides the badge
        // that weatherAvailable had just made visible.
        if(_weatherAlerts.size>0) {
            getView()?.findViewById<TextView>(R.id.txAlerts)?.let {


                it.text = "${_weatherAlerts.size}"
            }
            getView()?.findViewById<TextView>(R.id.txAlerts)?.visibility = View.VISIBLE
        }
        else
            getView()?.findViewById<TextView>(R.id.txAlerts)?.visibility = View.GONE

    }

    /**
     * Hides the image, temperature, city label and alert badge, and shows the unavailable string
     * in the conditions line.
     */
    private fun weatherUnavailable()
    {
        getView()?.findViewById<SmartImageView>(R.id.imWeather)?.let{
            it.visibility =  View.GONE;
        }

        getView()?.findViewById<TextView>(R.id.txTemp)?.let{
            it.visibility = View.GONE;
        }

        getView()?.findViewById<TextView>(R.id.currentConditions)?.let{
            it.visibility = View.VISIBLE;
            it.text = resources.getString(R.string.WeatherUnavailable);
        }

        getView()?.findViewById<TextView>(R.id.txCityName)?.let{
            it.visibility = View.GONE;

        }

        getView()?.findViewById<TextView>(R.id.txAlerts)?.let{
            it.visibility = View.GONE;
        }
    }

    /**
     * Makes all five views visible; updateWeatherUI then fills them and may hide the alert badge
     * again.
     */
    private fun weatherAvailable()
    {
        getView()?.findViewById<SmartImageView>(R.id.imWeather)?.let{
            it.visibility = View.VISIBLE
        }

        getView()?.findViewById<TextView>(R.id.txTemp)?.let{
            it.visibility = View.VISIBLE
        }

        getView()?.findViewById<TextView>(R.id.currentConditions)?.let{
            it.visibility = View.VISIBLE
        }

        getView()?.findViewById<TextView>(R.id.txCityName)?.let{
            it.visibility = View.VISIBLE
        }

        getView()?.findViewById<TextView>(R.id.txAlerts)?.let{
            it.visibility = View.VISIBLE
        }
    }
    /**
     * newInstance takes height first, then width, and stores each under the key that onCreate
     * reads back.
     */
    companion object {
        @JvmStatic
        fun newInstance(height:Int, width:Int): WeatherBlock {
           val fragment: WeatherBlock = WeatherBlock()
            val args: Bundle = Bundle()
            args.putInt("height", height)
            args.putInt("width", width)
           fragment.setArguments(args)

           return fragment
       }
    }



}
