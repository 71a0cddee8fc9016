/*
 * Listens on the loopback interface for argument lists sent by EllavexClient.sendArgs and acts on
 * each string in them. Connections are handled one at a time on this daemon thread: each is read
 * as a single object through a stream that refuses every class except Vector, Object[] and String,
 * then closed. A string is either an FCP URL, passed to the encoder or used to bring it to the
 * front, or the path of an existing file, handed to handleFile.
 */
package com.ellavex.tasks;

import com.ellavex.DesktopEncoder;
import com.ellavex.convert.Converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ServerThread extends Thread
{
	private DesktopEncoder encoder;
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private ObjectInputStream input;
	
	private static Logger log = Logger.getLogger (ServerThread.class);
	
	public ServerThread(DesktopEncoder enc)
	{
		encoder = enc;
		setDaemon(true);
	}
	
	public void run()
	{        
		try 
        {
            // Binds to the loopback address with a backlog of 50. If the port is already bound,
            // the BindException is logged and the thread ends.
            serverSocket = new ServerSocket (DesktopEncoder.getPort(), 50, InetAddress.getByName(null));                        

            for (;;)
            {
            	// clientSocket and input are replaced for each connection, so closeAll closes only
            	// the latest ones along with the server socket.
            	clientSocket = serverSocket.accept();
                Object o = null;
                try {
                    input = openArgsStream (clientSocket.getInputStream());                                                       
                    // A rejected class, or a connection that ends early or sends a broken stream,
                    // leaves o null, so the connection is closed and the loop keeps accepting.
                    o = input.readObject();
                } catch (IOException e) {
                    log.warn ("EllavexServer rejected message: " + e.getMessage());
                }
                
                if(o instanceof Vector){
                    Vector args = (Vector)o;
                    String s;
                               
                    for(Iterator i = args.iterator(); i.hasNext();){
                        Object item = i.next();
                        if(!(item instanceof String)) continue;
                        s = (String)item;
                        if(Converter.isFcpUrl(s))
                        {
                        	// A URL containing "?open" only calls bringToFront; any other matching
                        	// URL is passed to addUrl.
                        	if(s.indexOf("?open") == -1) encoder.addUrl(s);
                        	else encoder.bringToFront();
                        }
                        else
                        {
                            File f = new File(s);
                            // Strings that are not URLs are taken as paths, and ones that do not
                            // exist are dropped without logging.
                            if(f.exists()){
                            	encoder.handleFile(f);
                            }
                        }
                    }        
                }
                
                try { input.close(); } catch(Exception ex) {}
                try { clientSocket.close(); } catch(Exception ex) {}
            }

        } 
		catch (BindException e) {
			log.error ("EllavexServer error!", e);
		}
		catch (SocketException e) {} 
        catch (Exception e) {
        	log.error ("EllavexServer error!", e);
        	e.printStackTrace();
        }
		finally
		{
			try { input.close(); } catch(Exception ex) {}
        	try { serverSocket.close(); } catch(Exception ex) {}
        	try { clientSocket.close(); } catch(Exception ex) {}
		}
	}
	
	private static ObjectInputStream openArgsStream(InputStream in) throws IOException
	{
		// Vector serializes its elements as an Object[] array, so that name is allowed next to
		// Vector and String. Any other class, for example an Integer element, throws
		// InvalidClassException, an IOException that run's read turns into a logged warning.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if (!name.equals(Vector.class.getName())
						&& !name.equals(Object[].class.getName())
						&& !name.equals(String.class.getName()))
				{
					throw new InvalidClassException(name, "Unexpected class in argument list");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in argument list");
			}
		};
	}
	
	public final void closeAll()
	{
		// Closing the server socket while run waits in accept makes accept throw SocketException,
		// and run then ends without logging. Repeated closes here and in run's finally are
		// ignored.
		try { input.close(); } catch(Exception ex) {}
    	try { serverSocket.close(); } catch(Exception ex) {}
    	try { clientSocket.close(); } catch(Exception ex) {}
	}
}
