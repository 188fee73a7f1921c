/*
 * Holds a list of rundate strings in MM/dd/yyyy form, keeping only dates not later than now, plus
 * an analytics id and an order flag. Two endpoints feed it: the latest endpoint returns a single
 * "Latest" value, and the available endpoint returns a "Rundates" array. Both go through
 * parse(JsonObject). They differ only in when a device id is sent.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Rundates extends ArrayList<String>
{
  private static final String AVAILABLE_URL = "publication/rundate/list/";
  private static final String LATEST_URL    = "publication/rundate/latest/";

  private String _analyticsId = null;
  private long  _orderFlag  = 0;

  /******************************************************
   * Parse
   */
  public static Rundates parse( JsonObject json )
  {
    // No null check: a null json throws at the first read inside the try, so the method returns
    // null.
    Rundates ret = new Rundates();
    try
    {
      // AnalyticsId falls back to its default; OrderFlag is read with no default.
      String analyticsId = json.getString( "AnalyticsId", "" );
      long   orderFlag   = json.getLong  ( "OrderFlag"      );

      List<String> rundates = null;
      // When both keys are present, "Latest" wins and "Rundates" is never read.
      String latest = json.optString( "Latest", null );
      if( latest != null )
      {
        rundates = new ArrayList<>();
        rundates.add( latest );
      }
      else
      {
        JsonArray rundatesJson = json.optJsonArray( "Rundates" );
        rundates = Utils.jsonArrayToStringList( rundatesJson, null );
      }

      ret._analyticsId = analyticsId;
      ret._orderFlag   = orderFlag;
      if( rundates != null && rundates.size() > 0 )
      {
        // Each string is parsed on its own; an unparseable one is skipped by the inner catch, and
        // the rest keep their input order.
        SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy" );
        Date             now = new Date();
        for( int i = 0; i < rundates.size(); i++ )
        {
          // The parsed date is midnight of that day, so today's rundate compares at or before now
          // and is kept, while tomorrow's is dropped.
          try { if( sdf.parse( rundates.get( i ) ).compareTo( now ) <= 0 ) ret.add( rundates.get( i ) ); }
          catch( Exception e ) {}
        }
      }
    }
    catch( Exception e ) {return null;}
    return ret;
  }
  public static ArrayList<Rundates> parse(
    JsonArray json )
  {
    if( json == null ) return null;
    ArrayList<Rundates> ret = new ArrayList<>();
    try
    {
      for( int i = 0; i < json.length(); i++ )
      {
        JsonObject rundateJson = json.getJsonObject( i );
        // A null element aborts the whole result with null, whereas an element that fails to parse
        // is only skipped.
        if( rundateJson == null ) return null;
        Rundates rundates = parse( rundateJson );
        if( rundates != null ) ret.add( rundates );
      }
      return ret;
    }
    catch( Exception e ) {return null;}
  }

  /******************************************************
   * API Download
   */
  public static Rundates downloadLatest( String publicationId )
  {
    Api api = new ApiMyNews( LATEST_URL, 2, true, null );
    api.addParam( "publication_id", publicationId );
    // The device id is sent only for a signed-in user.
    if( User.isSignedIn() == true ) api.addParam( "device_id",  Device.getDeviceId() );

    JsonObject json = api.downloadAsJsonObject();
    if( json == null ) return null;
    return Rundates.parse( json );
  }
  public static Rundates downloadAvailable( String publicationId, boolean isSubscribed )
  {
    Api api = new ApiMyNews( AVAILABLE_URL, 2, true, null );
    api.addParam( "publication_id", publicationId );
    // The device id is sent only when the caller says the publication is subscribed;
    // Subscription.downloadRundates always passes true.
    if( isSubscribed == true ) api.addParam( "device_id",  Device.getDeviceId() );

    JsonObject json = api.downloadAsJsonObject();
    if( json == null ) return null;
    return Rundates.parse( json );
  }

  /******************************************************
   * Data
   */
  public String getAnalyticsId() { return _analyticsId; }
  public long   getOrderFlag()  { return _orderFlag;  }
}
