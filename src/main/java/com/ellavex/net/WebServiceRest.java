package com.ellavex.net;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Bitrate;
import com.ellavex.model.Clip;
import com.ellavex.model.Codec;
import com.ellavex.model.Company;
import com.ellavex.model.CustomField;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.platform.PlatformInfo;
import com.ellavex.util.Utilities;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
* Connections to the web service REST API
*/
public class WebServiceRest {

	/**
	 * Session token kept from the authcode returned by authenticate; signRequest passes it into
	 * every signed request, so it is null until a sign-in has succeeded.
	 */
	private String authToken;
	/**
	 * Reset to false at the start of each authenticate call and set to true only when the server
	 * reports maintain_interlacing as 1.
	 */
	private boolean interlaced;
	/**
	 * Companies from the last authenticate response that listed any, sorted; postVideo checks
	 * selected company IDs against it, and it keeps its old value when a later response lists
	 * none.
	 */
	private Company[] companies;
	/**
	 * Custom fields parsed from the last non-empty customfields array; they are handed to Settings
	 * as destinations.
	 */
	private CustomField[] customFields;
	/**
	 * Upload endpoints from fetchUploadPoints; replaced only when the response holds a non-empty
	 * result array.
	 */
	private Codec[] uploadPoints;
	/**
	 * Upload session built from the result object of the latest initializeHttpUpload call and
	 * exposed through getUploadSession.
	 */
	private ChunkInfo uploadSession;
	
	
	private static String baseUrl;
	private static String email;
	private static String password;
	/**
	 * Encoder version the server lists for this operating system; null until authenticate finds a
	 * matching entry.
	 */
	private static String version;
	/**
	 * Server clock minus local clock in milliseconds, measured at sign-in and fed to signRequest;
	 * it stays 0 until authenticate gets a result.
	 */
	private static long serverTimeOffset = 0;

	/**
	 * When true, getApiHost ignores baseUrl and returns the fixed development host.
	 */
	public static boolean devMode = false;
	private static Logger log = Logger.getLogger(WebServiceRest.class);

	/*======================================================================================================*
	* public METHODS
	*======================================================================================================*/

	/*
	* signs in the user and updates companies, custom fields, profiles and the encoder version
	* if successful, authToken is kept to maintain the session 
	*/
	public final boolean authenticate(Settings settings) {
		// Stays false unless the response parses, holds a result object and reports status_code 0.
		boolean success = false;
		Client client = null;
		ClientResponse response = null;
		// Cleared before the request so a failed sign-in, or a response without
		// maintain_interlacing, leaves it false.
		interlaced = false;

		try {
			log.info("*** Authenticate REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			// Proxy properties are JVM-wide, so they are reapplied before each client is created
			// to pick up the current configuration.
			applyProxySettings();
			client = Client.create();
			// Connect and read timeouts are each 120000 ms, two minutes.
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());
			clientRequestBuilder.header("X_ELLAVEX_APP", "5.2.2");
			
			// Credentials travel URL-encoded in the query string; this call is not signed, because
			// no session token exists yet.
			URI uri = new URI("https://" + getApiHost() + "?method=user.authenticate.x&email=" + WebTools.urlEncode(email) + "&password=" + WebTools.urlEncode(password));
			ClientRequest clientRequest = clientRequestBuilder.build(uri, "GET");
			// The logged URL is rebuilt with the password masked so the credential does not reach
			// the log file.
			log.info("https://" + getApiHost() + "?method=user.authenticate.x&email=" + WebTools.urlEncode(email) + "&password=(not shown)");

			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** Authenticate RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}

			log.info("content = " + content);
			// The cast requires the body to be a JSON object; a JSON array or non-JSON text throws
			// and ends in the catch below with false.
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				// getInt throws when status_code is absent, which likewise ends the call with
				// false.
				int statusCode = jsono.getInt("status_code");
				JSONObject result = jsono.getJSONObject("result");
				if (result != null) {
					// server_time arrives in seconds; e.g. 1000 s becomes 1000000 ms, and a local
					// clock reading 998500 ms gives an offset of +1500 ms.
					long serverTime = result.getLong("server_time") * 1000;
					serverTimeOffset = serverTime - System.currentTimeMillis();
					log.info("Difference between server and local time = " + serverTimeOffset + "ms");
					int cut_ver = 0;
					String authcode = result.get("authcode").toString();

					if (cut_ver == 1) {
						authToken = authcode.substring(authcode.indexOf(":") + 1);
					} else {
						// For example an authcode of abc:xyz yields abc, while abc stays whole.
						int i = authcode.indexOf(":"); // keep only the part before the first colon, if any
						authToken = (i != -1) ? authcode.substring(0, i) : authcode;
					}

					/*
					 * Companies
					 */
					
					JSONArray jsonArray = result.optJSONArray("available_companies");
					// Zero means no company was listed; the default-selection branches below act
					// only when it is positive.
					int firstCompanyID = 0;
					boolean selectAvail = false;
					int defaultNetworkID = 0;
									
					// optInt yields 0 when defaultNetwork is missing, which the code below treats
					// as having no default.
					defaultNetworkID = result.optInt("defaultNetwork");
					log.info("[WebServiceRest].defaultCompanyID: " + defaultNetworkID);
					
					int n;
					if (jsonArray != null && (n = jsonArray.size()) > 0) {
						companies = new Company[n];
						for (int i = 0; i < n; i++) {
							companies[i] = new Company(jsonArray.getJSONObject(i));
							if (i == 0){
								// Captured in server order before the sort below, so it need not
								// be the first company after sorting.
								firstCompanyID = companies[i].getId();
							}
							// selectAvail records whether the server's default company is among
							// the listed ones.
							if (companies[i].getId() == defaultNetworkID) {
								selectAvail = true;
							}		
						}
						// Sorting uses Company's natural ordering and runs only after
						// firstCompanyID was captured.
						Arrays.sort(companies);
					}
			
					// If no companies came back, this passes whatever the field already held, null
					// on a first sign-in.
					settings.setCompanies(companies);
					
								
					// Both branches make the first company the default. setFirstCompanyId receives a
					// company ID, which postVideo reads back as its fallback company.
					if (!selectAvail && firstCompanyID > 0) {
						// Example: listed IDs 7 then 3 with defaultNetwork 5; 5 is not listed, so
						// 7, first in server order, becomes both the first and the default
						// company.
						settings.setFirstCompanyId(firstCompanyID);
						settings.setDefaultCompanyId(firstCompanyID);
						defaultNetworkID = firstCompanyID;
						log.info("[WebServiceRest].setFirstCompanyID (no valid default): " + firstCompanyID);
					} else if (defaultNetworkID == 0 && firstCompanyID > 0) {
						settings.setFirstCompanyId(firstCompanyID);
						settings.setDefaultCompanyId(firstCompanyID);
						defaultNetworkID = firstCompanyID;
						log.info("[WebServiceRest].setFirstCompanyID: " + firstCompanyID);
					}

					// A listed server default reaches here unchanged; the selected companies are
					// seeded with it only when the user has no company filter.
					if (defaultNetworkID != 0) {
						settings.setDefaultCompanyId(defaultNetworkID);
						if (StringUtils.isBlank(settings.getCompanyFilter())){
							settings.setSelectedCompanyIds(new String[] { defaultNetworkID + "" });	
							log.info("[WebServiceRest].Default: " + defaultNetworkID);
						}
					}
					
					// Called after the default and any seeded selection have been written, so it
					// sees them.
					settings.parseCompanyFilter();

					/*
					* Interlacing
					*/

					// The service sends maintain_interlacing as a number, 1 for on.
					if(result.has("maintain_interlacing")){
						int value = 0;
						try {
							// optInt returns 0 for a value it cannot read as a number, leaving
							// interlacing off; the empty catch keeps this lookup from aborting
							// sign-in.
							value = result.optInt("maintain_interlacing");
						} catch (Exception e) {}
						
						if (value == 1) {
							interlaced = true;
						}
						// Settings is updated only when the key is present; otherwise its previous
						// interlacing value stays.
						settings.setInterlaced(interlaced);
					}
					
					/*
					 * Customfields
					 */
					jsonArray = result.optJSONArray("customfields");
					// An absent or empty array leaves customFields as it was after an earlier
					// sign-in.
					if (jsonArray != null && (n = jsonArray.size()) > 0) {
						customFields = new CustomField[n];
						for (int i = 0; i < n; i++) {
							customFields[i] = new CustomField(jsonArray.getJSONObject(i));
						}
					}
					settings.setDestinations(customFields);

					/*
					 * Profiles
					 */
					Bitrate[] bitrates = null;
					jsonArray = result.optJSONArray("bitrates_details");
					if (jsonArray != null) {
						n = jsonArray.size();
						bitrates = new Bitrate[n];
						for (int i = 0; i < n; i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// getDouble and getString throw on a missing bitrate or label, which
							// aborts the whole sign-in.
							double value = jsonObject.getDouble("bitrate");
							String label = jsonObject.getString("label");
							// A profile starts selected when its bitrate equals 1 or the entry
							// says enabled; e.g. bitrate 1 with enabled false is selected, bitrate
							// 2 without enabled is not.
							boolean selected = ((value == 1) || (jsonObject.optBoolean("enabled")));
							bitrates[i] = new Bitrate(value, label, selected);
						}
						settings.setProfiles(bitrates);
						// With proxy arguments set, setProfiles is called a second time with the
						// array produced by Bitrate.copyBitrates.
						if (DesktopEncoder.isProxyArgsSet()) settings.setProfiles(Bitrate.copyBitrates(bitrates));
					}

					/*
					 * No detailed bitrates: fall back to the defaults
					 */
					if (bitrates == null) {
						// Reached only when bitrates_details is absent; the defaults then take
						// their selection from the plain bitrates list.
						bitrates = Bitrate.createDefaults();
						settings.setProfiles(bitrates);
						if (DesktopEncoder.isProxyArgsSet()) settings.setProfiles(Bitrate.copyBitrates(bitrates));
						jsonArray = result.optJSONArray("bitrates");
						if (jsonArray != null) {
							int count = jsonArray.size();
							for (int i = 0; i < count; i++) {
								int value = jsonArray.getInt(i);
								// Each value in bitrates selects the default profile with that
								// bitrate; values with no matching profile are skipped.
								Bitrate bitrate = Bitrate.findBitrate(value, settings.getProfiles(), false);
								if (bitrate != null) bitrate.setSelected(true);
							}
						}
					}

					/* 
					 * Encoder version for this platform
					 */

					jsonArray = result.getJSONArray("encoder_versions");
					// getJSONArray above throws when encoder_versions is missing, so that case
					// fails sign-in after Settings was already updated.
					int n2 = jsonArray.size();
					for (int i = 0; i < n2; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String platform = jsonObject.get("Platform").toString();
						// Matching is by platform-name prefix for the current OS; when several
						// entries match, the last one wins.
						if ((PlatformInfo.isMac && platform.startsWith("Mac")) || (PlatformInfo.isWindows && platform.startsWith("Win")) || (PlatformInfo.isLinux && platform.startsWith("Lin"))) {
							version = jsonObject.getString("Version");
						}
					}

					// Only status_code 0 counts; a non-zero code still leaves Settings updated
					// from the result.
					success = (statusCode == 0);
				}
				if (!success) {
					// Also reached when result is null, in which case Settings was left untouched.
					log.warn("Could not authenticate! " + statusCode + " " + result);
				}
			}
		}
		catch (Exception e) {
			log.error("Problem authenticating!-webservice", e);
		}
		catch (Error e) {
			// Errors are logged and swallowed too, so the caller gets a boolean instead of a
			// thrown Error.
			log.error("Problem authenticating!-webservice", e);
		}
		finally {
			if(response != null){
				// The response and client are released on every path, failures included.
				response.close();
			}
			if(client != null){
				client.destroy();
			}
		}

		return success;
	}
	

	/*
	* posts a "ping" to the web service to notify of a new video
	* the job's attributes are sent as request headers
	*/
	public final boolean postVideo(VideoJob job, Settings settings, int groupOrder) {

		String length = job.getUploadedBytes() + "";
		String filename;
		
		// A job with height 0 is named by its display name; otherwise prepareUploadName runs first
		// so getUploadName returns the prepared name.
		if (job.getHeight() == 0) {
			filename = Utilities.sanitizeText(job.getDisplayName());
		} else {
			job.prepareUploadName();
			filename = Utilities.sanitizeText(job.getUploadName());
		}
		
		boolean success = false;
		// signRequest hashes exactly this query, and the URI built further down repeats it, so the
		// two strings must change together.
		String sqs = "method=cloudvideo.ping&filename=" + filename + "&length=" + length;
		log.info("[WebServiceRest].postVideo.filename: " + filename);
		String apiToken = signRequest(sqs);
		
		Client client = null;
		ClientResponse response = null;
		// Set just before the request goes out; the catch uses it to report how long a timed-out
		// read waited.
		long requestTime = 0;

		try {
			log.info("*** Ping REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			// The signed token authenticates the ping; the remaining headers describe this machine
			// and the job.
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());
			clientRequestBuilder.header("X_ELLAVEX_ARCH", PlatformInfo.arch);
			clientRequestBuilder.header("X_ELLAVEX_IS64", PlatformInfo.get64BitFlag());
			clientRequestBuilder.header("X_ELLAVEX_CORES", PlatformInfo.processorCount);
			clientRequestBuilder.header("X_ELLAVEX_MEM", PlatformInfo.memoryMb);
			clientRequestBuilder.header("X_ELLAVEX_OS", PlatformInfo.osName);
			clientRequestBuilder.header("X_ELLAVEX_JAVA", PlatformInfo.javaVersion);
			clientRequestBuilder.header("X_ELLAVEX_APP", "5.2.2");
			clientRequestBuilder.header("X_ELLAVEX_HB", job.getTicket());
			clientRequestBuilder.header("X_ELLAVEX_CODEC", job.getToken());
			// Numeric job values become header strings by concatenation with the empty string.
			clientRequestBuilder.header("X_ELLAVEX_ENCODE", job.getExpectedBytes() +"");
			clientRequestBuilder.header("X_ELLAVEX_UPLOAD", job.getElapsedTime() + "");
			clientRequestBuilder.header("X_ELLAVEX_BITRATE", job.getMinSide()+"");
			clientRequestBuilder.header("X_ELLAVEX_FPS", job.getProgressFraction()+"");
			clientRequestBuilder.header("X_ELLAVEX_FILESIZE", job.getSourceLength()+"");
			clientRequestBuilder.header("X_ELLAVEX_CONTAINER", job.getAccountName()+"");
			clientRequestBuilder.header("X_ELLAVEX_WIDTH", job.getFrameWidth()+"");
			clientRequestBuilder.header("X_ELLAVEX_HEIGHT", job.getFrameHeight()+"");
			clientRequestBuilder.header("X_ELLAVEX_BIT_RATE_SOURCE", job.getWidth());

			String interlacedStr = "0";
			// Interlacing is reported as 1 only when the sign-in enabled it and job.isDeprecated()
			// is true for this job.
			if (settings.isInterlaced() && job.isDeprecated()) interlacedStr = "1";
			clientRequestBuilder.header("X_ELLAVEX_INTERLACED", interlacedStr);
			
			String isEnhancedStr = (settings.isEnhanced()) ? "1" : "0";
			// A job whose getMinSide() is 0 is never reported as enhanced, whatever Settings says.
			if (job.getMinSide() == 0) isEnhancedStr = "0";
			log.info("[WebServiceRest].IsEnhanced. " + isEnhancedStr);
			clientRequestBuilder.header("X_ELLAVEX_IS_ENHANCED", isEnhancedStr);
			
			clientRequestBuilder.header("X_ELLAVEX_GROUP_TIMECODE", job.getMediaTitle());
			clientRequestBuilder.header("X_ELLAVEX_MIME_TYPE", job.getMediaNote());

			// The group headers go out only for jobs where isFailed() is true; groupOrder is
			// passed in by the caller.
			if(job.isFailed()){
				clientRequestBuilder.header("X_ELLAVEX_GROUP", job.getMediaId()+"");
				clientRequestBuilder.header("X_ELLAVEX_GROUP_ORDER", groupOrder);
				
				clientRequestBuilder.header("X_ELLAVEX_GROUP_PIECES", job.getDepth());
				clientRequestBuilder.header("X_ELLAVEX_GROUP_AUDIO", job.getRetries());
				clientRequestBuilder.header("X_ELLAVEX_GROUP_FILENAME", job.getMediaCategory());
				// The boolean isMirrored() is sent as the string 1 or 0.
				if(job.isMirrored()){
					clientRequestBuilder.header("X_ELLAVEX_GROUP_USE_TIMECODE", "1");
				}else{
					clientRequestBuilder.header("X_ELLAVEX_GROUP_USE_TIMECODE", "0");
				}
				
				log.info("[Webservice].groupName: " + job.getMediaId());
				log.info("[Webservice].groupOrder: " + groupOrder);
				log.info("[Webservice].groupPieces: " + job.getDepth());
				log.info("[Webservice].numAudioTracks: " + job.getRetries());
				log.info("[Webservice].groupFilename: "	+ job.getMediaCategory());
				log.info("[Webservice].useTimecode: "	+ job.isMirrored());

			}
			
			log.info("[Webservice].Mime_type: " + job.getMediaNote());
			log.info("[Webservice].timecode: " + job.getMediaTitle());
			log.info("[Webservice].Interlaced: " + interlacedStr);
			

			// Only selected IDs that also appear among the companies from the last sign-in are
			// sent, joined by commas.
			String[] companiesIds = Settings.toCompanyIdArray(job.getSelectedCompanies());
				
			String selectedCompaniesStr = "";
			
			if ((companiesIds != null) && companiesIds.length > 0){
				for (int i = 0; i < companiesIds.length; i++){
					
					boolean valid = false; // track whether current selectedCompanyID is found in available companies
					
					try{
						if (companies != null) {
							for (int j = 0; j < companies.length; j++){
								// An ID that is not an integer throws here and is caught, so it is
								// dropped; e.g. a selection of 3, x and 9 with companies 3 and 7
								// sends just 3.
								int companyID = Integer.parseInt(companiesIds[i]);
								if (companies[j].getId() == companyID){
									valid = true;
								}
							}
						}
					}catch (Exception e){}
					
					if (valid){
						if (selectedCompaniesStr.length() > 0) selectedCompaniesStr += ",";
						selectedCompaniesStr += companiesIds[i];
					}
				}
				
				// When no selected ID survived, the first company recorded at sign-in is sent
				// instead; if that is 0 or less, no company header goes out.
				if (selectedCompaniesStr.length() > 0){
					log.info("[WebserviceRest].selectedCompaniesStr: "+ selectedCompaniesStr);
					clientRequestBuilder.header("X_ELLAVEX_COMPANY", selectedCompaniesStr);
				} else {
					int firstCompanyID = 0;
					firstCompanyID = settings.getFirstCompanyId();
					if (firstCompanyID > 0){
						String firstCompanyIDStr = String.valueOf(firstCompanyID);
						log.info("[WebserviceRest].select FirstCompanyID: " + firstCompanyIDStr);
						clientRequestBuilder.header("X_ELLAVEX_COMPANY", firstCompanyIDStr);
					}					
				}
			} else {
				int firstCompanyID = 0;
				firstCompanyID = settings.getFirstCompanyId();
				if (firstCompanyID > 0){
					String firstCompanyIDStr = String.valueOf(firstCompanyID);
					log.info("[WebserviceRest].select FirstCompanyID: " + firstCompanyIDStr);
					clientRequestBuilder.header("X_ELLAVEX_COMPANY", firstCompanyIDStr);
				}									
			}

			// The ping goes to the host of the job's codec, not to the API base URL.
			URI uri = new URI("https://" + job.getCodec().getHost() + "/-/api2/" + "?" + "method=cloudvideo.ping&" + "filename=" + filename + "&" + "length=" + length);
			ClientRequest clientRequest = clientRequestBuilder.build(uri, "GET");
			log.info(uri.toString());
			requestTime = System.currentTimeMillis();
			log.debug("Requested final ping at " + requestTime + ".");
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** Ping RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				int statusCode = jsono.getInt("status_code");
				Object result = jsono.get("result");
				// Any non-null result together with status_code 0 counts as success; the result's
				// contents are not inspected.
				if (result != null) {
					success = (statusCode == 0);
				}
				if (!success) {
					log.warn("Could not post video! " + statusCode + " " + result);
				}
			}
		}
		catch (Exception e) {
			int elapsed = (int) (System.currentTimeMillis() - requestTime) / 1000;
			// A read timeout is recognised by its exception message and reported with the whole
			// seconds waited since the request was sent.
			if(e.getMessage() != null && e.getMessage().indexOf("Read timed out") != -1) {
				log.error("WebServiceRest.postVideo() reported timeout after " + elapsed + " seconds.");
			}
			log.error("Problem posting video!", e);
		}
		catch (Error e) {
			log.error("Problem posting video!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
		return success;
	}
	
	/*
	* applies proxy settings
	*/
	private static void applyProxySettings() {
		// These system properties affect every HTTPS connection in the JVM; clearing them when
		// disabled removes a proxy set by an earlier call.
		if (Config.enabled) {
			System.setProperty("https.proxyHost", Config.host.trim());
			System.setProperty("https.proxyPort", Config.port.trim());
			log.info("Proxy " + Config.host + ":" + Config.port);
		}
		else {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/*
	* fetches upload points and updates upload points collection
	*/
	public final boolean fetchUploadPoints() {
		boolean success = false;
		
		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** UploadPoints REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			String sqs = "method=system.uploadpoints";
			// Signed over the exact query that is appended to the API host below.
			String apiToken = signRequest(sqs);
			
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			// Besides the signed token, this request identifies itself with a fixed user agent.
			clientRequestBuilder.header("USER-AGENT", "uploader_5.2.2");
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());
			
			String uri = "https://" + getApiHost() + "?" + sqs;
			ClientRequest clientRequest = clientRequestBuilder.build(new URI(uri), "GET");
			log.info(uri);
			
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** UploadPoints RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				int statusCode = jsono.getInt("status_code");
				// success depends only on status_code; the upload points are parsed either way.
				success = (statusCode == 0);
				JSONArray jsonArray = jsono.optJSONArray("result");
				int n;
				// A missing or empty result keeps the upload points from the previous fetch, or
				// null.
				if (jsonArray != null && (n = jsonArray.size()) > 0) {
					uploadPoints = new Codec[n];
					for (int i = 0; i < n; i++) {
						// An entry may be a JSON object or a plain string, and each form has its
						// own Codec constructor.
						if (jsonArray.get(i) instanceof JSONObject) {
							uploadPoints[i] = new Codec(jsonArray.getJSONObject(i));
						}
						else {
							uploadPoints[i] = new Codec(jsonArray.getString(i));
						}
					}
				}
				if (!success) {
					log.warn("Could not fetch upload points! " + statusCode);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error("Problem fetching upload points!", e);
		}
		catch (Error e) {
			log.error("Problem fetching upload points!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
		return success;
	}

	/*
	* begins (or recalculates) an HTTP upload
	* sends filename, filesize and an md5 hash of the file checksum to the server
	* stores the upload session returned by the server
	*/
	public final boolean initializeHttpUpload(VideoJob job, boolean isAudio, Clip clip, long recalcSize, long speed) {
		boolean success = false;
		
		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** InitializeHTTPUpload REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			
			File file;
			String filename;
			
			// Audio uploads send the clip's output file under the job's current upload name
			// without calling prepareUploadName; video follows the same height-0 rule as
			// postVideo.
			if (isAudio){
				file = clip.getOutputFile();
				filename = Utilities.sanitizeText(job.getUploadName());
			}else if (job.getHeight() == 0) {
				file = job.getOutputFile();
				filename = Utilities.sanitizeText(job.getDisplayName());
			} else {
				file = job.getOutputFile();
				job.prepareUploadName();
				filename = Utilities.sanitizeText(job.getUploadName());
			}
			log.info("[WebServiceRest].uploadName: " + filename);
			
			// The size on disk is only sent by the begin request; a recalculation sends recalcSize
			// instead.
			long filesize = file.length();
			
			// The file checksum bytes are Base64-encoded, and that text is MD5-hashed to give the
			// md5hash parameter.
			String origZ64Checksum = java.util.Base64.getEncoder().encodeToString(Utilities.createChecksum(file.toString()));
			String md5hash = AuthenticationTools.hashMD5(origZ64Checksum);

			String s;
			
			// A positive speed switches to the recalculate method, which also sends chunksize 0
			// and the job's output name as origTID; zero or negative speed begins a new upload.
			if (speed > 0){
				log.info("*** Initialize HTTP Recalc REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
				s = "method=upload.http.recalculate&filename=" + filename + "&filesize=" + recalcSize + "&md5hash=" + md5hash + "&chunksize=" + 0 + "&speed=" + speed + "&origTID=" + job.getOutputName();
			} else {
				s = "method=upload.http.begin&filename=" + filename + "&filesize=" + filesize + "&md5hash=" + md5hash;
			}
			
			String url = "https://" + job.getCodec().getHost() + "/-/api2/" + "?" + s;						
			// The token is signed over s, the same query appended to the URL above.
			String apiToken = signRequest(s);
			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());

			URI uri = new URI(url);
			ClientRequest clientRequest = clientRequestBuilder.build(uri, "GET");
			log.info(url);
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** InitializeHTTPUpload RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				int statusCode = jsono.getInt("status_code");
				// The session is rebuilt from result whatever the status_code; getJSONObject
				// throws if result is not an object.
				success = (statusCode == 0);
				JSONObject result = jsono.getJSONObject("result");
				// Replaces any earlier session, which getUploadSession then returns.
				uploadSession = new ChunkInfo(result);
			}

			
		}
		catch (Exception e) {
			log.error("Problem initializing http upload!", e);
		}
		catch (Error e) {
			log.error("Problem initializing http upload!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}

		return success;
	}

	/*
	* asks the server which chunks of the transfer it already has
	*/
	public final void checkPreviousUpload(VideoJob job, ChunkInfo chunkInfo) {
		// success only drives the warning below; the method returns nothing and reports back by
		// updating chunkInfo.
		boolean success = false;
		
		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** FileExists REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			String s = "method=upload.http.file.exists&tid=" + job.getOutputName();
			// The dyna variant is used when the job's upload path is longer than one character and
			// differs from its output name; e.g. path ab with output name cd sends
			// origtid=ab&tid=cd.
			if (job.getUploadPath().length() > 1 && !job.getUploadPath().equals(job.getOutputName())){
				s = "method=upload.http.file.exists.dyna&origtid=" + job.getUploadPath() + "&tid=" + job.getOutputName();
			}	
			
			String url = "https://" + job.getCodec().getHost() + "/-/api2/" + "?" + s;
			String apiToken = signRequest(s);
			
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());

			URI uri = new URI(url);
			ClientRequest clientRequest = clientRequestBuilder.build(uri, "GET");
			log.info(url);
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** FileExists RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}

			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				// The default of -1 makes a missing status_code count as failure instead of
				// throwing.
				int statusCode = jsono.optInt("status_code", -1);
				success = (statusCode == 0);
				JSONArray jsonArray = jsono.optJSONArray("result");
				if (jsonArray != null) {
					// One flag per chunk in server order; optBoolean yields false for entries that
					// are not booleans, and an empty array still reaches updateReceived.
					boolean[] received = new boolean[jsonArray.size()];
					int n = received.length;
					if (n > 0) {
						for (int i = 0; i < n; i++) {
							received[i] = jsonArray.optBoolean(i);
						}
					}
					chunkInfo.updateReceived(received);
				}
				if (!success) {
					log.warn("Could not check for previous upload! " + statusCode);
				}
			}
		}
		catch (Exception e) {
			log.error("Problem checking for previous upload!", e);
		}
		catch (Error e) {
			log.error("Problem checking for previous upload!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
	}

	/*
	* fetches the logo path and stores it in the settings
	*/
	public final boolean fetchLogo(Settings settings) {
		boolean success = false;
		
		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** FetchLogo REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			String sqs = "method=user.getlogos";
			String uri = "https://" + getApiHost() + "?" + sqs;	
			String apiToken = signRequest(sqs);
			
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());
			
			ClientRequest clientRequest = clientRequestBuilder.build(new URI(uri), "GET");
			log.info(uri);
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** FetchLogo RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				int statusCode = jsono.optInt("status_code", -1);
				success = (statusCode == 0);
				JSONArray jsonArray = jsono.optJSONArray("result");
				// The first element of result is taken as the logo URL, and an absent or empty
				// array clears it; Settings is updated this way whatever the status_code.
				if (jsonArray != null && jsonArray.size() > 0) {
					String logoUrl = jsonArray.getString(0);
					settings.setLogoUrl(logoUrl);
				}
				else {
					settings.setLogoUrl(null);
				}
			}
		}
		catch (Exception e) {
			log.error("Problem fetching logo!", e);
		}
		catch (Error e) {
			log.error("Problem fetching logo!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}

		return success;
	}

	/*
	* send client log to server for debugging
	*/
	public final void sendLog() {
		// The streams start null so the finally block can try every close; a close on a stream
		// that never opened throws and is swallowed.
		OutputStream out = null;
		BufferedInputStream is = null;
		BufferedReader br = null;

		try {
			String sqs = "method=system.log.client";
			String urlStr = "https://" + getApiHost() + "?" + sqs;
			
			log.info("*** HTTP sendLog Post (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("URL = " + urlStr);

			// Uses HttpURLConnection instead of Jersey and does not call applyProxySettings, so it
			// goes through whatever proxy properties the last call left set.
			String apiToken = signRequest(sqs);
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Asking for the output stream with doOutput set makes HttpURLConnection send the body
			// as a POST.
			conn.setDoOutput(true);

			conn.addRequestProperty("X_PFTP_API_TOKEN", apiToken);
			conn.addRequestProperty("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset() + "");
			conn.setRequestProperty("USER-AGENT", "uploader_5.2.2");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			out = conn.getOutputStream();

			is = new BufferedInputStream(new FileInputStream(DesktopEncoder.getLogFile()));
			// The log file is copied in 1024-byte blocks until read returns -1 at end of file.
			int i = 0;
			byte[] b = new byte[1024];
			while ((i = is.read(b)) != -1) {
				out.write(b, 0, i);
			}
			out.flush();

			log.info("*** HTTP Upload Response (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			// getResponseCode completes the request and waits for the reply; the body is then only
			// logged at debug level.
			log.info("status = " + conn.getResponseCode());
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				log.debug(line);
			}
		}
		catch (Exception e) {
			log.error("WebServiceRest.sendLog() error!", e);
		}
		catch (Error e) {
			log.error("WebServiceRest.sendLog() error!", e);
		}
		finally {
			// Each close sits in its own try so a failure on one stream still lets the others
			// close.
			try {
				is.close();
			}
			catch (Exception e) {
			}
			try {
				out.close();
			}
			catch (Exception e) {
			}
			try {
				br.close();
			}
			catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Asks the job's codec host whether an upload of filesize bytes at the given speed should be
	 * recalculated, signing the query like the other upload calls. The answer is judged only by
	 * whether the raw response body contains the text recalculate; status_code is not read, and
	 * any exception returns false.
	 */
	public final boolean checkChunkRecalc(VideoJob job,  long filesize, long speed) {
		boolean success = false;

		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** Check Chunk Recalc" + " (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			String s = "method=upload.http.check.recalc" + "&filesize=" + filesize + "&speed=" + speed;
			String url = "https://" + job.getCodec().getHost() + "/-/api2/" + "?" + s;
			String apiToken = signRequest(s);

			ClientRequest.Builder clientRequestBuilder	= new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN",apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET",DesktopEncoder.getTimeZoneOffset());

			ClientRequest clientRequest = clientRequestBuilder.build(new URI(url), "GET");
			log.info(url);

			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** Chunk Recalc RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}

			log.info("content = " + content);

			if (content.contains("recalculate")){
				log.info("[WebService].Recalc");
				success = true;
			}
		} catch (Exception e) {
			log.error("Problem completing upload!", e);
		} catch (Error e) {
			log.error("Problem completing upload!", e);
		} finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}

		return success;
	}
	
	
	/*
	* signals the server that the upload is complete
	* returns 0 on success, 2 on size mismatch or missing chunk, 1 on any other error
	*/
	public final int completeUpload(VideoJob job, ChunkInfo chunkInfo) {
		// Starts at 1 so an exception, or a body that does not parse, reports a general error.
		int result = 1;

		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** UploadComplete REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);
			
			boolean dynaTrue = false;
			
			// Same rule as checkPreviousUpload: an upload path longer than one character that
			// differs from the output name selects the dyna method.
			if (job.getUploadPath().length() > 1) {
				dynaTrue = true;

				if (job.getUploadPath().equals(job.getOutputName())){
					dynaTrue = false;
				}
			}	
	
			// The plain method identifies the transfer by chunkInfo's transfer ID, the dyna one by
			// the job's upload path and output name.
			String s = "method=upload.http.complete&tid=" + chunkInfo.getTransferId();
			if (dynaTrue){
				s = "method=upload.http.complete.dyna&origtid=" + job.getUploadPath() + "&tid=" +  job.getOutputName();
			}
			
			String url = "https://" + job.getCodec().getHost() + "/-/api2/" + "?" + s;
			String apiToken = signRequest(s);
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());

			ClientRequest clientRequest = clientRequestBuilder.build(new URI(url), "GET");
			log.info(url);
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** UploadComplete RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				int statusCode = jsono.optInt("status_code", -1);
				if (statusCode == 0){
					result = 0;
				} else {
					result = 1;					
				}	
				
				// A result array of per-chunk flags refreshes chunkInfo, so a caller can see which
				// chunks the server reports as received.
				JSONArray jsonArray = jsono.optJSONArray("result");
				if (jsonArray != null) {
					boolean[] received = new boolean[jsonArray.size()];
					int n = received.length;
					if (n > 0) {
						for (int i = 0; i < n; i++) {
							received[i] = jsonArray.optBoolean(i);
						}
					}
					chunkInfo.updateReceived(received);
				}
				if(result != 0){
					// Failures are classified by substrings of the raw body: size mismatch or file
					// missing give 2, anything else 1; e.g. status_code 3 with file missing in the
					// message returns 2.
					if (content.contains("size mismatch")){
						log.info("[WebService].Size Mismatch");
						result = 2;
					} else if (content.contains("file missing")) {
						log.info("[WebService].Chunk missing");
						result = 2;
					} else {
						result = 1;
						log.info("[WebService].Other Error.");
					}
					log.info("[WebService].Could not complete upload! " + statusCode);
				}
			}
		}
		catch (Exception e) {
			log.error("Problem completing upload!", e);
		}
		catch (Error e) {
			log.error("Problem completing upload!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}

		return result;
	}

	/**
	 * Tells the codec host that segment segmentNum of transfer tid is finished. For segment 0 it
	 * first stores tid as the job's remote name, which completeSegmentUploadMultiTrack later reads
	 * as the audio transfer ID. Success means only that the body parsed as a JSON object;
	 * status_code is not checked.
	 */
	public final boolean completeSegmentUpload(VideoJob job, String tid, long segmentNum) {
		boolean success = false;

		Client client = null;
		ClientResponse response = null;

		try {
			
			log.info("*** UploadComplete REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);

			String s;
			
			if (segmentNum == 0) {
				job.setRemoteName(tid);
				// Both branches send the same query; only segment 0 also records the tid on the
				// job.
				s = "method=upload.http.segment.complete&tid=" + tid + "&segment_number=" + segmentNum;
			} else {
				s = "method=upload.http.segment.complete&tid=" + tid + "&segment_number=" + segmentNum;
			}			
			
			String url = "https://" + job.getCodec().getHost() + "/-/api2/" + "?" + s;
			String apiToken = signRequest(s);
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());

			ClientRequest clientRequest = clientRequestBuilder.build(new URI(url), "GET");
			log.info(url);
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** UploadComplete RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				success = true;
			}
		}
		catch (Exception e) {
			log.error("Problem completing upload!", e);
		}
		catch (Error e) {
			log.error("Problem completing upload!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
		return success;
	}
	
	/**
	 * Completes a multi-track segment upload on the job's codec host: the given tid is replaced by
	 * its MD5 hash before sending, the filename is sanitized, and the job's audio track count
	 * travels as numtracks. Returns true only for status_code 0; exceptions and Errors give false.
	 */
	public final boolean completeSegmentUploadMultiTrack(VideoJob job, String tid, String filename, String timecodeslot) {
		boolean success = false;

		Client client = null;
		ClientResponse response = null;

		try {
			log.info("*** SegmenUploadComplete REQUEST (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("[WebServiceRest].filename_org: " + filename);
			applyProxySettings();			
			client = Client.create();
			client.setConnectTimeout(120000); // milliseconds
			client.setReadTimeout(120000);

			String video = tid;
			// The caller's tid is not sent as it is; the server receives its MD5 hash.
			tid = AuthenticationTools.hashMD5(video);
			
			int numAudioTracks = job.getRetries();
			String tidAudio = "";
			
			log.info("[WebServiceRest].numAudioTracks: " + numAudioTracks);
			
			// tidaudio carries the remote name that completeSegmentUpload stores for segment 0,
			// and only when there is more than one audio track; otherwise it is sent empty.
			if (numAudioTracks > 1){
				tidAudio = job.getRemoteName();
				log.info("[WebServiceRest].tidAudio: " + tidAudio);
			}
			
			// timecodeslot is appended as given, unlike filename, which is sanitized.
			String s = "method=upload.http.segment.complete.multiv2&tid=" + tid + "&filename=" + Utilities.sanitizeText(filename) +  "&numtracks=" + numAudioTracks +  "&tidaudio=" + tidAudio + "&timecodeslot=" + timecodeslot;
			String url = "https://" + job.getCodec().getHost() + "/-/api2/" + "?" + s;
			
			String apiToken = signRequest(s);
			ClientRequest.Builder clientRequestBuilder = new ClientRequest.Builder();
			clientRequestBuilder.accept("application/json");
			clientRequestBuilder.header("X_PFTP_API_TOKEN", apiToken);
			clientRequestBuilder.header("X_PFTP_LOCAL_TS_OFFSET", DesktopEncoder.getTimeZoneOffset());

			ClientRequest clientRequest = clientRequestBuilder.build(new URI(url), "GET");
			log.info(url);
			response = client.handle(clientRequest);

			String content = response.getEntity(String.class);
			log.info("*** UploadComplete RESPONSE (" + DesktopEncoder.logStampFormat.format(new Date()) + ") ***");
			log.info("status = " + response.getStatus());
			MultivaluedMap<String, String> headers = response.getHeaders();
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				log.info(key + " = " + headers.get(key));
			}
			log.info("content = " + content);
			JSONObject jsono = (JSONObject) JSONSerializer.toJSON(content);

			if (jsono != null) {
				int statusCode = jsono.optInt("status_code", -1);
				success = (statusCode == 0);

				if(!success){
					log.info("Could not complete upload! " + statusCode);
				}
			}
		}
		catch (Exception e) {
			log.error("Problem completing upload!", e);
		}
		catch (Error e) {
			log.error("Problem completing upload!", e);
		}
		finally {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}

		return success;
	}

	/*
	* signs the request with parameters and authToken
	*/
	public final String signRequest(String query) {
		// Combines the URL-encoded credentials, the session token from authenticate and the server
		// clock offset with the query; before a successful sign-in the token is null and the
		// offset 0.
		return AuthenticationTools.createToken(WebTools.urlEncode(email), WebTools.urlEncode(password), authToken, query, serverTimeOffset);
	}

	/*======================================================================================================*
	* GETTERS & SETTERS
	* getApiHost
	* setEmail
	* setPassword
	* setBaseUrl
	* getEmail
	* getVersion
	* getUploadSession
	* getUploadPoints
	*======================================================================================================*/

	public static  String getApiHost() {
		if (devMode) {
			return "dev.api.example/-/api2/"; // development server
		}
		// Whatever setBaseUrl stored; null if it was never called.
		return baseUrl;
	}

	public static void setEmail(String email) {
		// Static, so the address is shared by every instance and read both by authenticate and by
		// signRequest.
		WebServiceRest.email = email;
	}

	public static void setPassword(String password) {
		WebServiceRest.password = password;
	}

	public static void setBaseUrl(String baseUrl) {
		WebServiceRest.baseUrl = baseUrl;
	}

	public static String getEmail() {
		return email;
	}

	public static String getVersion() {
		// Null until an authenticate call has found an entry for this platform.
		return version;
	}

	public final ChunkInfo getUploadSession() {
		return uploadSession;
	}

	public final Codec[] getUploadPoints() {
		// Returns the array itself, so callers share it with this instance.
		return uploadPoints;
	}
}
