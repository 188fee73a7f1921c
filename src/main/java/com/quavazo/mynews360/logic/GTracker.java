/*
 * Carries everything Tracking needs for one hit and travels to the named screen as a Serializable
 * extra. The static factories set one of the two screen names, which getName and getEventCategory
 * rely on; dims and event fields are added on top. toString renders the whole hit on one line.
 */
package com.quavazo.mynews360.logic;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * What Tracking sends for one screen view or event: the screen name (Name360 or NameMyNews),
 * an optional appendage, custom dimensions in order and, for events, action and label.
 * It rides along in Intents and Bundles to the screen it names.
 */
public class GTracker implements Serializable
{
    /**
     * A fixed UID lets a tracker serialized into a saved Bundle still read back after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * from reads this key from the intent. A Bundle filled by addTo(Bundle) yields the tracker
     * there only if that Bundle becomes the intent's extras.
     */
    private static final String EXTRA_TRACKER = "com.quavazo.mynews360.GTracker";

    private Tracking.Name360 _name360;
    private Tracking.NameMyNews _nameMyNews;
    private String _appendage;
    private ArrayList<String> _dims;

    private boolean _forEvent;
    private String _eventAction;
    private String _eventLabel;

    /**
     * Private, so every tracker comes from a factory that sets one screen name.
     */
    private GTracker()
    {
    }

    public static GTracker for360(Tracking.Name360 name)
    {
        return for360(name, null);
    }

    public static GTracker for360(Tracking.Name360 name, String appendage)
    {
        GTracker tracker = new GTracker();
        tracker._name360 = name;
        tracker._appendage = appendage;
        return tracker;
    }

    public static GTracker forMyNews(Tracking.NameMyNews name)
    {
        return forMyNews(name, null);
    }

    public static GTracker forMyNews(Tracking.NameMyNews name, String appendage)
    {
        GTracker tracker = new GTracker();
        tracker._nameMyNews = name;
        tracker._appendage = appendage;
        return tracker;
    }

    /**
     * An event whose category is the screen name.
     */
    public static GTracker for360Event(Tracking.Name360 name, String action, String label)
    {
        GTracker tracker = for360(name);
        tracker._forEvent = true;
        tracker._eventAction = action;
        tracker._eventLabel = label;
        return tracker;
    }

    /**
     * For screens that are not tracked: Tracking skips a tracker whose appendage is "NoTracky!".
     */
    public static GTracker doNotUseThis(String appendage)
    {
        return for360(Tracking.Name360.DEFAULT, appendage);
    }

    /**
     * The tracker put in the intent by addTo, or null.
     */
    public static GTracker from(Intent intent)
    {
        // The cast throws ClassCastException if the key holds a Serializable of another type.
        return (GTracker)intent.getSerializableExtra(EXTRA_TRACKER);
    }

    public void addTo(Bundle bundle)
    {
        bundle.putSerializable(EXTRA_TRACKER, this);
    }

    public void addTo(Intent intent)
    {
        intent.putExtra(EXTRA_TRACKER, this);
    }

    public void addDim(String dim)
    {
        // The list is created on first use, so getDims stays null until a dimension is added. Dims
        // keep the order in which they were added.
        if (_dims == null)
            _dims = new ArrayList<String>();
        _dims.add(dim);
    }

    public void addDims(Collection<String> dims)
    {
        for (String dim : dims)
            addDim(dim);
    }

    public String getName()
    {
        // Falls back to _nameMyNews when no 360 name is set. With neither name set, this throws
        // NullPointerException.
        return _name360 != null ? _name360.toString() : _nameMyNews.toString();
    }

    public String getAppendage()
    {
        return _appendage;
    }

    /**
     * The screen name with the appendage after " - ", e.g. "CategoryView - Sports".
     */
    public String getNameWithAppendage()
    {
        // When Utils.isNEW holds for the appendage, the name stands alone.
        if (Utils.isNEW(_appendage))
            return getName();
        return getName() + " - " + _appendage;
    }

    /**
     * Null for a 360 tracker.
     */
    public Tracking.NameMyNews getNameMyNews()
    {
        return _nameMyNews;
    }

    /**
     * Null when no dimension was added.
     */
    public Collection<String> getDims()
    {
        return _dims;
    }

    public boolean isForEvent()
    {
        return _forEvent;
    }

    public String getEventCategory()
    {
        return getName();
    }

    public String getEventAction()
    {
        return _eventAction;
    }

    public String getEventLabel()
    {
        return _eventLabel;
    }

    /**
     * No factory makes non-interaction events: every event also sets the screen name.
     */
    public boolean isNonInteractive()
    {
        return false;
    }

    @Override
    public String toString()
    {
        String s = getNameWithAppendage();
        if (_forEvent)
            s += " [" + getEventCategory() + " / " + _eventAction + " / " + _eventLabel + "]";
        if (_dims != null)
            s += " " + _dims;
        return s;
    }
}
