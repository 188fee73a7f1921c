/*
 * Fetches the publisher analytics record from its endpoint and maps it into a publisher id and an
 * analytics id. Both parse overloads return null when a field read or the array read fails. The
 * array overload adds a null entry for each element that fails to parse, rather than skipping it.
 * The download expects a single JSON object and returns null when none comes back.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;

public class PublisherAnalytics
{
  private static final String PUBLISHER_ANALYTICS_URL = "publisher/analytics/get/";

  private String             _publisherId            = "";
  private String             _analyticsId            = "";

  /******************************************************
   * Parse
   */
  public static PublisherAnalytics parse(
    JsonObject json )
  {
    // Sanity check
    if( json == null ) return null;
    PublisherAnalytics ret = new PublisherAnalytics();

    // Extract values
    try
    {
      String publisherId = json.getString( "PublisherId" );
      String analyticsId = json.getString( "AnalyticsId" );

      // Set properties
      ret._publisherId = publisherId;
      ret._analyticsId = analyticsId;
    }
    catch( Exception e ) {return null;}

    // Whew!  All done!
    return ret;
  }

  public static ArrayList<PublisherAnalytics> parse(
    JsonArray json )
  {
    if( json == null ) return null;
    ArrayList<PublisherAnalytics> ret = new ArrayList<>();
    try
    {
      // Element parse failures are stored as null entries, so callers must check each element.
      for( int i = 0; i < json.length(); i++ ) ret.add( parse( json.getJsonObject( i ) ) );
      return ret;
    }
    catch( Exception e ) {return null;}
  }

  /******************************************************
   * API Download
   */
  public static PublisherAnalytics downloadPublisherAnalytics()
  {
    ApiMyNews api = new ApiMyNews( PUBLISHER_ANALYTICS_URL, false );

    JsonObject json = api.downloadAsJsonObject();
    // A failed or empty download stops here instead of reaching parse.
    if( json == null ) return null;
    return( parse( json ) );
  }

  /******************************************************
   * Parameter
   */
  public String getPublisherId() { return _publisherId; }
  public String getAnalyticsId() { return _analyticsId; }
}
