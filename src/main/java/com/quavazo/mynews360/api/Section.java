/*
 * Models one section of a publication: a name, an alternate name, its pages and a back-reference
 * to the owning publication. parse stores the publication reference first and then passes the new
 * section into Page.parse, so each page can point back to it. downloadPdf fetches the section's
 * PDF for a rundate as raw bytes. hasStories reports whether any page has stories.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Section
{
  private static final String         PDF_URL                 = "publication/pdf/get/";

  protected          Publication _publicationReference = null;
  protected          String            _name                   = "";
  protected          String            _altName                = "";
  protected          List<Page>        _pages                  = new ArrayList<>();

  /******************************************************
   * Parse
   */
  public static Section parse(                          
    JsonObject  json,
    Publication publicationRef )
  {
    // Sanity check
    if( json == null ) return null;
    Section ret = new Section();

    // Extract values
    List<Page> pages = null;
    try
    {
      // Stored as given with no check, so a null publication reference passes straight through to
      // the section.
      ret._publicationReference = publicationRef;
      ret._name                 = json.getString( "Name"    );
      ret._altName              = json.getString( "AltName" );
      // A missing "Pages" array goes to Page.parse as null; a null result is then replaced by an
      // empty list, so parse never leaves the pages null.
      pages                     = Page.parse( json.optJSONArray( "Pages" ), ret );
    }
    catch( Exception e ) {return null;}

    // Set properties
    ret._pages = pages == null ? new ArrayList<>() : pages;

    // Whew!  All done!
    return ret;
  }

  public static List<Section> parse( 
    JsonArray   json,
    Publication publicationRef )
  {
    if( json == null ) return null;
    List<Section> ret = new ArrayList<>();
    try
    {
      for( int i = 0; i < json.length(); i++ )
      {
        JsonObject sectionJson = json.getJsonObject( i );
        // A null element aborts the whole list with null, whereas an element that fails to parse
        // is only skipped.
        if( sectionJson == null ) return null;
        Section section = parse( sectionJson, publicationRef );
        if( section != null ) ret.add( section );
      }
      return ret;
    }
    catch( Exception e ) {return null;}
  }
  
  /******************************************************
   * API Download
   */
  public static byte[] downloadPdf( String publicationId, String sectionId, String rundate )
  {
    Api api = new ApiMyNews( PDF_URL, true );
    api.addParam( "device_id",      Device.getDeviceId() );
    api.addParam( "publication_id", publicationId        );
    // The section id is sent under the page_id parameter name.
    api.addParam( "page_id",        sectionId            );
    api.addParam( "rundate",        rundate              );
    // Returns whatever bytes the download yields, with no parsing or checks here.
    return api.download();
  }
  
  /******************************************************
   * Parameter
   */
  
  public String            getName()                 { return _name;                 }
  public String            getAltName()              { return _altName;              }
  public List<Page> getPages()                { return _pages;                }
  public Publication getPublicationReference() { return _publicationReference; }
  
   /******************************************************
   * Utility
   */
  public boolean hasStories()
  {
    if( _pages == null ) return false;
    
    // Stops at the first page that reports stories.
    for( Page page : _pages )
    {
      if( page.hasStories() == true ) return true;
    }
    
    return false;
  }
}
