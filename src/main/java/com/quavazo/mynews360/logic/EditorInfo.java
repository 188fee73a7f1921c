/*
 * Reads an editor's id and name from a Jackson token stream into a holder; the name is decoded and
 * unescaped on each getName call.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class EditorInfo {
	private static final String	TAG = ":AuthorInfo:";
	
	private long	mId;
    private String	mName;
    
    public static EditorInfo fromJackson(JsonParser parser) {
    	if (parser == null) return null;		
		JsonToken token = null;
		
		long   id    = 0;
		String name  = "";
	    
		String var = null;
		int    cnt = 0;
		
    	try {
			// Expects the parser to sit just inside the object. cnt counts nested objects, and the
			// first unmatched END_OBJECT ends the loop, so {"Id":5,"Name":"A"} yields 5 and A.
			while (!parser.isClosed()) {
				token = parser.nextToken();
				
				if (JsonToken.START_OBJECT.equals(token))
				{
					cnt++;
				}
				else if (JsonToken.END_OBJECT.equals(token))
				{
					if (cnt == 0) break;
					cnt--;
				}
				else if (token.isScalarValue())
				{
					var = parser.getCurrentName();
					if (var == null) continue;
					
					if ("Id".equals(var))
					{
						id = parser.getValueAsLong();
					}
					else if ("Name".equals(var))
					{
						name = parser.getValueAsString();
					}
				}
			}
		} catch (Exception e) {
			// Any parse error, including running out of tokens, gives null rather than a partial
			// result.
			Utils.log_e(TAG, "Invalid Tag: " + e.getMessage(), false);
			return null;
		}
    	
		return new EditorInfo(id, name);
    }

    public EditorInfo(long id, String name) {
    	mId = id;
    	mName = name;
    }
    
    public long getId() {
    	return mId;
    }
    
    public String getName() {
    	return Utils.decodeAndUnescape(mName);
    }
}
