package com.ellavex.convert;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.AudioStream;
import com.ellavex.util.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * ParameterReader class
 * Reads the parameters of a video file with MediaInfo (XML output)
 * and reads the timecode with ffmpeg.
 * 
 * Constructor Parameter: 
 * file to be read (as object)
 * 
 * Public Methods:
 * readParameters()
 * 
 * The read values are returned by the getters.
 */

public class ParameterReader
{
	// parameter output 
	private String targetBitrate;
	private String targetFps;

	private String timecodeMode;
	private String container;
	private String videoFormat;
	private String aspectStr;
	private boolean hd1080;
	private boolean hd720;
	private int bitrate;
	private int height;
	private int width;
	private double fps;
	private boolean intermediateCodecFlag;
	// audio tracks
	private Vector audioTracks = new Vector();

	private String firstFrameTimecode;
	private String timecode;
	private int audioTrackCount;
	private int videoId;
	private int audioId;
	private int channelCount;
	private int dvTrackIndex;
	private int textFlag;

	// save file object for reader
	private File file;
	
	// processes, in case the thread needs to be killed
	private Process mediaInfoProcess;
	private Process ffmpegProcess;

	// tables for calculating target fps and bitrates
	// table for 1080
	private static Object[][] fpsTable1080 = { 
		{ 59.94, "145M", 29.97 }, 
		{ 50.00, "120M", 25.0 },
		{ 24.00, "115M", 24.0 }, 
		{ 23.976, "115M", 23.976 }, 
		{ 25.00, "120M", 25.0 },
		{ 29.97, "45M", 29.97 } 
	};

	// table for 720
	private static Object[][] fpsTable720 = { 
		{ 59.94, "145M", 59.94 },
		{ 50.00, "115M", 50.0 }, 
		{ 23.976, "90M", 23.976 }, 
		{ 29.97, "145M", 29.97 } 
	};

	// format keywords
	private static String[] intermediateCodecKeywords = { "Intermediate Codec" };

	// MediaInfo command
	private static String[] mediaInfoCommand = { 
		"<mediainfo>",
		"<infile>",
		"--Output=XML" 
	};

	// ffmpeg command
	private static String[] ffmpegCommand = { 
		"<ffmpeg>", 
		"-i",
		"<infile>" 
	};

	/**
	 * Logger
	 */
	private static Logger LOG = Logger.getLogger(ParameterReader.class);

	/**
	 * Constructor
	 * Inputs: File file to be read
	 */
	public ParameterReader(File inputFile)
	{
		// copy file
		this.file = inputFile;
	}

	/**
	 * readParameters()
	 * Read parameters from MediaInfo command and store in parameter variables
	 */
	public final void readParameters()
	{
		//run MediaInfo
		BufferedReader input = null;

		// initialize parameters
		this.firstFrameTimecode = "";
		this.timecode = "";
		this.aspectStr = "";
		this.dvTrackIndex = 0;

		try
		{
			//declarations
			String lastAudioIdText = "";
			boolean multiplexMode = false;
			boolean audioStreamSizeExists = false;

			String scanType = "";
			String scannedLine = "";
			StringBuilder fullXML = new StringBuilder();

			// get file to read
			LOG.info("[ParamReader].fileToRead: " + this.file.toString());
			
			// put file name and full path into command line			
			String filePath = this.file.toString();
			// The static arrays are filled in place and shared by every instance: slot 0 gets the
			// tool path and slot 1 the input file.
			mediaInfoCommand[0]=DesktopEncoder.getMediaInfoPath();
			mediaInfoCommand[1]=filePath;

			String[] commandStr = mediaInfoCommand;

			LOG.info("*** Reading Parameters (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***");
			String infoToReport = "file to read = "+ this.file + "\n";
			String displayCommand = "";
			for (int i = 0; i < commandStr.length; ++i)
			{
				displayCommand += commandStr[i] + " ";
			}

			infoToReport = infoToReport + displayCommand;
			LOG.info(infoToReport);
			
			ProcessBuilder pb = new ProcessBuilder(commandStr);
			pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			mediaInfoProcess = pb.start();

			input = new BufferedReader(new InputStreamReader(mediaInfoProcess.getInputStream()));
			String buffer = "";

			// read MediaInfo output, skipping lines with illegal characters
			while ((buffer = input.readLine()) != null)
			{
				// remove non printable characters
				scannedLine = buffer.replaceAll("[^\\x20-\\x7e]", "");

				// keep the line only if no illegal characters were found
				if (scannedLine.equals(buffer))
				{
					// Only lines made entirely of characters 0x20 to 0x7E are kept, so tab
					// characters also drop a line. The kept text is pure printable ASCII, so
					// getBytes with the default charset leaves it byte for byte.
					fullXML.append(buffer + "\n");
				}
			}

			// build a document from xml
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream mediaInfoBytes = new ByteArrayInputStream(fullXML.toString().getBytes());
			Document xmlDoc = builder.parse(mediaInfoBytes);

			// get tracks
			NodeList trackList = xmlDoc.getElementsByTagName("track");

			// assume no timecode and no audio channels until found
			this.timecodeMode = "0";
			this.channelCount = 0;

			// process all tracks (process types: general, video, menu, text,
			// audio)
			for (int trackIndex = 0; trackIndex < trackList.getLength(); trackIndex++)
			{
				// get track
				Node trackNode = trackList.item(trackIndex);

				// process node if it is an element
				if (trackNode.getNodeType() == Node.ELEMENT_NODE)
				{
					// get node
					Element mediaElement = (Element) trackNode;

					// get track type
					String trackType = mediaElement.getAttribute("type");

					// PROCESS TRACK TYPE
					//
					// general
					if (trackType.equals("General"))
					{
						// get format
						NodeList formatList = mediaElement.getElementsByTagName("Format");
						Element formatElement = (Element) formatList.item(0);
						// Assumes the first Format element exists and has a text child. Otherwise
						// the resulting exception ends the whole read in the outer catch.
						this.container = formatElement.getChildNodes().item(0).getNodeValue().trim();

						LOG.info("[Parameter].Container. " + this.container);

						// if intermediate codec container not already found
						if (!this.intermediateCodecFlag)
						{
							// check each keyword to see if included in
							// container
							for (int keyIndex = 0; keyIndex < intermediateCodecKeywords.length; keyIndex++)
							{
								// if finds intermediate codec, set
								if (this.container.indexOf(intermediateCodecKeywords[keyIndex]) != -1)
								{
									this.intermediateCodecFlag = true;
									break;
								}
							}
						}
					}

					// video
					else if (trackType.equals("Video"))
					{
						NodeList idList = mediaElement.getElementsByTagName("ID");

						//get video ID
						try
						{
							if (idList != null && idList.getLength() > 0)
							{
								Element idElement = (Element) idList.item(0);
								String idText = idElement.getChildNodes().item(0).getNodeValue().trim();
								videoId = Integer.parseInt(idText);
							} 
							else // assigned zero if no video ID
							{
								this.videoId = 0;
								LOG.info("[Parameter].No Video ID.");
							}
						} catch (NumberFormatException e) // video ID=0
						{
							this.videoId = 0;
							LOG.info("[Parameter].error.No Video ID.");
						}

						// creates a node list of elements with tag "Height"
						// (element only)
						NodeList heightList = mediaElement.getElementsByTagName("Height");

						// if node list is not null or empty
						if (heightList != null && heightList.getLength() > 0)
						{
							Element heightElement = (Element) heightList.item(0);
							String heightString = heightElement.getChildNodes().item(0).getNodeValue().trim();

							try
							{
								NumberFormat nf = NumberFormat.getInstance();
								// A failed parse is ignored and leaves height at its previous
								// value, which Original_height then replaces only if it is 0.
								this.height = nf.parse(Utilities.removeSpaces(heightString)).intValue();
							}
							catch (Exception e)
							{
							}

							// Only the exact strings "1 080 pixels" and "720 pixels" set the HD
							// flags. The flags are OR-ed, so once a track sets one it stays set
							// for later tracks and later calls.
							if (heightString.equals("1 080 pixels"))
							{
								this.hd1080|= true;
							}
							else if (heightString.equals("720 pixels"))
							{
								this.hd720|= true;
							}

							NodeList formatList = mediaElement.getElementsByTagName("Format");

							// if heights found, read the format
							if (heightList != null && heightList.getLength() > 0)
							{
								Element formatElement = (Element) formatList.item(0);
								String videoFormatStr = formatElement.getChildNodes().item(0).getNodeValue().trim();

								try
								{
									this.videoFormat = Utilities.removeSpaces(videoFormatStr);// save
									// string
								}
								catch (Exception e)
								{
								}

								LOG.info("format:" + this.videoFormat);
							}
						}

						// creates a node list of elements with tag
						// "Original_height"
						NodeList originalHeightList = mediaElement.getElementsByTagName("Original_height");

						// if node list is not null or empty
						if (originalHeightList != null && originalHeightList.getLength() > 0)
						{
							Element originalHeightElement = (Element) originalHeightList.item(0);
							String originalHeightString = originalHeightElement.getChildNodes().item(0).getNodeValue().trim();

							// Original_height is used only when Height gave no value. Its string
							// is still checked for the HD flags either way.
							if (this.height == 0)
							{
								try
								{
									NumberFormat nf = NumberFormat.getInstance();
									this.height = nf.parse(Utilities.removeSpaces(originalHeightString)).intValue();
								}
								catch (Exception e)
								{
								}
							}

							if (originalHeightString.equals("1 080 pixels"))
							{
								this.hd1080|= true;
							}
							else if (originalHeightString.equals("720 pixels"))
							{
								this.hd720|= true;
							}
						}

						// creates a node list of elements with tag "Width"
						NodeList widthList = mediaElement.getElementsByTagName("Width");

						// if set not null or empty
						if (widthList != null && widthList.getLength() > 0)
						{
							Element widthElement = (Element) widthList.item(0);
							String widthString = widthElement.getChildNodes().item(0).getNodeValue().trim();

							try
							{
								NumberFormat nf = NumberFormat.getInstance();
								this.width = nf.parse(Utilities.removeSpaces(widthString)).intValue();
							}
							catch (Exception e)
							{
							}
						}

						// creates a node list of elements with tag
						// "Original_width"
						NodeList origWidthList = mediaElement.getElementsByTagName("Original_width");

						// if node list is not null or empty
						if (origWidthList != null && origWidthList.getLength() > 0)
						{
							Element origWidthElement = (Element) origWidthList.item(0);
							String origWidthString = origWidthElement.getChildNodes().item(0).getNodeValue().trim();

							// As with height, Original_width is a fallback used only while width
							// is still 0.
							if (this.width == 0)
							{
								try
								{
									NumberFormat nf = NumberFormat.getInstance();
									this.width = nf.parse(Utilities.removeSpaces(origWidthString)).intValue();
								}
								catch (Exception e)
								{
								}
							}
						}

						// creates a node list of elements with tag
						// "Frame_rate"
						NodeList frameRateList = mediaElement.getElementsByTagName("Frame_rate");

						// if node list is not null or empty
						if (frameRateList != null && frameRateList.getLength() > 0)
						{
							Element fpsElement = (Element) frameRateList.item(0);
							// extract string between tags
							String fpsString = fpsElement.getChildNodes().item(0).getNodeValue().trim();
							// extract real part of frame rate and set fps
							// variable
							parseFpsMediaInfo(fpsString);
						}
						// frame rate string empty
						else
						{
							LOG.info("skipped framerate string");
						}

						// get aspect ratio
						// creates a node list of elements with tag
						// "Display_aspect_ratio"
						NodeList aspectList = mediaElement.getElementsByTagName("Display_aspect_ratio");

						// if node list is not null or empty
						if (aspectList != null && aspectList.getLength() > 0)
						{
							Element aspectElement = (Element) aspectList.item(0);
							this.aspectStr = aspectElement.getChildNodes().item(0).getNodeValue().trim();
							LOG.info("[Params].aspectStr: " + this.aspectStr);
						}

						// get video bit rate
						// creates a node list of elements with tag "Bit_rate"
						NodeList vBitRateList = mediaElement.getElementsByTagName("Bit_rate");

						// if set not null or empty
						if (vBitRateList != null && vBitRateList.getLength() > 0)
						{
							Element videoBitRateElement = (Element) vBitRateList.item(0);
							String videoBitRateTempString = videoBitRateElement.getChildNodes().item(0).getNodeValue().trim();

							// holds bitrate
							int br = 0;

							// put in lower case
							String videoBitRateString = videoBitRateTempString.trim().toLowerCase();

							// convert bitrate to int and check if Mbps or
							// Kbps
							int mbpsIndex = videoBitRateString.indexOf("mbps");
							int kbpsIndex = videoBitRateString.indexOf("kbps");

							boolean isMbPs = (mbpsIndex != -1);
							boolean isKbPs = (kbpsIndex != -1);

							// process if Mbps
							if (isMbPs)
							{
								String bitRateText = videoBitRateString.substring(0, mbpsIndex);

								String bitRateDigits = Utilities.removeSpaces(bitRateText);

								try
								{
									NumberFormat nf = NumberFormat.getInstance();
									// Multiplying by 1000 puts Mbps values on the same scale as
									// the Kbps branch. For example, "45.6 Mbps" is stored as 45600.
									// Units other than Mbps or Kbps, or a failed parse, leave the
									// bitrate at 0.
									br = (int) (nf.parse(bitRateDigits).doubleValue() * 1000);
								}
								catch (ParseException e)
								{
								}
							}
							// process if Kbps
							else if (isKbPs)
							{
								String bitRateText = videoBitRateString.substring(0, kbpsIndex);
								String bitRateDigits = Utilities.removeSpaces(bitRateText);

								try
								{
									NumberFormat nf = NumberFormat.getInstance();
									br = nf.parse(bitRateDigits).intValue();
								}
								catch (ParseException e)
								{
								}
							}

							this.bitrate = br;
						}

						// creates a node list of elements with tag "Scan_type"
						NodeList scanList = mediaElement.getElementsByTagName("Scan_type");

						// if set not null or empty
						if (scanList != null && scanList.getLength() > 0)
						{
							Element scanElement = (Element) scanList.item(0);
							scanType = scanElement.getChildNodes().item(0).getNodeValue().trim();

							LOG.info("[Params].scanType: " + scanType);
						}
					}// video

					// audio
					else if (trackType.equals("Audio"))
					{
						NodeList audioSizeList = mediaElement.getElementsByTagName("Stream_size");
						boolean processAudio = false;

						// check if audio size exists
						if (audioSizeList != null && audioSizeList.getLength() > 0)
						{
							Element audioSizeElement = (Element) audioSizeList.item(0);
							String audioSizeString = audioSizeElement.getChildNodes().item(0).getNodeValue().trim();
							audioStreamSizeExists = hasStreamSize(audioSizeString);
							// A track with a non-zero stream size is always processed. A track
							// without one is processed only while no audio track has been counted
							// yet, so the first track is kept even with an unusable size.
							processAudio = audioStreamSizeExists || this.audioTrackCount == 0;
						}

						// process only if correct Stream size exists (or first track)
						if (processAudio)
						{
							multiplexMode = false;
							NodeList idList = mediaElement.getElementsByTagName("ID");

							//get ID
							try
							{
								if (idList != null && idList.getLength() > 0) // numeric
								{
									Element idElement = (Element) idList.item(0);
									lastAudioIdText = idElement.getChildNodes().item(0).getNodeValue().trim();
									this.audioId = Integer.parseInt(lastAudioIdText);
								}
							}
							catch (NumberFormatException e)// not numeric (setting
							// Id=0)
							{
								LOG.info("[Param].audioError.ID=0");
								this.audioId = 0;
							}

							// get format
							String formatAudioValueTempString = "";
							NodeList formatAudioList = mediaElement.getElementsByTagName("Format");

							if ( formatAudioList != null && formatAudioList.getLength() > 0)
							{
								Element audioFormatElement = (Element) formatAudioList.item(0);
								formatAudioValueTempString = audioFormatElement.getChildNodes().item(0).getNodeValue().trim();
							}

							// read mux mode (set flag)
							String muxModeValue = null;
							NodeList muxModeList = mediaElement.getElementsByTagName("Muxing_mode");

							if (muxModeList != null && muxModeList.getLength() > 0)
							{
								Element muxElement = (Element) muxModeList.item(0);
								muxModeValue = muxElement.getChildNodes().item(0).getNodeValue().trim();
								LOG.info("Muxingmode.value " + muxModeValue);
								int muxIndex = muxModeValue.contains("DV") ? 1 : 0;
								// remember the index of the first DV track
								if (muxIndex != 0 && this.dvTrackIndex == 0)
								{
									LOG.info("DV true. ");
									// Holds the list position that this track takes or would take.
									// It stays 0 when the first DV track is at position 0 or when
									// there is no DV track, so the trim below then removes the
									// first entry.
									this.dvTrackIndex = this.audioTrackCount;	// get DV track index
								}
								multiplexMode = true;
							}

							// save audio sample
							String samplesAudioValueTempString = "";
							NodeList samplesAudioList = mediaElement.getElementsByTagName("Sampling_rate");

							if ( samplesAudioList != null && samplesAudioList.getLength() > 0 )
							{
								Element samplesElement = (Element) samplesAudioList.item(0);
								samplesAudioValueTempString = samplesElement.getChildNodes().item(0).getNodeValue().trim();
							}

							// save channel count
							String channelAudioValueTempString = "";
							NodeList channelAudioList = mediaElement.getElementsByTagName("Channel_s_");
							if ( channelAudioList != null && channelAudioList.getLength() > 0 )
							{
								Element channelAudioElement = (Element) channelAudioList.item(0);
								channelAudioValueTempString = channelAudioElement.getChildNodes().item(0).getNodeValue().trim();
								LOG.info("[Params].channels: " + channelAudioValueTempString);

								// set audio channel count
								if (channelAudioValueTempString.contains("channels"))
								{
									// Any channel string containing "channels" counts as 2.
									// Everything else, such as a single-channel label, counts as
									// 1.
									this.channelCount = 2;
								}
								else
								{
									this.channelCount = 1;
								}
							}
							
							// add audio stream if single track except flag others
							if (!multiplexMode)
							{
								LOG.info("[ParameterReader].Not Muxing Mode.");
								
								// save parameters in audio stream object
								AudioStream audioStream = new AudioStream(this.audioTrackCount, formatAudioValueTempString, samplesAudioValueTempString, channelAudioValueTempString);
								// add audio stream to audio track vector
								this.audioTracks.add(audioStream);
								
								// increase track count
								this.audioTrackCount++;
							}
							// add first audio stream if multiplexed (ignore others)
							else if (multiplexMode && this.audioTrackCount <= 0)
							{	
								LOG.info("[ParameterReader].Not Muxing Mode. index. "+audioTrackCount);
								
								// save parameters in audio stream object
								AudioStream audioStream = new AudioStream(this.audioTrackCount, formatAudioValueTempString, samplesAudioValueTempString, channelAudioValueTempString);
								// add audio stream to audio track vector
								this.audioTracks.add(audioStream);
								
								// increase track count
								this.audioTrackCount++;
							}
							else
							{
								LOG.info("[ParameterReader].MuxingMode.IgnoreAudio.");
							}
						}
					}// audio

					// menu & timecode
					else if (trackType.equals("Menu"))
					{
						NodeList idList = mediaElement.getElementsByTagName("ID");
						String menuIdText = "";

						if (idList != null && idList.getLength() > 0)
						{
							Element idElement = (Element) idList.item(0);
							menuIdText = idElement.getChildNodes().item(0).getNodeValue().trim();
						}

						NodeList timecodeFirstFrameList = mediaElement.getElementsByTagName("TimeCode_FirstFrame");

						String valueTempString = "";
						if (timecodeFirstFrameList != null && timecodeFirstFrameList.getLength() > 0)
						{
							Element valueElement = (Element) timecodeFirstFrameList.item(0);
							valueTempString = valueElement.getChildNodes().item(0).getNodeValue().trim();
						}

						LOG.info("[Param].timecode: " + valueTempString);

						// timecode mode 0 without menu ID, otherwise 1 or 2
						if (menuIdText.isEmpty())
						{
							this.timecodeMode = "0";
						}
						else
						{
							int nodeIDValue = 0;
							int lastIDValue = 0;
							boolean parsedThis = false;
							boolean parsedLast = false;
							this.timecodeMode = "0";

							// gets int value of node ID
							try
							{
								nodeIDValue = Integer.parseInt(menuIdText);
								parsedThis = true;
							}
							catch (NumberFormatException e)
							{
								LOG.info("[Param].nodeID.error");
								parsedThis = false;
							}

							//if the node ID was a valid number
							if (parsedThis)
							{
								try
								{
									lastIDValue = Integer.parseInt(lastAudioIdText);
									parsedLast = true;
								}
								catch (NumberFormatException e)
								{
									LOG.info("[Param].lastID.error");
									parsedLast = false;
								}

								// lastAudioIdText comes from the last audio track processed before
								// this Menu track in document order. For example, menu ID 1 with
								// audio ID 2 gives mode "2". An audio ID that is missing or not
								// numeric gives mode "1".
								if (parsedLast && nodeIDValue <= lastIDValue)
								{
									this.timecodeMode = "2"; //set mode 2 if node ID <= Audio ID
								}
								else
								{
									this.timecodeMode = "1";
								}

								if (!valueTempString.isEmpty())
								{
									this.firstFrameTimecode = valueTempString; //get first frame timecode
								}
							}
						}
					}

					// Text
					else if (trackType.equals("Text"))
					{
						LOG.info("[TypeText]");

						if (true)
						{
							String formatTextValueTempString = "";
							NodeList formatTextList = mediaElement.getElementsByTagName("Format");

							// check if text formats exist
							if (formatTextList != null && formatTextList.getLength() > 0)
							{
								LOG.info("[TypeText].InNodeformatlist");
								Element textFormatElement = (Element) formatTextList.item(0);
								formatTextValueTempString = textFormatElement.getChildNodes().item(0).getNodeValue().trim();
							}

							// set textFlag based on findings
							if (formatTextValueTempString.isEmpty())
							{
								// Only the last Text track decides the flag: 1 when it has a
								// non-empty Format, otherwise 0.
								this.textFlag = 0;
							}
							else
							{
								this.textFlag = 1;
							}
							LOG.info("[TypeText].InNodeformatlist2");
						}
					}
				}
			} 
			// end process tracks (end for loop)

			// remove the DV track if there is an odd number of tracks,
			// or if there are two stereo tracks in an MXF container
			if (this.audioTrackCount > 1)
			{
				if (this.audioTrackCount % 2 == 0)
				{
					// channelCount reflects the last audio track that had a Channel_s_ element,
					// not every track.
					if (this.channelCount > 1 && this.audioTrackCount == 2)
					{
						if (this.container.contains("MXF"))
						{
							LOG.info("[Param].2 channel 2nd track. Remove. " + this.audioTrackCount);
							this.audioTracks.remove(this.dvTrackIndex);
							this.audioTrackCount--;
						}
					}
				}
				else
				{
					// subtract 1 if odd number of tracks
					LOG.info("[Param].odd track. subtract. " + audioTrackCount);
					this.audioTracks.remove(this.dvTrackIndex);
					this.audioTrackCount--;
				}
			}

			// write the xml content into a string
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource domSource = new DOMSource(xmlDoc);
			StringWriter sw = new StringWriter();
			StreamResult xmlStreamResult = new StreamResult(sw);
			transformer.transform(domSource, xmlStreamResult);

			// log the xml content
			LOG.info(sw.toString());

			// initialize timecode
			this.timecode = "";

			// read timecode from ffmpeg (override timecode mode if found)
			readFfmpegTimecode(this.timecodeMode);
		}
		catch (Exception e)
		{
			LOG.error("Problem reading parameters!", e); 
		}
		catch (Error e)
		{
			// don't shut down on resource errors
			LOG.error("Problem reading parameters!", e); 
		}
		finally
		{
			// close buffer
			try
			{
				// input is still null when the process did not start. The resulting exception is
				// discarded here.
				input.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * readFfmpegTimecode()
	 * Read timecode from ffmpeg
	 */	
	private void readFfmpegTimecode(String outputTimecodeMode)
	{
		//run ffmpeg to get needed parameters
		BufferedReader input = null;
		boolean timecodeFound=false;
		try
		{
			// get file to read
			String filePath = this.file.toString();
			
			// Slot 0 gets the tool path and slot 2 the input file. Slot 1 stays "-i".
			ffmpegCommand[0] = DesktopEncoder.getFfmpegPath();
			ffmpegCommand[2] = filePath;
			String[] commandStr = ffmpegCommand;

			LOG.info("*** Checking FFMPEG for Timecode ***");
			String infoToReport = "file to read = " + file + "\n";
			String displayCommand = "";
			for (int i = 0; i < commandStr.length; ++i)
			{
				displayCommand += commandStr[i] + " ";
			}
			
			infoToReport = infoToReport + displayCommand;
			LOG.info(infoToReport);
			
			ProcessBuilder pb = new ProcessBuilder(commandStr);
			pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			ffmpegProcess = pb.start();

			input = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
			String line;
			this.timecode = "";

			while ((line = input.readLine()) != null)
			{
				if (line.indexOf("timecode ") != -1)
				{
					this.timecode = Utilities.parseFfmpegTimecode(line);
					LOG.info("[Parameter]. FFMPEG timecode found: " + this.timecode);
					timecodeFound = true;
					// Only a mode still at "0" is raised to "1" when ffmpeg reports a timecode.
					// Modes "1" and "2" from the Menu track are kept.
					if("0".equals(outputTimecodeMode))
					{
						this.timecodeMode="1";
					}
				}
			}
			
			// Clears any partial value so a run without a timecode line always leaves "".
			if (!timecodeFound)
			{
				this.timecode = "";
			}
		}
		catch (Exception e)
		{
			LOG.error("Problem reading ffmpeg params!", e);
		}
		catch (Error e)
		{
			// don't shut down on resource errors
			LOG.error("Problem reading ffmpeg params!", e);
		}
		finally
		{
			try
			{
				// input is still null when the process did not start; the exception is discarded.
				input.close();
				ffmpegProcess.destroy();
			}
			catch (Exception ex)
			{
			}
		}
	}

	
	/**
	 * parseFpsMediaInfo()
	 * Process frame rate for 1080 and 720 HD files
	 * 
	 * Notes: determines target fps and bitrate to convert file based on tables
	 */
	private void parseFpsMediaInfo(String fpsTemplateString)
	{
			try
			{
				// local table
				Object[][] table = null;

				// set table for either 1080 or 720
				if (this.hd1080)
				{
					table = fpsTable1080;
				}
				else if (this.hd720)
				{
					table = fpsTable720;
				}

				// declarations
				double diff = 0;
				double tableFps = 0;
				double fpsRead = 0;

				// only HD files are processed
				if (table != null)
				{
					// extract the number before the first space
					String fpsStringTemp = fpsTemplateString.substring(0, fpsTemplateString.indexOf(" "));
					fpsRead = Double.parseDouble(fpsStringTemp);

					// set fps
					this.fps = fpsRead;

					// round frame rates between 29 and 30 to 29.97
					if (this.fps > 29.0 && this.fps < 30.0)
					{
						this.fps = 29.97;
					}

					LOG.info("fpsRead: " + String.valueOf(this.fps));

					// take bitrate and fps from table entries within 2 fps of the read value
					for (int i = 0; i < table.length; i++)
					{
						tableFps = ((Double) table[i][0]).doubleValue();
						diff = Math.abs(tableFps - fpsRead);

						// Every entry within 2 fps overwrites the previous match, so the last
						// matching row wins. Matching uses the raw value, not the rounded one. For
						// example, 59.94 in the 1080 table matches only the first row and gives
						// "145M" at 29.97. A value of 29.5 is stored as 29.97 but matched as 29.5,
						// giving "45M". When nothing matches, targetBitrate and targetFps keep
						// their previous values, which are null on a first read.
						if (diff <= 2)
						{
							this.targetBitrate = (String) table[i][1];
							this.targetFps =""+table[i][2];								
						}
					}
				}

				LOG.info("[Params].fps: " + this.fps+". targetFPS: "+this.targetFps);
			}
			catch (Exception e)
			{
				this.fps=29.97;
				this.targetFps="29.97";
				LOG.error("ParameterReader.parseFPSMediaInfo() error!", e);
			}
			catch (Error e)
			{
				// don't shut down on resource errors
				LOG.error("ParameterReader.parseFPSMediaInfo() error!", e);
			}
	}

	/**
	 * hasStreamSize()
	 * @param s
	 * @return true if audio Stream size exists
	 */
	private static boolean hasStreamSize(String s)
	{
		double size = 0;
		try
		{
			// Takes the number before the first space, for example 1.23 from "1.23 MiB". A string
			// without a space throws, is logged, and leaves size at 0.
			s = s.substring(0, s.indexOf(" "));

			try
			{
				size = Double.parseDouble(s);
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			LOG.error("ParameterReader.parseStreamSize() error!", e);
		}
		catch (Error e)
		{
			// don't shut down on resource errors
			LOG.error("ParameterReader.parseStreamSize() error!", e);
		}

		// A zero size, such as "0 Bytes", or an unparsable number counts as no stream size.
		if (size != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * getTimecodeMode()
	 * @return timecodeMode (0/1/2)
	 */
	public final String getTimecodeMode()
	{
		return this.timecodeMode;
	}

	/**
	 * isHd1080()
	 * @return true if video is a 1080 hd file
	 */
	public final boolean isHd1080()
	{
		return this.hd1080;
	}

	/**
	 * isHd720()
	 * @return	true if video is a 720 hd file
	 */
	public final boolean isHd720()
	{
		return this.hd720;
	}

	/**
	 * getTargetBitrate()
	 * @return	target bitrate for video conversion
	 */
	public final String getTargetBitrate()
	{
		return this.targetBitrate;
	}

	/**
	 * getTargetFps()
	 * @return	target frame rate for video conversion
	 */
	public final String getTargetFps()
	{
		return this.targetFps;
	}

	/**
	 * getVideoFormat()
	 * @return	video format
	 */
	public final String getVideoFormat()
	{
		return this.videoFormat;
	}

	/**
	 * isIntermediateCodec()
	 * @return	true if the container is an Intermediate Codec
	 */
	public final boolean isIntermediateCodec()
	{
		return this.intermediateCodecFlag;
	}

	/**
	 * getContainer()
	 * @return	container of video file
	 */
	public final String getContainer()
	{
		return this.container;
	}

	/**
	 * hasMultipleAudioTracks()
	 * @return	true if more than one audio track
	 */
	public final boolean hasMultipleAudioTracks()
	{
		if (this.audioTracks.size() > 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * getAudioTracks()
	 * @return	audio tracks
	 */
	public final Vector getAudioTracks()
	{
		return this.audioTracks;
	}
	
	
	/**
	 * getAudioTrackCount()
	 * @return	number of audio tracks
	 */
	public final int getAudioTrackCount()
	{
		// Returns the list size rather than audioTrackCount, so it already reflects the DV trim
		// above.
		return this.audioTracks.size();
	}

	/**
	 * getHeight()
	 * @return	height of video file
	 */
	public final int getHeight()
	{
		return this.height;
	}
	
	/**
	 * getTextFlag()
	 * @return	textFlag
	 */
	public final int getTextFlag()
	{
		return this.textFlag;
	}	
	
	/**
	 * getWidth()
	 * @return	width of video file
	 */
	public final int getWidth()
	{
		return this.width;
	}

	/**
	 * getFps()
	 * @return	frames per second
	 */
	public final double getFps()
	{
		return this.fps;
	}

	/**
	 * getBitrate()
	 * @return	bitrate of video file
	 */
	public final int getBitrate()
	{
		return this.bitrate;
	}

	/**
	 * getTimecode()
	 * @return	timecode read from ffmpeg
	 */
	public final String getTimecode()
	{
		return this.timecode;
	}
	
	/**
	 * getStartTimecode()
	 * @return	first frame timecode of video file
	 */
	public final String getStartTimecode()
	{
		// Prefers the first-frame timecode from the Menu track and falls back to the ffmpeg
		// timecode, which is "" when none was found.
		if (this.firstFrameTimecode.length() <= 0)
		{
			return this.timecode;
		}
		else
		{
			return this.firstFrameTimecode;
		}
	}

	/**
	 * getAspectRatio()
	 * @return	aspect ratio of video file
	 */
	public final String getAspectRatio()
	{
		
		// "4:3" is tested before "16:9". Any other ratio string returns "".
		if (this.aspectStr.contains("4:3"))
		{
			return "4:3";
		}
		else if (this.aspectStr.contains("16:9"))
		{
			return "16:9";
		}
		else
		{
			return "";
		}
	}

	/**
	 * getAudioMapFlag()
	 * @return	flag for audio mapping 0 or 1
	 */
	public final int getAudioMapFlag()
	{
		int audioMapFlag=1;
		
		try
		{
			// Compares the video ID with the last processed audio ID. For example, video 2 and
			// audio 1 give 0, while both at their default of 0 give 1.
			if (this.videoId > this.audioId)
			{
				audioMapFlag=0;
			}
		}
		catch (Exception e)
		{
			LOG.info("[Parameter].getAudioMap.error: " + e.getMessage());
		}
		
		return audioMapFlag;
	}

	/**
	 * getChannelCount()
	 * @return	channelCount (audio channel count)
	 */
	public final int getChannelCount()
	{
		
		return this.channelCount;
	}
	
}// class
