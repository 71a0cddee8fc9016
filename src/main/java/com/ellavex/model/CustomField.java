/*
 * Field description read from a JSON record: a name, a title, a type of 1 for "select" or 0
 * otherwise, and an optional list of option values. clone copies the options array.
 */
package com.ellavex.model;

import java.io.Serializable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public final class CustomField implements Serializable, Cloneable
{
    private String name;
    private String title;
    private String[] options;

    private int type;

    public CustomField()
    { }

    public CustomField(JSONObject obj)
    {
    	if (obj != null)
    	{
    		name = obj.getString("name");

            // use the "title" attribute if it exists, otherwise the name
    		title = obj.optString("title");
    		if (StringUtils.isBlank(title))
                title = name;

    		// Only an exact "select" gives 1; any other type string, such as "text", gives 0.
    		String ctype = obj.getString("type");
    		if (StringUtils.isNotBlank(ctype) && ctype.equals("select"))
    			type = 1;
    		else
                type = 0; // text is default

            JSONArray vals;

            // A missing or empty value array leaves options null rather than an empty array.
            if ((vals = obj.optJSONArray("value")) != null)
    		{
                int size;
                if ((size = vals.size()) > 0)
                {
                    options = new String[size];
                    for (int i = 0; i < size; i++)
                        options[i] = vals.getString(i);
                }
    		}
    	}
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final int getType()
    {
        return type;
    }

    /**
     * Built through the no-arg constructor instead of super.clone(), so no
     * CloneNotSupportedException arises; the options array is copied, so changing an entry in the
     * clone leaves this one alone.
     */
    public final Object clone()
    {
        CustomField obj = new CustomField();

        obj.name  = name;
        obj.title = title;
        obj.type  = type;

        if (options != null)
        {
            obj.options = new String[options.length];

            System.arraycopy(options, 0, obj.options, 0, options.length);
        }

        return obj;
    }
}
