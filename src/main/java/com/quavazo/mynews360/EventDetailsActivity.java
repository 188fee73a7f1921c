/*
 * Shows one sports event's details by loading the portal's web widgets into a WebView from an HTML
 * page built in code. The event id comes from the launch intent. When the translate flag is set,
 * the id is first exchanged on a background thread for a portal event id; failure leaves -1, which
 * sends the user to the start screen instead. The generated page loads jQuery and the widgets
 * script from the portal's media address and disables every link except map and team links. Link
 * taps are intercepted: team links look up the team in the background and open its team view, map
 * links go to an external viewer, and all other links are swallowed.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.mtslogic.FilterGender;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsActivity extends MyNewsActivity {

    /**
     * Relative API path for translating an entry id into a portal event id; the trailing "?" comes
     * before the query parameters.
     */
    private static final String EVENT_TRANSLATE_PATH = "portal/event/translate/?";

    /**
     * Event id rendered by the page; -1 means none is available, and createView then leaves for
     * the start screen.
     */
    private long 	     _EventId   = -1;
    private boolean      _Translate = false;
    /**
     * Sport and gender are sent with the translate request; the sport id is also used while
     * handling team links.
     */
    private long 		 _SportId   = -1;
    private FilterGender _GenderFilter = FilterGender.BOYS;
    private String _Level = "";
    private int _type = 0;
    /**
     * Team lookup started by the last team-link tap; it is cancelled in onPause so its result does
     * not open a team screen after the user has left.
     */
    private AsyncTask<Void, Void, Team> _sponsorTask;

    private static final String 	TAG = "==Event Details==";

    private ProgressBar 		  _ProgressBar 	 = null;

    @Override
    public void onPause() {
        // After cancel, AsyncTask delivers the result to onCancelled rather than onPostExecute, so
        // the team view is not launched.
        if (_sponsorTask != null)
            _sponsorTask.cancel(true);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details_activity);

        final Intent intent = getIntent();
        // Numeric extras are read as doubles with -1 or 0 as defaults and then cast; a gender of 0
        // still goes through FilterGender.from.
        _EventId   = (long)Utils.getExtraNumber(intent.getExtras(), "eventId", -1.0);
        _Translate = intent.getBooleanExtra("translate", false);

        _SportId   = (long)Utils.getExtraNumber(intent.getExtras(), "sportId", -1.0);
        _GenderFilter = FilterGender.from((int)Utils.getExtraNumber(intent.getExtras(), "genderFilter", 0.0));
        _type = (int)Utils.getExtraNumber(intent.getExtras(), "type", 0.0);
        _Level = intent.getStringExtra("level");

        _ProgressBar = findViewById(R.id.pbProgressBar);

        // With translate set, the page waits for the translated id; otherwise the given id is used
        // directly.
        if (_Translate == true)
        {
            TranslateEntryIdTask translateTask = new TranslateEntryIdTask(_EventId);
            translateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            createView();
        }
    }

    /**
     * Background task that converts the incoming entry id into a portal event id, shows the
     * progress bar while it runs, and then builds the page from the result.
     */
    private class TranslateEntryIdTask extends AsyncTask<Void, Void, Long>
    {
        private long mEntryId = -1;

        public TranslateEntryIdTask(long entryId) {
            super();
            mEntryId = entryId;
        }

        @Override
        protected void onPreExecute() {

            if (isCancelled())
                return;

            _ProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Long doInBackground(Void... params) {

            if (isCancelled())
                return null;

            // The query reads _EventId, the sport id and the gender from the activity's fields at
            // run time, together with the portal id.
            Api api  = new ApiMts(EVENT_TRANSLATE_PATH, false);

            api.addParam("portal_id", AppMts.getPortalId());
            api.addParam("entry_id", _EventId);
            api.addParam("sport_id", _SportId);
            api.addParam("gender", _GenderFilter.getIntValue());

            JSONObject json = api.downloadAsJsonObject();

            // A missing response, or one without PortalEventId, yields null, which onPostExecute
            // turns into -1.
            if (json == null || json.has("PortalEventId") == false)
                return null;

            try
            {
                return json.getLong("PortalEventId");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Long result) {

            // Cancellation or any failure sets -1, so createView goes to the start screen instead
            // of showing the page.
            if (isCancelled() || result == null)
                _EventId = -1;
            else
                _EventId = result;

            _ProgressBar.setVisibility(View.GONE);

            createView();

        }
    }

    private void createView()
    {

        // With no usable event, the start screen is launched in place of the page.
        if (_EventId == -1)
        {
            ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen());
            return;
        }

        WebView webView = findViewById(R.id.wvWebView);

        // The media address is prefixed directly to "js/..." paths, and both addresses are passed
        // to the widgets script as mediauri and weburi; urlFormatted is also the base URL given to
        // loadDataWithBaseURL, so relative links in the page resolve against it.
        String urlFormatted 	  = AppMts.getUrlFormatted();
        String urlMediaFormatted  = AppMts.getUrlMediaFormatted();

        Utils.log_d(TAG, AppMts.getUrlMediaFormatted() +  "js/widgets/main.js?weburi=" + urlFormatted
                + "&portalid=" + AppMts.getPortalId() + "&mediauri=" + urlMediaFormatted, false);

        // The page is built in pieces: a head with jQuery, the widgets script and a link-disabling
        // script that runs once on widgetsloaded, then a body with CSS overrides, a 40px spacer
        // and the event widget container.
        String event_details_html_section =
                                "<!DOCTYPE html>"
                                +"<html>"

                                    //head tag section
                                + "\t<head>";

        //JQuery load from installation
        event_details_html_section +=
                                "\t\t<script type='text/javascript' src='" + urlMediaFormatted + "js/jquery.js'></script>";

        //MTS Widgets main JS
        event_details_html_section += 	""
                                + "\t\t<script type='text/javascript' src='" + urlMediaFormatted + "js/widgets/main.js?weburi=" + urlFormatted
                                + "&portalid=" + AppMts.getPortalId() + "&mediauri=" + urlMediaFormatted + "'></script>";

        //Disable click on all link except Google Map and team link
        event_details_html_section += ""
                                + "\t\t<script type='text/javascript'>"
                                + "\t\t\t_MTS_JQUERY(document).one('widgetsloaded', function ()"
                                + "\t\t\t{"
                                + "\t\t\t\tvar anchors = document.getElementsByTagName(\"a\");"
                                + "\t\t\t\tfor (var i = 0; i < anchors.length; i++)"
                                + "\t\t\t\t{"
                                //Allow to click only on map url link and link that point to team
                                + "\t\t\t\t\tif ($(anchors[i]).attr('href').indexOf('maps.google.com') >= 0 || $(anchors[i]).attr('href').indexOf('/team/') >= 0)"
                                + "\t\t\t\t\t\tcontinue;"
                                + "\t\t\t\t\tanchors[i].onclick = function() { return false ; };"
                                + "\t\t\t\t}"
                                + "\t\t\t});"
                                + "           awayTeamNamePosCon"
                                + "\t\t</script>"
                                + "\t</head>";

        //body tag section
        event_details_html_section += "\t<body>";
        
        //CSS override
        event_details_html_section += ""
                                + "\t\t<style type='text/css'>"
                                //Hide Mobile Report/Share Result button
                                + "\t\t\tdiv.topTabsBtnCtr { display: none; }"
                                //Hide Desktop only share button section
                                    + "\t\t\t#reportButton { display: none; }"
                                //Change hidden live score height from 0 to 40 (custom widgets css fix)
                                + "\t\t\t.hlOpen { top: 40px; }"
                            + "\t\t</style>";
        
        //Add empty spacer div element (mobile menu spacing fix)
        event_details_html_section += "\t\t<div style='height:40px'>&nbsp;</div>";

        //event details widget tag section
        event_details_html_section += "\t\t<div class='event_content_widget'>";
        // The event id goes into the widget container as a hidden input named id, next to a hidden
        // disGMapApi flag set to true.
        event_details_html_section += "\t\t\t<input type='hidden' name='id' value='" + _EventId + "' />";
        event_details_html_section += "\t\t\t<input type='hidden' name='disGMapApi' value='true' />";
        event_details_html_section += "\t\t</div>";
        
        //close body and html tag now
        event_details_html_section +=  "\t</body>"
                                        + "</html>";

        // Both clients are attached before loading, so page progress, link taps and console output
        // are handled from the first load.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

		//We want JavaScript enabled of course!
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Every request from this WebView carries this fixed Android browser user agent instead of
        // the default one.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

        webView.requestFocus(View.FOCUS_DOWN);
        // Touch down and touch up give the WebView focus if it lacks it; returning false leaves
        // the touch itself to the WebView's normal handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        //Url string used to set the base url through loadDataWithBaseURL method
        webView.loadDataWithBaseURL(urlFormatted, event_details_html_section, "text/html", "UTF-8", null);
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.EVENT_DETAILS);
    }

    //Override WebView that the old link get displayed in the app itself
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress bar is shown while any page load runs and hidden when it finishes.
            _ProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            _ProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route to handleUri, covering the request-based and the string-based
            // callback.
            String uri = request.getUrl().toString();

            return handleUri(uri);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uri) {

            return handleUri(uri);

        }

        /**
         * Decides what a tapped link does and always returns true, so the WebView itself never
         * navigates away from the generated page. Team links start a background team lookup, map
         * links open in an external viewer through ACTION_VIEW, and anything else is ignored.
         */
        private boolean handleUri(String uri)
        {
            // Single quotes are removed from the address before any matching or parsing.
            uri = uri.replace("'", "");

            if (uri.contains("/team/"))
            {
                //Get the original team url
                int startIndex = (AppMts.getUrlFormatted().length() < uri.length()) ? AppMts.getUrlFormatted().length() : 0;
                uri = uri.substring(startIndex);

                // The team id is the third slash-separated piece: a remainder of "/team/123/x"
                // splits into "", "team", "123", "x", so index 2 holds 123.
                String[] teamInfo = uri.split("/");

                Sport.getSportById(_SportId, _GenderFilter);

                long teamId = -1;

                // Too few pieces, a non-numeric id (parse failure keeps -1) or an id below 1
                // consumes the tap with no navigation.
                if (teamInfo.length < 3)
                    return true;

                try
                {
                    teamId = Long.parseLong(teamInfo[2]);
                }
                catch (Exception e)
                {
                    ;//Nothing
                }

                if (teamId < 1)
                    return true;

                final long t = teamId;

                _sponsorTask = new AsyncTask<Void, Void, Team>() {
                    @Override
                    protected Team doInBackground(Void... voids) {
                        if (isCancelled()) return null;
                        return Team.getTeamInfo(t);
                    }

                    @Override
                    protected void onPostExecute(Team team) {
                        if (!isCancelled() && team != null) {
                            // The team view gets the team's own sport, gender, level display name
                            // and id, with type 1 marking a team search.
                            Bundle bundle = new Bundle();
                            bundle.putLong("sportId", team.getSportId());
                            bundle.putInt("genderFilter", team.getGender());
                            bundle.putInt("type", 1); //Teams search
                            bundle.putString("level", TeamLevel.getDisplayNameById(team.getLevel()));
							bundle.putLong("teamId", t);
                            // The static ad targeting names are set to the team's sport and team
                            // name before the team screen opens.
                            MyNewsActivity.adSportName = Sport.getSportById(team.getSportId(), FilterGender.from(team.getGender())).getInternalName();
                            MyNewsActivity.adTeamName = team.getName();
                            ActivityLauncher.launchWithBackstack(EventDetailsActivity.this, TeamViewActivity.class, bundle);
                        }
                    }
                };
                _sponsorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if (uri.contains("maps.google.com"))
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(i);
            }

            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            Utils.log_d(TAG, cmsg.message() + " -- From line "
                    + cmsg.lineNumber() + " of "
                    + cmsg.sourceId(), false);
            // Returning true marks each console message as handled after it has been sent to the
            // debug log.
            return true;
        }

    }

}
