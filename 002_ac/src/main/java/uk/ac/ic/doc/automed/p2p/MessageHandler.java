/*
 * Carries out the request and reply exchanges a peer makes with the directory server and with
 * other peers. Public methods build a metadata map and wrap it through Util as an ask or advertise
 * request. They send it via the owning AutoMedPeer, parse the returned stream into an
 * AbstractMessage and check its performative with validateReply. Result rows are then unpacked
 * into SchemaDescription, PeerDescription or ModelDescription objects. The directory host and port
 * are read from AppToolKit's config on each request. A static registry, refilled on every
 * construction, maps option names to message handlers.
 */
package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.directory.ModelDescription;
import uk.ac.ic.doc.automed.p2p.directory.PeerDescription;
import uk.ac.ic.doc.automed.p2p.directory.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.TreeBuilder;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.DateUtil;

/**
 * Utility class to manage communications with the directory.
 */
public class MessageHandler {
	/**
	 * Owner peer; every network exchange goes through it, so it must be non-null before any
	 * request is made.
	 */
	AutoMedPeer myPeer;

	/**
	 * Codes telling getAllResultObjects which description class to build from each result row.
	 */
	public static final int SCHEMA = 1;
	public static final int PEER = 2;
	public static final int MODEL = 3;

	/**
	 * Shared by all instances: each constructor re-puts the three handlers, so the latest
	 * instance's UpdateDataMessageHandler, built with its own peer, replaces any earlier one.
	 */
	private static Map messageHandlers;

	public MessageHandler(AutoMedPeer peer) {
		super();
		myPeer = peer;
		initMessageHandlers();
	}

	/**
	 * Sends an ask with option schema_list and no metadata; the rows of the tell reply become
	 * SchemaDescription objects.
	 */
	public List getAllPublicSchemas() throws UnsuccessfulReplyException, IOException {
		return getDirectoryObjects(
			"schema_list",
			new HashMap(),
			SCHEMA);
	}

	/**
	 * Rows become PeerDescription objects; the count is also printed to standard output.
	 */
	public List getPeersImplementing(String schemaName) throws UnsuccessfulReplyException, IOException {
		Map metaData = new HashMap();
		metaData.put("schema", schemaName);
		
		List peers = getDirectoryObjects("peer_list", metaData, PEER);
		System.out.println( this.getClass() + ".getPeersImplementing(): " + "received " + peers.size() + " peers" );
		return peers;
	}

	/**
	 * Lists, as SchemaDescription objects, the schemas the directory records for the named peer.
	 */
	public List getSchemasImplementedBy(String peerName) throws UnsuccessfulReplyException, IOException {
		Map metaData = new HashMap();
		metaData.put("peer", peerName);
		return getDirectoryObjects("peer_list_schema", metaData, SCHEMA);

	}

	/**
	 * Returns a map whose key "0" holds the tree built from the structure XML of the first
	 * matching schema and whose key "1" holds the model string from the reply. An empty result
	 * list throws FailReplyException. Any failure while parsing the XML or building the tree is
	 * logged and rethrown as IllegalReplyException.
	 */
	public Map getPublicSchema(String schemaName) throws UnsuccessfulReplyException, IOException {
		Map metaData = new HashMap();
		metaData.put("name", schemaName);
		Map results = getDirectoryObjectsSchemaProfile("schema", metaData, SCHEMA);
		Map newResults=new HashMap();//should contain the schema tree and then the model string
		if (((List)results.get("0")).isEmpty()) {
			throw new FailReplyException(
				"schema",
				"Did not return any results for public schema");
		}
		try {

			// Only the first SchemaDescription is used when the directory returns several.
			Document doc = XmlHandler.parseString((
							(SchemaDescription) ((List)results.get("0")).get(0)).structure);
			TreeBuilder treeBuilder = new TreeBuilder(doc);
			newResults.put("0",treeBuilder.buildTree());
			newResults.put("1",results.get("1"));
		} catch (Exception e) {
			Logger.error(e);
			throw new IllegalReplyException(
				"schema",
				"Unable to parse the structure of the schema object returned");
		}

		return newResults;
	}


	
	/**
	 * Advertises, under option pathway, that the peer implements the schema; any reply other than
	 * confirm throws.
	 */
	public void implementSchema(String peerName, String schemaName) throws IOException, UnsuccessfulReplyException {
		Map metaData = new HashMap();
		metaData.put("peer", peerName);
		metaData.put("schema", schemaName);
		requestAdvertise("pathway", metaData);
	}

	/**
	 * Publishes the schema's tree as XML together with its model string, then publishes whichever
	 * models the directory's confirm reply lists as missing.
	 */
	public void publishSchema(String peerName, Schema schema, String additionalInfo) throws UnsuccessfulReplyException, IOException {
		
		try{
			String name = schema.getName();
			TreeNode tree = TreeNode.createTree(schema);
			String treeString = XmlHandler.asString(tree.getXMLDocument());
				
			Map metaData = new HashMap();
			metaData.put("name",name);
			metaData.put("description", additionalInfo);
			metaData.put("model_string", schema.getModelsAsString());
			metaData.put("peer_name", peerName);
			metaData.put("automed_objects", treeString);			
			AbstractMessage message =
				requestAdvertise("schema", metaData);
			validateReply(message, "confirm");
			//P2PDirectory should have saved the tree based on the XPath format
			//we look for the field holding the model string
			try {
				// The reply's model_string names the missing models joined by "~~~". For example
				// "m1~~~m2" publishes m1 and then m2. A null value or the literal "null" means
				// nothing is missing.
				String modelString = (String) message.getContent().get("model_string");
				if (STR.atDebugLevel(3))
					Logger.debug(this.getClass(),"publishSchema()","The missing models are: "+modelString);
				if ((modelString!=null)&&(!modelString.equals("null"))) {
					String[] models = modelString.split("~~~");
					publishModels(schema,models);
				}
			} catch (Exception e) {
				// Any failure here, including an UnsuccessfulReplyException from publishModels, is
				// reported as a FailReplyException about the model.
				e.printStackTrace();
				throw new FailReplyException("model",
						"Unable to parse the reply from P2PDirectory into tree");
			}
		} catch (AutoMedTreeException e){
			// Only the tree-building steps before the advertise can throw this, so a schema that
			// cannot become a tree fails before anything is sent.
			throw new FailReplyException("schema", "Unable to parse schema into a tree");
		}
			
	}
	
	
	
	

	/**
	 * @param peerName - the name of the peer to appear on the PS
	 * @throws IOException
	 * @throws UnsuccessfulReplyException
	 */
	public void registerPeer(String peerName)
		throws IOException, UnsuccessfulReplyException {
		// Registers this host's address, the psActive setting (default "ac") as status, and the
		// current time in milliseconds as the last update.
		registerPeer(
			peerName,
			InetAddress.getLocalHost().getHostAddress(),
			AppToolKit.getConfig().getProperty("psActive", "ac"),
			""+DateUtil.getDateAsMillisecs());
	}
	
	/**
	 * Advertises a new_peer entry; all four values are sent as strings, and any reply other than
	 * confirm throws.
	 */
	public void registerPeer(String name, String host, String activeness, String lastUpdate)
		throws IOException, UnsuccessfulReplyException {
		Map metaData = new HashMap();
		metaData.put("name", name);
		metaData.put("address", host);
		metaData.put("status", activeness);
		metaData.put("last_update", lastUpdate);
		requestAdvertise("new_peer", metaData);
	}

	/**
	 * Re-advertises the peer under existing_peer with this host's current address.
	 */
	public void updatePeer(String peerName) throws IOException, UnsuccessfulReplyException {
		updatePeer(
			peerName,
			InetAddress.getLocalHost().getHostAddress());
	}

	public void updatePeer(String peerName, String peerHost)
		throws IOException, UnsuccessfulReplyException {
		Map metaData = new HashMap();
		metaData.put("name", peerName);
		metaData.put("address", peerHost);
		requestAdvertise("existing_peer", metaData);
	}

    /**
     * Sends an advertise message to the directory
     * @param option the primary argument for the advertise message
     * @param metaData meta data (arguments) for the advertise message
     * @return the confirmed reply from the directory
     * @throws IOException
     * @throws UnsuccessfulReplyException
     */
	protected AbstractMessage requestAdvertise(String option, Map metaData)
		throws IOException, UnsuccessfulReplyException {
		AbstractMessage message = Util.getAdvertiseRequest(option, metaData);
		// The serverHost setting is looked up again on each request, with no default value given.
		AbstractMessage reply = getReplyFromDirectory(
					message,
					InetAddress.getByName(AppToolKit.getConfig().getProperty("serverHost", null)));
		this.validateReply(reply, "confirm");
		return reply;
	}

	/**
	 * Ask counterpart of requestAdvertise: expects a tell reply and converts its metadata and
	 * result table into description objects of the given type.
	 */
	private List getDirectoryObjects(String option, Map metaData, int type)
		throws UnsuccessfulReplyException, IOException {
		AbstractMessage message = Util.getAskRequest(option, metaData);
		AbstractMessage reply = getReplyFromDirectory(
					message,
					InetAddress.getByName(AppToolKit.getConfig().getProperty("serverHost", null)));
        this.validateReply(reply, "tell");
		return getAllResultObjects(reply.getContent(), type);

	}

	/**
	 * Like getDirectoryObjects, but returns a map with the description list under "0" and the
	 * reply's model_string under "1". Every failure inside, including a fail or error reply, is
	 * rethrown as one plain UnsuccessfulReplyException, so the caller sees only that generic type.
	 */
	private Map getDirectoryObjectsSchemaProfile(String option, Map metaData, int type)
		throws UnsuccessfulReplyException, IOException {
		AbstractMessage message = Util.getAskRequest(option, metaData);
		AbstractMessage reply = null;
		try {
			reply =
				getReplyFromDirectory(
							message,
							InetAddress.getByName(AppToolKit.getConfig().getProperty("serverHost", null)));
			//first validate that we got a good reply
			this.validateReply(reply, "tell");
			//then unpack the things from reply we are expecting
			Map newReply = new HashMap();
			//list of directory objects
			newReply.put("0",getAllResultObjects(reply.getContent(), type));
			//string holding the models
			newReply.put("1",Util.getNotNullString(reply.getContent(),"model_string"));
			return newReply;
		} catch (MalformedMessageException e) {
			throw new UnsuccessfulReplyException("get schema profile","Failed to get associated models from directory for schema");
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnsuccessfulReplyException("get schema profile","Failed to get associated models from directory for schema");
		}

	}


	
	/**
	 * @param map
	 * @param type
	 * @return List of description objects of the given type
	 */
	public List getAllResultObjects(Map map, int type) throws IllegalReplyException {
		// The reply content holds a "metadata" list of column names and a "result" list of rows,
		// each row itself a list. Row i becomes one description object built against those names,
		// so two rows give a two-element list in row order. A missing key, a wrong type or a
		// failing row becomes a bare IllegalReplyException.
		try {
			List metadataNames = (List) map.get("metadata");
			List rows = (List) map.get("result");
			List objects = new ArrayList();
			for (int i = 0; i < rows.size(); i++) {
				objects.add(createObject((List)rows.get(i),metadataNames, type));
			}
			return objects;
		} catch (Exception e) {
			throw new IllegalReplyException();
		}
	}

	/**
	 * SCHEMA and MODEL pick their own classes; every other code, PEER included, gives a
	 * PeerDescription.
	 */
	private Object createObject(List list, List metadataNames, int type) {
		if (type == SCHEMA)
			return SchemaDescription.createFrom(list, metadataNames);
		else if (type == MODEL)
			return ModelDescription.createFrom(list,metadataNames);
		else
			return PeerDescription.createFrom(list, metadataNames);
	}

	public void validateReply(AbstractMessage message, String performative) throws UnsuccessfulReplyException {
		// "fail" and "error" are checked first, so each gets its own exception type. Any other
		// performative that differs from the expected one gives an IllegalReplyException, as does
		// no readable message at all.
		if (message == null)
			throw new IllegalReplyException();
		else if (message.getPerformative().equals("fail"))
			throw new FailReplyException(message);
		else if (message.getPerformative().equals("error"))
            throw new ErrorReplyException(message);
		else if (!message.getPerformative().equals(performative))
			throw new IllegalReplyException(
				message.getContext(),
				"The reply message did not have the expected preformative ("
					+ performative
					+ ").");
	}

	/**
	 * Sends through the peer to the configured host and serverPort, then parses the stream. A null
	 * parse result becomes IllegalReplyException, so this method never returns null.
	 */
	private AbstractMessage getReplyFromDirectory(
		AbstractMessage message,
		InetAddress remoteHost)
		throws IOException, IllegalReplyException {
		InputStream in = myPeer.getReplyForRequest(message, remoteHost, AppToolKit.getConfig().getIntProperty("serverPort", null));
		AbstractMessage reply = Util.getMessageFromInput(in);
		if (reply == null)
			throw new IllegalReplyException();
		return reply;
	}
	//-----------------------------------------------------

	public PathwayDescription requestPathToSource(String sourceSchemaName, String sourcePeer, String sinkSchemaName) throws IOException,CommunicationException, UnsuccessfulReplyException{
		// Asks the source peer for the pathway from its source schema to the sink schema; a reply
		// other than tell throws before PathwayDescription reads it.
		InputStream in = myPeer.requestPathToSource(sourcePeer, sourceSchemaName, sinkSchemaName);
		AbstractMessage reply = Util.getMessageFromInput(in);
		validateReply(reply, "tell");
		return new PathwayDescription(reply);
	}
	
	/**
	 * Same exchange as requestPathToSource, with a data-level query also forwarded to the source
	 * peer.
	 */
	public PathwayDescription requestPathway(String sourceSchemaName, String sourcePeer, String sinkSchemaName, String dataLevelQuery) throws IOException,CommunicationException, UnsuccessfulReplyException{
		InputStream in = myPeer.requestPathway(sourcePeer, sourceSchemaName, sinkSchemaName, dataLevelQuery);
		AbstractMessage reply = Util.getMessageFromInput(in);
		validateReply(reply, "tell");
		return new PathwayDescription(reply);
	}
	//-----------------------------------------------------

	public QueryResultDescription requestQuery(String localSchema, String sinkPeer, String sinkSchema, String query) throws UnsuccessfulReplyException, CommunicationException, IOException{
		// Sends the query for the sink peer's schema and wraps the validated tell reply as a
		// QueryResultDescription.
		InputStream in = myPeer.requestQuery(sinkPeer, localSchema, sinkSchema, query);
		AbstractMessage reply = Util.getMessageFromInput(in);
		validateReply(reply, "tell");
		return new QueryResultDescription(reply);
	}
	//-----------------------------------------------------
	
	
	public AbstractMessage getReply(AbstractMessage request, String peerName, String peerHost, String replyType) throws IOException, CommunicationException, UnsuccessfulReplyException {
		// Generic exchange with another peer, used by BrokerRequestSender with replyType
		// tell_broker; the reply's performative must equal replyType.
		InputStream in = myPeer.sendRequest(peerHost, peerName, request);
		AbstractMessage reply = Util.getMessageFromInput(in);
		validateReply(reply, replyType);
		return reply;
	}
	
	/**
	 * Publishes each named model as its own advertise message under option model, described as
	 * "model i for schema S". A tree failure aborts with FailReplyException. A name Model.getModel
	 * cannot find is logged, and the loop stops, so later models in the array are not published.
	 */
	public void publishModels(Schema theSchema, String[] modelNames) throws IOException, UnsuccessfulReplyException{
		// Declared outside the loop so the catch block can name the model that was being handled.
		String modelString="";
		try{
			for (int i = 0; i < modelNames.length; i++) {
				Map metaData = new HashMap();
				modelString = modelNames[i];
				//we get the model from string
				Model model = Model.getModel(modelString);
				String name = model.getName();
				TreeNode tree = TreeNode.createTree(model);
				String treeString = XmlHandler.asString(tree.getXMLDocument());

				metaData.put("name",name);
				metaData.put("description", "model "+i+" for schema "+theSchema.getName());
				metaData.put("automed_objects", treeString);
				metaData.put("schema_name", theSchema.getName());
				
				if (STR.atDebugLevel(3)) {
					Logger.debug(this.getClass(), "publishModels()", "publishing model: " + name
							+ (STR.atSectionDebugLevel(3, 9) ? " having structure \n<<<<<\n"
									+ treeString + "\n>>>>>\n"
									: ""));
				}
				
				
				AbstractMessage message =
					requestAdvertise("model", metaData);
				validateReply(message, "confirm");
			}
		}catch (AutoMedTreeException e){
			e.printStackTrace();
			throw new FailReplyException("schema", "Unable to parse model into a tree");
		}catch(NotFoundException e1){
			Logger.error("[" +getClass().getName() + "].publishModels() - "
						+ "Unable to find model (" + modelString + ") for publishing"
						, e1);		
		}
	}
	
	/**
	 * Splits the "~~~"-joined names and fetches each model from the directory, returning a map
	 * from name to built tree. For example "a~~~b" makes two ask requests. An empty result for any
	 * name throws FailReplyException and ends the whole call.
	 */
	public Map getModels(String modelNames)
	throws UnsuccessfulReplyException,
			   IOException
	{
		String[] models = modelNames.split("~~~");

		// One map is reused across iterations; each put replaces the name before the next request.
		Map metaData = new HashMap();
		Map results = new HashMap();//maps each model name to its tree
		for (int i = 0; i < models.length; i++) {
			String name = models[i];
			metaData.put("name",name);
			
			List resultSet = getDirectoryObjects(
				"model",
				metaData,
				MODEL);
			if (resultSet.isEmpty()) {
				throw new FailReplyException(
					"schema",
					"Did not return any results for public schema");
			}
			try {
				Document doc = XmlHandler.parseString((((ModelDescription) resultSet.get(0)).structure));
				TreeBuilder treeBuilder = new TreeBuilder(doc);
				results.put(name,treeBuilder.buildTree());
			} catch (Exception e) {
				Logger.error(e);
				throw new IllegalReplyException(
					"schema",
					"Unable to parse the structure of the model object returned");
			}			
		}
		return results;

	}

	/**
	 * Creates the shared map only once, then re-registers all three handlers, each keyed by its
	 * class's getType.
	 */
	private void initMessageHandlers() {
		if (messageHandlers==null)
			messageHandlers = new HashMap();
		
		messageHandlers.put(KeepAliveMessageHandler.getType(), new KeepAliveMessageHandler());
		messageHandlers.put(UnregisterPeerMessageHandler.getType(), new UnregisterPeerMessageHandler());
		messageHandlers.put(UpdateDataMessageHandler.getType(), new UpdateDataMessageHandler(myPeer));
	}
	
    /**
     * Returns the handler registered for the option, or throws when none is registered.
     */
    public MessageHandlable getMessageHandler(String type) throws HandlerNotFoundException{
        MessageHandlable handler = (MessageHandlable) messageHandlers.get(type);
        if (handler == null){
            throw new HandlerNotFoundException("Message handler "+type+" could not be found" );
        }
        return handler;
    }
    
    /**
     * Unlike getMessageHandler, an entry that is registered but is not an AbstractRequestListener
     * yields null rather than an exception; only an unknown type throws.
     */
    public RequestListener getResponseHandler(String type) throws HandlerNotFoundException{
        RequestListener result = null;
        Object obj = messageHandlers.get(type);
        if (obj != null){
            if (obj instanceof AbstractRequestListener){
                result = (RequestListener) obj;
                
            }
        } else {
            throw new HandlerNotFoundException("Message handler "+type+" could not be found" );
        }

        return result;
    }

    /**
     * Static pass-through to Util.getMessageBytes.
     */
    public static byte[] getMessageBytes(String type, String option, Map args){
        return Util.getMessageBytes(type, option, args);
    }


}
