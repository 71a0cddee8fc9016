/*
 * Network company read from a JSON record: id, display name and an interlacing setting, with long
 * names shortened for display. Companies are equal and hashed by id but sorted by name. NONE, with
 * id -1 and an HTML label, stands for the default choice.
 */
package com.ellavex.model;

import java.io.Serializable;

import net.sf.json.JSONObject;

import com.ellavex.platform.PlatformInfo;

import org.apache.log4j.Logger;

public class Company implements Serializable, Comparable<Object>
{
	private String name;
    private int id;
    private int maintainInterlacing;

    @SuppressWarnings("unused")
    private static Logger log = Logger.getLogger(Company.class); 

    public static final Company NONE = new Company(null);

    /**
     * NONE is built from a null record and then given its id and label; any company with id -1
     * equals it.
     */
    static
    {
        // default value selection option
        NONE.id = -1;
        NONE.name = "<html><i>Default network selected</i></html>";
    }

    public Company(JSONObject obj)
    {
    	if (obj != null)
    	{
		    id   = obj.getInt("company_id");

            @SuppressWarnings("unused")
            String desc = obj.getString("company_desc");

            @SuppressWarnings("unused")
            int credit  = obj.getInt("credit");

		    name = obj.getString("company_name");

		    maintainInterlacing = obj.getInt("maintain_interlacing");

		    // truncate long company names; the limit is shorter on Mac
		    if (PlatformInfo.isMac)
            {
		        if (name.length() > 25)
		            name = name.substring(0, 25) +
                            " ... " + name.substring(name.length() - 5, name.length());
            }
		    else
            {
		        if (name.length() > 45)
		            name = name.substring(0, 45) +
                            " ... " + name.substring(name.length() - 5, name.length());
            }
    	}
    }

    public final String getName()
    {
        return name;
    }

    public final int getId()
    {
        return id;
    }

    public final String toString()
    {
        return name;
    }

    public final int getMaintainInterlacing()
    {
        return maintainInterlacing;
    }

    /** Equal by id, so a company read back from a saved queue matches the one from the service. */
    public final boolean equals(Object obj)
    {
        return obj instanceof Company && ((Company) obj).id == id;
    }

    public final int hashCode()
    {
        return id;
    }

    /**
     * Casts without checking, so a non-Company argument throws ClassCastException; compares the
     * possibly shortened names.
     */
    public final int compareTo(Object obj)
    {
        Company c = (Company) obj;
        return this.name.compareTo(c.name);
    }
}
