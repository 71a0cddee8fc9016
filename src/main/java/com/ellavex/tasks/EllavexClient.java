/*
 * Passes command-line arguments to a listener on the loopback interface. sendArgs drops option
 * arguments, writes the rest as one serialized Vector of strings, and returns whether a listener
 * accepted it. The port comes from readPort, which reads a Properties XML file in the resources
 * directory.
 */
package com.ellavex.tasks;

import com.ellavex.DesktopEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EllavexClient {

    private static Logger log = Logger.getLogger(EllavexClient.class);

    public static boolean sendArgs(String[] args) {

        boolean foundServer = false;

        Socket clientSocket = null;
        ObjectOutputStream out = null;
        
        try {

            Vector<String> items = new Vector<String>();

            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // Arguments that start with a dash are treated as options and not sent; for
                    // example {"-v", "clip.mov"} sends only "clip.mov".
                    if (!args[i].startsWith("-")) {
                        items.add(args[i]);
                    }
                }
            }

            // getByName(null) resolves to the loopback address, so only a listener on this machine
            // is reached; when nothing is listening, the ConnectException is swallowed and false
            // is returned.
            clientSocket = new Socket(InetAddress.getByName(null), readPort());
            out = new ObjectOutputStream(clientSocket.getOutputStream());
            out.writeObject(items);

            foundServer = true;

        } catch (ConnectException e) {
        } catch (Exception e) {
        	log.error("EllavexClient error!", e);
        } finally {
        	try {
        		out.close();
        	} catch (Exception e) {}
        	
        	try {
        		clientSocket.close();
        	} catch (Exception e) {}
        }

        return foundServer;

    }

    private static int readPort() {

        String resourcesDir = DesktopEncoder.getResourcesDir();
        File f = new File(resourcesDir, "params.xml");
        FileInputStream stream = null;
        // Fallback port. It is kept when params.xml is missing or unreadable, which is logged, or
        // when its Port entry is absent or not an integer, which is not logged.
        int port = 63086;

        try {
            stream = new FileInputStream(f);
            Properties props = new Properties();
            props.loadFromXML(stream);
            String portS = props.getProperty("Port");
            if (portS != null) {
                try {
                    port = Integer.parseInt(portS);
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            log.error("EllavexClient.readPort() error!", e);
        } finally {
        	try {
        		stream.close();
        	} catch (Exception e) {}
        }

        return port;
    }
}
