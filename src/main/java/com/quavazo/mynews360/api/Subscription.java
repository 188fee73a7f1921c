/*
 * Represents a subscription to a publication, either parsed from JSON or built directly through
 * create. createFake builds an active, never-expiring subscription with device access for the
 * given publication, under the current publisher. Rundates live in a static map keyed by
 * publication id, shared by every instance. downloadRundates fills that map through
 * Rundates.downloadAvailable, marked as subscribed. getRundates only reads the map, so it returns
 * null until downloadRundates has stored a result for that publication id.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Subscription 
{
  /**
   * One entry per publication id across all instances; nothing here removes entries, and a null
   * download result is stored but retried on the next downloadRundates.
   */
  private static       Map<String, Rundates> _rundates            = new HashMap<>();
  
  private              String   _group                  = "";
  private              String   _publisher              = "";
  private              String   _publicationId          = "";
  private              String   _publication            = "";
  private              String   _latestPublicationRundate = "";
  private              String   _expires                = "";
  private              boolean  _neverExpires           = false;
  private              boolean  _isActive               = false;
  private              boolean  _isFreebie              = false;
  private              boolean  _deviceAccess           = false;
  private              String   _categoryName           = "";
  private              String   _typeName               = "";
  
  /******************************************************
   * Parse
   */
  public static Subscription parse( JsonObject json )
  {
    // Sanity check
    if( json == null ) return null;
    
    // Extract values
    try
    {
      // Create output container
      Subscription ret = new Subscription();
      
      // Get subscription data
      String  group           = json.getString ( "Group"          );
      // Any missing key throws, and the catch turns it into a null result for the whole
      // subscription.
      String  publisher       = json.getString ( "Publisher"      );
      String  publicationId   = json.getString ( "PublicationId"  );
      String  publication     = json.getString ( "Publication"    );
      String  expires         = json.getString ( "Expires"        );
      boolean neverExpires    = json.getBoolean( "NeverExpires"   );
      boolean isActive        = json.getBoolean( "IsActive"       );
      boolean isFreebie       = json.getBoolean( "IsFreebie"      );
      boolean deviceAccess    = json.getBoolean( "DeviceAccess"   );
      String  categoryName    = json.getString ( "CategoryName"   );
      String  typeName        = json.getString ( "TypeName"       );

      // Set properties
      ret._group           = group;
      ret._publisher       = publisher;
      ret._publicationId   = publicationId;
      ret._publication     = publication;
      ret._expires         = expires;
      ret._neverExpires    = neverExpires;
      ret._isActive        = isActive;
      ret._isFreebie       = isFreebie;
      ret._deviceAccess    = deviceAccess;
      ret._categoryName    = categoryName;
      // parse never sets the latest publication rundate, so parsed subscriptions keep its initial
      // value; only create assigns it.
      ret._typeName        = typeName;

      // Whew!  All done!
      return ret;
    }
    catch( Exception e ) {return null;}
  }

  public static ArrayList<Subscription> parse( JsonArray json )
  {
    if( json == null ) return null;
    ArrayList<Subscription> ret = new ArrayList<>();
    try
    {
      for( int i = 0; i < json.length(); i++ )
      {
        JsonObject subscriptionJson = json.getJsonObject( i );
        // A null element aborts the whole list with null, whereas an element that fails to parse
        // is only skipped.
        if( subscriptionJson == null ) return null;
        Subscription subscription = parse( subscriptionJson );
        if( subscription != null ) ret.add( subscription );
      }
      return ret;
    }
    catch( Exception e ) {return null;}
  }
  
  /******************************************************
   * Create fake
   */
  public static Subscription createFake( Publication publication )
  {
    // Create output object
    Subscription ret = create( "", 
                               MyNewsApp.getPublisher( true ).getPublisher(),
                               publication.getId(),
                               publication.getName(),
                               "",
                               "12-31-9999",
                               true,
                               false,
                               false,
                               true,
                               "None",
                               "None",
                               publication.getRundates() );
      
    // Whew!  All done!
    return ret;
  }

  /**
   * Copies each string and flag argument into its matching field with no checks, so null arguments
   * are kept as given.
   */
  public static Subscription create(
    String  group,
    String  publisher,
    String  publicationId,
    String  publication,
    String  latestPublicationRundate,
    String  expires,
    boolean neverExpires,
    boolean isActive,
    boolean isFreebie,
    boolean deviceAccess,
    String  categoryName,
    String  typeName,
    Rundates rundates )
  {
    Subscription ret = new Subscription();
    ret._group                  = group;
    ret._publisher              = publisher;
    ret._publicationId          = publicationId;
    ret._publication            = publication;
    ret._latestPublicationRundate = latestPublicationRundate;
    ret._expires                = expires;
    ret._neverExpires           = neverExpires;
    ret._isActive               = isActive;
    ret._isFreebie              = isFreebie;
    ret._deviceAccess           = deviceAccess;
    ret._categoryName           = categoryName;
    ret._typeName               = typeName;

    return ret;
  }

  /******************************************************
   * API Download
   */
  public Rundates downloadRundates()
  {
    // Downloads when there is no entry or the stored entry is null; a second call after a
    // successful download reuses the cached Rundates without a request.
    if( _rundates.containsKey( _publicationId ) == false || _rundates.get( _publicationId ) == null )
    {
      // Passing true makes the request include this device's id.
      _rundates.put( _publicationId, Rundates.downloadAvailable( _publicationId, true ) );
    }
    return _rundates.get( _publicationId );
  }

  /******************************************************
   * Parameter
   */
  public String  getGroup()              { return _group;              }
  public String  getPublisher()          { return _publisher;          }
  public String  getPublicationId()      { return _publicationId;      }
  public String  getPublication()        { return _publication;        }
  public String  getExpires()            { return _expires;            }
  public boolean NeverExpires()        { return _neverExpires;       }
  public boolean IsActive()            { return _isActive;           }
  public boolean IsFreebie()           { return _isFreebie;          }
  public boolean DeviceAccess()        { return _deviceAccess;       }
  public String  getCategoryName()       { return _categoryName;       }
  public String  getTypeName()           { return _typeName;           }
  public String  getLatestPublicationRundate() { return _latestPublicationRundate; }
  /**
   * Reads only the shared cache and never downloads, so it is null until downloadRundates has
   * stored a result for this publication id.
   */
  public Rundates getRundates()          { return _rundates.get( _publicationId ); }
}
