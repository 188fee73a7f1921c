// Stand-in for the Google Analytics v4 hit builders: each builds the parameter map of one hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
    /**
     * Only custom dimensions and metrics can be set here, while the library's HitBuilder also
     * takes products, promotions and campaign parameters.
     */
    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        private final Map<String, String> _params = new HashMap<String, String>();

        protected HitBuilder(String hitType)
        {
            _params.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String key, String value)
        {
            _params.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension)
        {
            return set("&cd" + index, dimension);
        }

        public T setCustomMetric(int index, float metric)
        {
            return set("&cm" + index, Float.toString(metric));
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(_params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
    {
        public ScreenViewBuilder()
        {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String category)
        {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action)
        {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label)
        {
            return set("&el", label);
        }

        public EventBuilder setNonInteraction(boolean nonInteraction)
        {
            return set("&ni", nonInteraction ? "1" : "0");
        }
    }
}
