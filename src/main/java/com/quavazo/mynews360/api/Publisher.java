/*
 * Parses publisher records from JSON, finds one publisher by id in the downloaded list, and caches
 * that publisher's publications in two maps. downloadPublications fills the latest map once and
 * seeds the loaded map as a copy of it. After that, setPublication writes only into the loaded
 * map, so the two maps can drift apart. getPublications, getPublicationById, setPublication and
 * hasStories all read the loaded map, so downloadPublications must succeed first. Until then the
 * getters return null or do nothing, and hasStories has no null check.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Publisher
{
  /**
   * Relative endpoint handed to ApiMyNews; no publisher id is sent, so the whole list comes back
   * and the id match happens on the client.
   */
  private static final         String PUBLISHER_URL         = "publisher/list/get/";

  private                      String                     _publisherId            = "";
  private                      String                     _prefix                 = "";
  private                      String                     _publisher              = "";
  private                      String                     _code                   = "";
  private                      long                       _maxHistory             = 0;
  private                      boolean                    _registerFromDevice     = false;
  private                      String                     _analyticsId            = "";
  private                      boolean                    _excludeFromGenericApp  = false;
  /**
   * Working copy of the publications; entries replaced through setPublication land here only.
   */
  private Map<String, Publication> _loadedPublications    = null;
  /**
   * Publications as downloaded; nothing in this class changes this map after it is assigned.
   */
  private Map<String, Publication> _latestPublications     = null;

  /******************************************************
   * Parse
   */
  public static Publisher parse(
    JsonObject json )
  {
    // Sanity check
    if( json == null ) return null;
    // Built before the try so fields can be assigned, but any failed read discards it and the
    // method returns null.
    Publisher ret = new Publisher();

    // Extract values
    try
    {
      String publisherId           = json.getString      ( "PublisherId"          );
      String prefix                = json.getString      ( "Prefix"               );
      String publisher             = json.getString      ( "Publisher"            );
      String code                  = json.getString      ( "Code"                 );
      long   maxHistory            = json.getLong        ( "MaxHistory"           );
      boolean registerFromDevice   = json.getBoolean     ( "RegisterFromDevice"   );
      String analyticsId           = json.getString      ( "AnalyticsId"          );
      boolean excludeFromGenericApp = json.getBoolean    ( "ExcludeFromGenericApp");

      // Set properties
      ret       ._publisherId          = publisherId;
      ret       ._prefix               = prefix;
      ret       ._publisher            = publisher;
      ret       ._code                 = code;
      ret       ._maxHistory           = maxHistory;
      ret       ._registerFromDevice   = registerFromDevice;
      ret       ._analyticsId          = analyticsId;
      ret       ._excludeFromGenericApp= excludeFromGenericApp;
    }
    catch( Exception e ) {return null;}

    // Whew!  All done!
    return ret;
  }

  public static ArrayList<Publisher> parse(
    JsonArray json )
  {
    if( json == null ) return null;
    ArrayList<Publisher> ret = new ArrayList<>();
    try
    {
      // A failed element parse adds a null entry instead of skipping it, so the list length always
      // matches the array; an exception from the array itself drops the whole list.
      for( int i = 0; i < json.length(); i++ ) ret.add( parse( json.getJsonObject( i ) ) );
      return ret;
    }
    catch( Exception e ) {return null;}
  }

  /******************************************************
   * API Download
   */
  private static Collection<Publisher> download(
    DownloadOptions options )
  {
    ApiMyNews api = new ApiMyNews( PUBLISHER_URL, 1, false, options );

    JsonArray json = api.downloadAsJsonArray();
    if( json == null ) return null;
    return( Publisher.parse( json ) );
  }
  public static Publisher download(
    String           publisherId,
    DownloadOptions options )
  {
    // Downloads the full list again on every call; nothing is cached between calls.
    Collection<Publisher> publishers = Publisher.download( options );
    if( publishers == null ) return null;

    // Linear scan with case-sensitive equals; with duplicate ids the first match in list order
    // wins.
    for( Publisher publisher : publishers )
    {
      // Null entries in the collection, left by a failed element parse, are skipped here.
      if( publisher != null && publisher._publisherId.equals( publisherId ) ) return publisher;
    }

    return null;
  }
  public Map<String, Publication> downloadPublications(
    DownloadOptions options )
  {
    // Only the first successful download is kept; a null result leaves the field null, so the next
    // call tries again.
    if( _latestPublications == null )
    {
      _latestPublications = Publication.downloadByPublisherId( _publisherId, options );
    }
    if( _loadedPublications == null && _latestPublications != null )
    {
      // Copied so that setPublication edits do not touch the latest map; LinkedHashMap keeps the
      // source map's iteration order.
      _loadedPublications = new LinkedHashMap<>( _latestPublications );
    }
    return _latestPublications;
  }

  /******************************************************
   * Publications
   */
  public List<Publication> getPublications()
  {
    if( _loadedPublications == null ) return null;
    
    // Puts subscribed publications first and keeps loaded-map order inside each group; loaded A,
    // B, C with only C subscribed yields C, A, B.
    if( User.hasSubscriptions() == true )
    {
      List<Publication> ret          = new ArrayList<>();
      List<Publication> nonSubscribed = new ArrayList<>();
      
      for( Publication publication : _loadedPublications.values() )
      {
        if( User.hasSubscription( publication._id ) ) ret.add( publication );
        else                                          nonSubscribed.add( publication );
      }
      
      ret.addAll( nonSubscribed );
      
      return ret;
    }
    // A new list, so callers cannot change the map through it.
    return new ArrayList<>( _loadedPublications.values() );
  }
  public List<Publication> getLatestPublications()
  {
    if( _latestPublications == null ) return null;
    return new ArrayList<>( _latestPublications.values() );
  }
  public Publication getPublicationById( String id )
  {
    // A blank id returns null before toLowerCase runs; lookups lowercase the id, matching the key
    // form setPublication writes.
    if( _loadedPublications == null || Utils.isNullEmptyOrWhiteSpace( id ) == true ) return null;
    return _loadedPublications.get( id.toLowerCase() );
  }
  public void setPublication( Publication publication )
  {
    // Ignored until the loaded map exists; a lowercased id already present is replaced in place,
    // otherwise the entry is appended at the end.
    if( publication != null && _loadedPublications != null ) _loadedPublications.put( publication._id.toLowerCase(), publication );
  }

  /******************************************************
   * Parameter
   */
  public String        getPublisherId()         { return _publisherId;         }
  public String        getPrefix()              { return _prefix;              }
  public String        getPublisher()           { return _publisher;           }
  public String        getCode()                { return _code;                }
  public long          getMaxHistory()          { return _maxHistory;          }
  public boolean       RegisterFromDevice(){ return _registerFromDevice;  }
  public String        getAnalyticsId()         { return _analyticsId;         }
  public boolean       ExcludeFromGenericApp(){ return _excludeFromGenericApp;}

  /******************************************************
   * Utility
   */
  public boolean hasStories()
  {
    // Returns on the first publication that reports stories.
    for( Publication publication : _loadedPublications.values() )
    {
      if( publication.hasStories() == true ) return true;
    }
    return false;
  }
}
