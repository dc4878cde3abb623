/*
 * Looks up cover-art image URLs for a track. It sends the track's artist and title as a GET query
 * to the host in coverUrl and reads every image element of the XML reply. fetchCoverUrls builds
 * the query through QueryBuilder, and queryImageUrls appends it to coverUrl, opens the connection
 * via openConnection and parses the body with DOM. Network failures reach the caller as
 * IOException, while malformed XML or a parser setup failure yields null.
 */
package com.elvaza.StellioLite.api;

import com.elvaza.StellioLite.Datas.Audio;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CoverLookup
{
    // host of the cover lookup service; runs and tests point it at the local replacement
    public static volatile String coverUrl = "http://music-api.example/api/?";

    /**
     * equals is called on the artist, so getArtist must not return null. When the artist is the
     * literal "<unknown>" only the title is sent, and since putString drops a null or empty title,
     * the query can end up holding just limit=1.
     */
    public static String[] fetchCoverUrls(Audio audio) throws IOException
    {
        final QueryBuilder qb = new QueryBuilder("?");
        String artist = audio.getArtist();
        String title = audio.getTitle();

        if (artist.equals("<unknown>"))
        {
            qb.putString("track", title);
        }
        else
        {
            qb.putString("artist", artist);
            qb.putString("track", title);
        }

        // limit=1 asks for one match, but the result array still gets as many entries as the reply
        // has image elements.
        qb.putInt("limit", 1);
        return queryImageUrls(qb);
    }

    private static HttpURLConnection openConnection(String url) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Waits up to 8 s to connect and 12 s for each read; past either limit the call throws a
        // timeout IOException.
        con.setConnectTimeout(8000);
        con.setReadTimeout(12000);
        con.setDoInput(true);
        con.setRequestMethod("GET");
        return con;
    }

    private static String[] queryImageUrls(QueryBuilder qb) throws IOException
    {
        // The query string is appended unchanged, so coverUrl must already end with the separator,
        // as the default ending in "?" does.
        String url = coverUrl + qb.toQueryString();
        HttpURLConnection con = null;
        try
        {
            con = openConnection(url);
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try
            {
                // refuse DOCTYPE declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e)
            {
                // feature not supported by this parser
            }
            final DocumentBuilder db = dbf.newDocumentBuilder();

            final Document doc  =  db.parse(con.getInputStream());
            doc.getDocumentElement().normalize();

            con.disconnect();

            NodeList imageNodes = doc.getElementsByTagName("image");
            if (imageNodes == null)
                return null;

            // One entry per image element in document order, nested ones included; a reply without
            // any image element gives an empty array.
            String[] res = new String[imageNodes.getLength()];
            for (int i = 0;i < res.length; i++)
                res[i] = imageNodes.item(i).getTextContent();

            return res;
        }
        catch (ParserConfigurationException e)
        {
            return null;
        }
        catch (SAXException e)
        {
            return null;
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }
}
