/*
 * Holds user preferences read from and written to a properties file named settings in the data
 * directory, plus company, profile and destination lists that are set at runtime and never saved.
 * The company filter is a comma-separated id string shared by the selection methods:
 * getCompanyItems and isCompanySelected read it, while setSelectedCompanyIds and
 * parseCompanyFilter rebuild it from ids found in the current companies array. Because of that,
 * setCompanies has to run before the filter is rebuilt. setProfiles keeps profileIndex inside the
 * array that getSelectedProfile indexes.
 */
package com.ellavex.model;

import com.ellavex.DesktopEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Settings {

    /**
     * Index into profiles, stored under the BitRate key and pulled back to 0 by setProfiles when
     * it falls past the end of the array.
     */
    private int profileIndex;
    private int firstCompanyId;
    /**
     * Company selected when the filter is blank, and the company whose name getCompanyItems copies
     * into companyName; it is 0 until set.
     */
    private int defaultCompanyId;

    private boolean dev;
    private boolean alwaysLogOut;
    private boolean useHttpsProxy;
    
    private boolean httpUpload;
    private boolean ftpUpload;
    
    private boolean enhanced;
    private boolean interlaced;
    private boolean legacy;

    private String outputFolder;
    private String proxyHttpsHost;
    private String proxyHttpsPort;
    private String logoUrl;
    /**
     * Filled only as a side effect of getCompanyItems, with the name of the company whose id
     * equals defaultCompanyId.
     */
    private String companyName;

    // read from the settings file but never written back by saveSettings
    private String testServer = "";

    private Bitrate[] profiles;
    private Company[] companies;
    private CustomField[] destinations;
    /**
     * Comma-separated company ids such as "3,7", stored under the Companies key; it stays null
     * until it is loaded or set.
     */
    private String companyFilter;

    private static Logger log = Logger.getLogger(Settings.class);

    public Settings() {
        // This is a JVM-wide system property, so every HTTP connection opened through the standard
        // URL classes in the process is affected, not only those made here.
        System.setProperty("http.keepAlive", "false");
        dev = false;
        alwaysLogOut = false;
        useHttpsProxy = false;
    }

    public final boolean loadSettings() {
        FileInputStream fstream = null;
        boolean result = false;
        File file = new File( DesktopEncoder.getDataDir(), "settings" );
        if ( file.exists() ) {
            // The result is true as soon as the file exists, so the method still returns true when
            // reading or parsing fails afterwards.
            result = true;
            try {
                fstream = new FileInputStream( file );
                Properties props = new Properties();
                // Any exception from here on, such as a non-numeric BitRate, jumps to the catch
                // and skips every later key, leaving those fields at their earlier values and
                // outputFolder possibly unset.
                props.load( fstream );

                String value = null;
                if ( props.containsKey( "BitRate" ) ) {
                    value = props.getProperty( "BitRate" );
                    if ( value != null ) {
                        profileIndex = Integer.parseInt( value );
                    }
                }

                if ( props.containsKey( "Companies" ) ) {
                    value = props.getProperty( "Companies" );
                    if ( value != null ) {
                        companyFilter = value;
                    }
                }
                if ( props.containsKey( "Dev" ) ) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                    // misspelt value reads as false; the same holds for every flag below.
                    dev = Boolean.parseBoolean( props.getProperty( "Dev" ) );
                }
                if ( props.containsKey( "Testserver" ) ) {
                    testServer = props.getProperty( "Testserver" );
                }
                if ( props.containsKey( "Enhanced" ) ) {
                    enhanced = Boolean.parseBoolean( props.getProperty( "Enhanced" ) );
                }
                if ( props.containsKey( "Interlaced" ) ) {
                    interlaced = Boolean.parseBoolean( props.getProperty( "Interlaced" ) );
                }
                if ( props.containsKey( "Legacy" ) ) {
                    legacy = Boolean.parseBoolean( props.getProperty( "Legacy" ) );
                }
                if ( props.containsKey( "HTTPUpload" ) ) {
                    httpUpload = Boolean.parseBoolean( props.getProperty( "HTTPUpload" ) );
                }
                if ( props.containsKey( "FTPUpload" ) ) {
                    ftpUpload = Boolean.parseBoolean( props.getProperty( "FTPUpload" ) );
                }
                if ( props.containsKey( "AlwaysLogOut" ) ) {
                    alwaysLogOut = Boolean.parseBoolean( props.getProperty( "AlwaysLogOut" ) );
                }
                if ( props.containsKey( "OutputFolder" ) ) {
                    outputFolder = props.getProperty( "OutputFolder" );
                    // A stored folder that no longer exists falls back to the documents directory
                    // rather than being kept.
                    File check = new File( outputFolder );
                    if ( !check.exists() ) {
                        outputFolder = DesktopEncoder.getDocumentsDir();
                    }
                }
                else {
                    outputFolder = DesktopEncoder.getDocumentsDir();
                }
                if ( props.containsKey( "UseHTTPSProxy" ) ) {
                    useHttpsProxy = Boolean.parseBoolean( props.getProperty( "UseHTTPSProxy" ) );
                }
                if ( props.containsKey( "ProxyHTTPSHost" ) ) {
                    // Trimmed on load as on save, so stray spaces in the file do not reach the
                    // proxy host or port.
                    proxyHttpsHost = props.getProperty( "ProxyHTTPSHost" ).trim();
                }
                if ( props.containsKey( "ProxyHTTPSPort" ) ) {
                    proxyHttpsPort = props.getProperty( "ProxyHTTPSPort" ).trim();
                }
            }
            catch ( Exception exc ) {
                log.error( "Settings.readStoredSettings() error!", exc );
            }
            finally {
                try {
                    // Caught and ignored, so the method still returns its result when closing
                    // fails or no stream was opened.
                    fstream.close();
                }
                catch ( Exception exc ) {}
            }
        }
        else {
            // Without a settings file every other field keeps its default and the method returns
            // false.
            outputFolder = DesktopEncoder.getDocumentsDir();
        }
        return result;
    }

    /**
     * Writes only the persisted subset. testServer, logoUrl, the first company id, the default
     * company id and the runtime lists are never stored. Null strings are left out, so a later
     * load keeps the in-memory value for them. Errors are logged, not thrown.
     */
    public final void saveSettings() {
        File file = new File( DesktopEncoder.getDataDir(), "settings" );
        File folder = file.getParentFile();
        // Creates the data directory on first save so that FileOutputStream can create the file
        // inside it.
        if ( !folder.exists() ) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fstream = null;
        try {
            Properties props = new Properties();

            props.setProperty( "BitRate", "" + profileIndex );
            props.setProperty( "Dev", "" + dev );
            props.setProperty( "Enhanced", "" + enhanced );
            props.setProperty( "Interlaced", "" + interlaced );
            props.setProperty( "Legacy", "" + legacy );
            if ( outputFolder != null ) {
                props.setProperty( "OutputFolder", outputFolder );
            }
            props.setProperty( "HTTPUpload", "" + httpUpload );
            props.setProperty( "FTPUpload", "" + ftpUpload );
            props.setProperty( "AlwaysLogOut", "" + alwaysLogOut );
            props.setProperty( "UseHTTPSProxy", "" + useHttpsProxy );
            if ( proxyHttpsHost != null ) {
                props.setProperty( "ProxyHTTPSHost", proxyHttpsHost.trim() );
            }
            if ( proxyHttpsPort != null ) {
                props.setProperty( "ProxyHTTPSPort", proxyHttpsPort.trim() );
            }
            if ( companyFilter != null ) {
                props.setProperty( "Companies", companyFilter );
            }
            // The stream opens only after every property is gathered, so an existing file is
            // truncated just before store writes it.
            fstream = new FileOutputStream( file );
            props.store( fstream, "" );
        }
        catch ( Exception exc ) {
            log.error( "Settings.storeSettings() error!", exc );
        }
        finally {
            try {
                fstream.close();
            }
            catch ( Exception exc ) {}
        }

    }

    public final void setDev( boolean dev ) {
        this.dev = dev;
    }

    public final boolean isDev() {
        return dev;
    }

    public final void setEnhanced( boolean enhanced ) {
        this.enhanced = enhanced;
    }

    public final boolean isEnhanced() {
        return enhanced;
    }

    public final void setInterlaced( boolean interlaced ) {
        this.interlaced = interlaced;
    }

    public final boolean isInterlaced() {
        return interlaced;
    }

    public final void setLegacy( boolean legacy ) {
        this.legacy = legacy;
    }

    public final boolean isLegacy() {
        return legacy;
    }

    public final void setOutputFolder( String outputFolder ) {
        this.outputFolder = outputFolder;
    }

    public final String getOutputFolder() {
        return outputFolder;
    }

    public final void setAlwaysLogOut( boolean alwaysLogOut ) {
        this.alwaysLogOut = alwaysLogOut;
    }

    public final boolean isAlwaysLogOut() {
        return alwaysLogOut;
    }

    public final int getProfileIndex() {
        return profileIndex;
    }

    public final void setProfileIndex( int profileIndex ) {
        this.profileIndex = profileIndex;
    }

    public final void setUseHttpsProxy( boolean useHttpsProxy ) {
        this.useHttpsProxy = useHttpsProxy;
    }

    public final boolean isUseHttpsProxy() {
        return useHttpsProxy;
    }

    public final void setProxyHttpsHost( String proxyHost ) {
        // Trims on the way in, so a null argument throws NullPointerException; the port setter
        // follows the same rule.
        this.proxyHttpsHost = proxyHost.trim();
    }

    public final String getProxyHttpsHost() {
        return proxyHttpsHost;
    }

    public final void setProxyHttpsPort( String proxyPort ) {
        this.proxyHttpsPort = proxyPort.trim();
    }

    public final String getProxyHttpsPort() {
        return proxyHttpsPort;
    }

    public final void setFtpUpload( boolean ftpUpload ) {
        this.ftpUpload = ftpUpload;
    }

    public final boolean isFtpUpload() {
        return ftpUpload;
    }

    public final String getTestServer() {
        // Read from the Testserver key and kept at its initial value when the key is absent.
        return testServer;
    }

    public final Bitrate[] getProfiles() {
        return profiles;
    }

    public final void setProfiles( Bitrate[] profiles ) {
        // A null array is ignored and the old one kept. Otherwise an index past the end resets to
        // 0, so a saved BitRate of 5 with three profiles selects the first.
        if ( profiles != null ) {
            this.profiles = profiles;
            if ( profileIndex >= profiles.length ) {
                profileIndex = 0;
            }
        }
    }

    public final Bitrate getSelectedProfile() {
        // Needs a non-null profiles array. setProfileIndex checks no range, so an index set after
        // setProfiles must fit the array or this call throws.
        return profiles[profileIndex];
    }

    public final Company[] getCompanies() {
        return companies;
    }

    public final void setCompanies( Company[] companies ) {
        this.companies = companies;
    }

    public final String getCompanyFilter() {
        return companyFilter;
    }

    /**
     * Builds one CompanySelection per company, in array order, and marks the selected ones from
     * companyFilter. A list filter matches ids by token, any other non-blank filter must parse
     * whole as one int or NumberFormatException leaves the method, and a blank filter selects
     * defaultCompanyId. Also sets companyName, so getSelectedCompanyName reads null until this
     * runs with the default company present.
     */
    public final Vector getCompanyItems() {
        Vector result = new Vector();
        if ( companies != null ) {
            boolean multiSelect = false;
            // Only a comma after the first character makes a list, so "3,7" and "3," count, while
            // ",3" goes to the single-id parse.
            if ( StringUtils.isNotBlank( companyFilter ) && companyFilter.indexOf( "," ) > 0 ) {
                multiSelect = true;
            }
            for ( int i = 0; i < companies.length; i++ ) {
                CompanySelection item = new CompanySelection( companies[i], false );
                int id = companies[i].getId();
                if ( multiSelect ) {
                    if ( isCompanySelected( id ) ) {
                        item.setSelected( true );
                    }
                }
                else {
                    if ( StringUtils.isNotBlank( companyFilter ) ) {
                        if ( id == Integer.parseInt( companyFilter ) ) {
                            item.setSelected( true );
                        }
                    }
                    else if ( StringUtils.isBlank( companyFilter ) ) {
                        if ( id == defaultCompanyId ) {
                            item.setSelected( true );
                        }
                    }
                }
                if ( id == defaultCompanyId ) {
                    companyName = companies[i].getName();
                }
                result.add( item );
            }
        }
        return result;
    }

    /**
     * Turns the Vector from getCompanyItems back into id strings for setSelectedCompanyIds. Every
     * element must be a CompanySelection; unselected items are skipped, and a null Vector gives an
     * empty array.
     */
    public static String[] toCompanyIdArray( Vector items ) {
        Vector result = new Vector();
        if ( items != null ) {
            Iterator itr = items.iterator();
            while ( itr.hasNext() ) {
                CompanySelection item = (CompanySelection) itr.next();
                if ( item.getSelected() ) {
                    result.add( "" + item.getCompany().getId() );
                }
            }
        }
        return (String[]) result.toArray( new String[result.size()] );
    }

    /**
     * Rebuilds companyFilter from ids that parse as int and match a loaded company, keeping the
     * given text and order. With companies 3 and 7, the input "7", "x", "9", "3" gives "7,3".
     * Duplicates stay, a null companies array gives an empty filter, and a null argument leaves
     * the filter unchanged.
     */
    public final void setSelectedCompanyIds( String[] companyIds ) {
        if ( companyIds != null ) {
            String value = "";
            for ( int i = 0; i < companyIds.length; i++ ) {
                boolean found = false;
                try {
                    int id = Integer.parseInt( companyIds[i] );
                    if ( companies != null ) {
                        for ( int j = 0; j < companies.length; j++ ) {
                            if ( companies[j].getId() == id ) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                catch ( Exception exc ) {
                    // continue
                }
                if ( found ) {
                    if ( value.length() > 0 ) {
                        value += ",";
                    }
                    value += companyIds[i];
                }
            }
            companyFilter = value;
        }
    }

    /**
     * Re-checks the stored filter against the loaded companies; StringTokenizer drops empty
     * tokens, so "3,,7" is read as 3 and 7. Running it before setCompanies empties the filter,
     * which saveSettings would then store.
     */
    public final void parseCompanyFilter() {
        if ( companyFilter != null ) {
            StringTokenizer tokenizer = new StringTokenizer( companyFilter, "," );
            int size = tokenizer.countTokens();
            String[] idArr = new String[size];
            int i = 0;
            while ( tokenizer.hasMoreTokens() ) {
                String value = tokenizer.nextToken();
                idArr[i++] = value;
            }
            setSelectedCompanyIds( idArr );
        }
    }

    /**
     * Tests membership by parsing each comma token. A token that is not an int is logged and
     * skipped, and a null filter matches nothing.
     */
    private boolean isCompanySelected( int id ) {
        boolean result = false;
        if ( companyFilter != null ) {
            StringTokenizer tokenizer = new StringTokenizer( companyFilter, "," );
            while ( tokenizer.hasMoreTokens() ) {
                String value = tokenizer.nextToken();
                try {
                    int val = Integer.parseInt( value );
                    if ( val == id ) {
                        result = true;
                        break;
                    }
                }
                catch ( Exception exc ) {
                    log.info( "[Settings].checkSelectedCompanies.Integer.error." );
                }
            }
        }
        return result;
    }

    public final String getLogoUrl() {
        return logoUrl;
    }

    public final void setLogoUrl( String logoUrl ) {
        this.logoUrl = logoUrl;
    }

    /**
     * Returns the stored array itself, unlike copyDestinations.
     */
    public final CustomField[] getDestinations() {
        return destinations;
    }

    public final void setFirstCompanyId( int firstCompanyId ) {
        this.firstCompanyId = firstCompanyId;
        log.info( "[settngs].setNoDefault: " + firstCompanyId );
    }

    public final int getFirstCompanyId() {
        return firstCompanyId;
    }

    public final String getSelectedCompanyName() {
        return companyName;
    }

    /**
     * Logged on every call. The value drives the blank-filter selection and companyName in
     * getCompanyItems.
     */
    public final void setDefaultCompanyId( int defaultCompanyId ) {
        this.defaultCompanyId = defaultCompanyId;
        log.info( "[settngs].setNoDefault: " + defaultCompanyId );
    }

    /**
     * Returns a new Vector of CustomField.clone results, so adding or removing entries does not
     * change the stored array; a null array gives an empty Vector.
     */
    public final Vector copyDestinations() {
        Vector result = new Vector();
        if ( destinations != null ) {
            for ( int i = 0; i < destinations.length; i++ ) {
                CustomField dst = (CustomField) destinations[i].clone();
                result.add( dst );
            }
        }
        return result;
    }

    public final void setDestinations( CustomField[] destinations ) {
        this.destinations = destinations;
    }
}
