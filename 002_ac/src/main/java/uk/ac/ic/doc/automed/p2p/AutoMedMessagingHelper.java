package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractClient;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.communication.TCPClient;
import uk.ac.ic.doc.automed.p2p.communication.UDPClient;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * This class is initiated by any AutoMedPeer, it's role is to produce and maintain TCP/UDPClient 
 * objects that can be used to communicate with an AutoMedServer.
 */
public class AutoMedMessagingHelper
{
  /**
   * Keyed by operation name. TEMP_CLIENT plus an operation keys its request/response client.
   */
  private Map _clients = new HashMap();
  private Map _threads = new HashMap();
  private AutoMedPeer _mainPeer;
  

  
  /**
   * The key prefix of the blocking operations, so createMessagingClient uses one UDPClient per
   * operation.
   */
  private static final String TEMP_CLIENT = "__tempClient";
  
  public AutoMedMessagingHelper(AutoMedPeer peer)
  {
    _mainPeer = peer;
  }


  /**
   * This method can be used to set up any repeating messages between a service in the 
   * peer and those in the Server, generally this is for "non-blocking" requests. This is where a 
   * request to the server is sent but no suspension or blocking of the peer takes place.
   * @param peerName
   * @param operation
   * @param protocol
   * @param ackExpected
   * @throws AutoMedException
   */
  public synchronized void createResidentMessagingClient(String peerName, String operation, String protocol, 
                                                         boolean ackExpected) throws AutoMedException
  {
    AbstractClient client = null;
    TimedThread timedThread = null;

    // A non-null entry means this operation already has a client and thread, so no second thread
    // starts. The method is synchronized so this check and the puts below cannot interleave.
    Object oldClient = _clients.get(operation);

    //Get the appropriate request handler to process responses
    RequestListener requestHandler = getResponseHandler(operation);    
    
    if (oldClient == null)
    {
       System.out.println("Creating a new " + protocol + " client thread for operation: " + operation);
       // Only "udp" and "tcp" create a client.
       if (protocol.equals("udp"))
      {
        //Read the location of the server from a properties file
        String serverHost = AppToolKit.getConfig().getProperty("udpServerHost", null);
        // A missing port yields 0, because the default passed is null.
        int serverPort   = AppToolKit.getConfig().getIntProperty("udpServerPort", null);
        
        client = new UDPClient(serverHost, serverPort, requestHandler);
      }  
      else if (protocol.equals("tcp"))
      {
        //Read the location of the server from a properties file
        String serverHost = AppToolKit.getConfig().getProperty("serverHost", null);
        int serverPort   = AppToolKit.getConfig().getIntProperty("serverPort", null);
        //Read packet buffer size from config file
        int packetBufferSize = AppToolKit.getConfig().getIntProperty("packetBufferSize", null);
        
        client = new TCPClient(serverHost, serverPort, requestHandler, packetBufferSize);
      }  
      //Store the operation and client in a client map.
      _clients.put(operation, client);
      //Fire up the timed thread with the delay configured for this operation
      timedThread = new TimedThread("UDPClient at peer " + peerName, getTimerValue(operation), client, true);
      timedThread.startThread();  
      //Store a reference to the UDPClient TimedTread
      _threads.put(operation, timedThread);
    }
    else 
    { 
      //Reuse the existing client of this operation
      client = (AbstractClient) _clients.get(operation);
      // The existing thread keeps running, and only the message data set below changes.
      timedThread = (TimedThread) _threads.get(operation); 
    }  
    
    //Set the message type that the client wants to send to the server
    setMessageToSend(operation, 
                     //Grab the neccessary data used for communicating with the monitored server in this client thread.
                     getMessageData(client, ackExpected));
  }
  
  
  /**
   * Used to request and response messages from servers, this is generally for "blocking" operations.
   * This is where a peer wants to block a user until it is processed or timeout occurs.
   * @param operation The network operation.  
   * @param ackExpected A boolean to indicate whether the client expects an acknowledgement
   * @throws AutoMedException
   */
  public void createMessagingClient(String operation, boolean ackExpected) throws AutoMedException
  {
    UDPClient asyncClientReqResp = null;
    
    //Get the appropriate request handler to process responses
    RequestListener requestHandler = getResponseHandler(operation);    
    
    //Read the location of the server from a properties file
    String serverHost = AppToolKit.getConfig().getProperty("udpServerHost", null);
    int serverPort   = AppToolKit.getConfig().getIntProperty("udpServerPort", null);
    // Created once per operation and reused, so each operation keeps its own request handler.
    Object oldClient = _clients.get(TEMP_CLIENT + operation);
    
    if(oldClient == null) //first of its type
    {
      System.out.println("Creating a new UDP client thread for operation: " + operation);
      asyncClientReqResp = new UDPClient(serverHost, serverPort, requestHandler);
      _clients.put(TEMP_CLIENT + operation, asyncClientReqResp);
    }
    else 
    {
      asyncClientReqResp = (UDPClient)oldClient;
    }
    
    // The operation's handler receives the message data before the client runs.
    setMessageToSend(operation, getMessageData(asyncClientReqResp, ackExpected));
    
    //Now run the client to send the request
    asyncClientReqResp.runAction();
  }
  
  
  /**
   * Used to stop all monitoring requests, it iterates through the thread map and stops
   * every registered thread except the temporary client.
   */
  public void stopAll()
  {
    // Stopped threads stay in the map until clear() is called.
    Iterator iter = this._threads.keySet().iterator();
    while(iter.hasNext())
    {
      String operationId = (String)iter.next();
      if (!operationId.equals(TEMP_CLIENT))
      {
        TimedThread timer = (TimedThread) _threads.get(operationId);
        timer.stopThread();
      }  
    }
  }
  
  
  /**
   * Removes the entries only and does not stop running threads. Call stopAll first when they must
   * end.
   */
  public void clear()
  {
    _clients.clear();
    _threads.clear();
  }
  
  /**
   * Used to read the timer delay in milliseconds from a property file.
   * @param operation The network operation on which the function is invoked.
   * @return int representing the delay in milliseconds.
   */
  private int getTimerValue(String operation)
  {
    // Delays in milliseconds come from helloTime (3000 if missing) for keep_alive and from
    // updateTime (5000 if missing) for update_data.
    if (operation.equals("keep_alive"))
    {
      return AppToolKit.getConfig().getIntProperty("helloTime", "3000");
    }
    else if (operation.equals("update_data"))
    {
      return AppToolKit.getConfig().getIntProperty("updateTime", "5000");
    }
    else 
    {
      return 0;
    }
  }
  
  
  private void setMessageToSend(String operation, Map messageData) throws AutoMedException
  {
    _mainPeer.getMessageHandler().getMessageHandler(operation).handleMessage(messageData);    
  }
  
  
  private Map getMessageData(AbstractClient client, boolean ackExpected)
  {
    // This map is what the operation's handler receives. It holds the client, so the handler can
    // reach it.
    Map resultSet = new HashMap();
    resultSet.put("peerHost", _mainPeer.getPeerAddress());
    resultSet.put("peerName", _mainPeer.getName());
    resultSet.put("client", client);
    // Boxed, because a Map holds only objects.
    resultSet.put("ackExpected", Boolean.valueOf(ackExpected));
    
    return resultSet;
  }
  
  
  private RequestListener getResponseHandler(String operation) throws HandlerNotFoundException
  {
    return _mainPeer.getMessageHandler().getResponseHandler(operation);
  }
}
