package com.ellavex.model;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class Codec implements Serializable
{
    private URL url;
    private String protocol;

    private static Logger log = Logger.getLogger(Codec.class);

    /**
     * 
     * @param obj - JSONObject with Codec attributes
     */
    public Codec(JSONObject obj)
    {
    	try
    	{
    		// With a null obj both protocol and url stay null.
    		if (obj != null)
    		{
	    		protocol = obj.optString("protocol");
	            // http_api means https
	            if (protocol.equals("http_api"))
	            	protocol = "https";

	    		String endpoint = obj.optString("endpoint");
	    		try
		    	{
		    		// An endpoint that parses as a full URL is reduced to its host; one that fails
		    		// to parse, such as a bare host name, is used unchanged.
		    		URL temp = new URL(endpoint);
		    		endpoint = temp.getHost();
		    	}
		    	catch(MalformedURLException ex)
		    	{ }

	    		// Append the API path to the Codec server endpoint
		        url = new URL(protocol + "://" + endpoint + "/-/api2/");
    		}
    	}
    	catch(MalformedURLException ex)
    	{
    		// propagate the exception without declaring it
    		throw sneakyThrow(ex);
    	}
    }

    public Codec(String ep) throws MalformedURLException
    {
        // A null ep leaves both fields null; otherwise the protocol is always https.
        if (ep != null)
        {
        	protocol = "https";
        	String endpoint = ep;
        	try
	    	{
	    		URL temp = new URL(endpoint);
	    		endpoint = temp.getHost();
	    	}
	    	catch(MalformedURLException ex)
	    	{ }

        	// Append the API path to the Codec server endpoint
	        url = new URL(protocol + "://" + endpoint + "/-/api2/");
        }
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!(o instanceof Codec))
            return false;

        Codec other = (Codec) o;

        // URL.equals may resolve host names, so this comparison can perform a network lookup.
        if (this.protocol.equals(other.protocol) &&
                this.url.equals(other.url))
        {
            return true;
        }

        return false;
    }

    public final String getHost()
    {
		log.info("[Endpoint].urlgetHost: " + url.getHost());
		return url.getHost();
    }


    public final URL getUrl()
    {
        return url;
    }


    public static Codec pickRandomHttps(Codec[] codecs)
    {
        @SuppressWarnings("unchecked")
        Vector vEndpoints = new Vector();

        for (int i = 0; i < codecs.length; i++)
        {
            Codec endPoint = codecs[i];
            if (endPoint.protocol.equals("https"))
                vEndpoints.add(codecs[i]);
        }

        int count = vEndpoints.size();
        if (count > 0)
        {
            // Math.random() is below 1, so ndx runs from 0 to count-1; entries read as http_api
            // count here because the JSON constructor maps them to https.
            int ndx  = (int) (Math.random() * count);
            return (Codec) vEndpoints.get(ndx);
        }

        return null;
    }

    public static Codec fromUrl(String urlServ)
    {
        Codec codec = null;

        try
        {
            codec = new Codec(urlServ);
        }
        catch(MalformedURLException ex)
        {
            // On a malformed address the trace is printed and null is returned.
            ex.printStackTrace();
        }

        return codec;
    }

    /**
     * Returns whether the array contains the given codec.
     */
    public static boolean contains(Codec[] codecs, Codec codec)
    {
        boolean present = false;

        if (codecs != null)
        {
            for (int i = 0; i < codecs.length; i++)
            {
                Codec c = codecs[i];

                if (c.equals(codec))
                {
                    present = true;
                    break;
                }
            }
        }

        return present;
    }

    /**
     * The cast to T is erased, so the checked exception is thrown without being declared; the
     * RuntimeException return type only lets callers write throw sneakyThrow(ex) so the compiler
     * sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
