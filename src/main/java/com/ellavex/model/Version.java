/*
 * Parses a dotted version string into three integers and compares or prints them. Tokens past the
 * third are ignored, and a missing or non-numeric token counts as 0, so "1..x.4.9" becomes 1.0.4.
 */
package com.ellavex.model;

import java.util.StringTokenizer;

public final class Version {
    private int[] parts = new int[3];

    public Version( String value ) {
        StringTokenizer tokenizer = new StringTokenizer( value, "." );
        int i = 0;
        while ( tokenizer.hasMoreTokens() && i < 3 ) {
            String token = tokenizer.nextToken();
            int versionPart = 0;
            try {
                versionPart = Integer.parseInt( token );
            }
            catch ( Exception exc ) {
                // continue
            }
            parts[i++] = versionPart;
        }
    }

    /**
     * Compares part by part from the first and stops at the first difference, so 1.2.0 is older
     * than 1.10.0; equal versions give false.
     */
    public final boolean isOlderThan( Version checkableVersion ) {
        boolean older = false;
        for ( int i = 0; i < 3; i++ ) {
            if ( parts[i] < checkableVersion.parts[i] ) {
                older = true;
                break;
            }
            else if ( parts[i] > checkableVersion.parts[i] ) {
                break;
            }
        }
        return older;
    }

    @Override
    public final String toString() {
        String result = "";
        for ( int i = 0; i < 3; i++ ) {
            if ( i != 0 ) {
                result += ".";
            }
            result += parts[i];
        }
        return result;
    }
}
