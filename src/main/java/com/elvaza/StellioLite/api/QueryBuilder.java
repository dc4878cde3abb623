/*
 * Collects query parameters in a HashMap and renders them as key=value pairs joined by "&", with
 * each value URL-encoded in UTF-8 so a space becomes "+". Null or empty values are never stored,
 * and putting a key again replaces its earlier value. Because a HashMap is used, the order of the
 * pairs in the output is not fixed.
 */
package com.elvaza.StellioLite.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryBuilder
{
    private final HashMap params;
    final String prefix;

    public QueryBuilder(String prefix)
    {
        this.prefix = prefix;
        params = new HashMap();
    }

    public void putString(String key, String value)
    {
        if (value == null || value.length() == 0) return;
        params.put(key, value);
    }

    public void putLong(String key, Long value)
    {
        if (value == null) return;
        params.put(key, Long.toString(value));
    }

    public void putInt(String key, Integer value)
    {
        if (value == null) return;
        params.put(key, Integer.toString(value));
    }

    public String toQueryString()
    {
        final StringBuilder sb = new StringBuilder();
        try
        {
            Iterator it = params.entrySet().iterator();
            while (it.hasNext())
            {
                if (sb.length() != 0) sb.append("&");

                Map.Entry entry = (Map.Entry) it.next();
                // Keys are appended unencoded, so they must already be URL-safe; artist "A B" plus
                // limit 1 renders as "artist=A+B&limit=1" or the same two pairs in the other
                // order.
                sb.append(entry.getKey()).append("=").append(URLEncoder.encode((String) entry.getValue(), "utf-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // unnecessary try/catch block as we use a standard encoding
        }
        return sb.toString();
    }
}
