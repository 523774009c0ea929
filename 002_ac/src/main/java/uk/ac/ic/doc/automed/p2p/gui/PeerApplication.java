/*
 * Controller that ties the P2P login, schema-list and schema-info frames to one AutoMedPeer and
 * the PeerCache it supplies. The usual order is construction (the login frame shows when
 * standalone, and a cache viewer is registered on the shared query cache), then initPeer, then
 * loggedIn, which initialises the cache, opens the main frame or protects the editor Gui, and
 * starts messaging. Frames call back into getObjectsFor, getTitleFor and refreshFor and are told
 * apart by reference identity. showSchema sets currentSchema, which every schema-info action
 * (broker, query, wrap, getSourcePath, getPathway) reads, so it must run before any of them.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.editor.GUITool;
import uk.ac.ic.doc.automed.editor.Gui;
import uk.ac.ic.doc.automed.editor.UserActionResult;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.BrokerRequestSender;
import uk.ac.ic.doc.automed.p2p.P2PException;
import uk.ac.ic.doc.automed.p2p.PathwayGetter;
import uk.ac.ic.doc.automed.p2p.PeerCache;
import uk.ac.ic.doc.automed.p2p.QueryGetter;
import uk.ac.ic.doc.automed.p2p.SchemaAdvertiser;
import uk.ac.ic.doc.automed.p2p.SchemaGetter;
import uk.ac.ic.doc.automed.p2p.SchemaPublisher;
import uk.ac.ic.doc.automed.p2p.UnsuccessfulReplyException;
import uk.ac.ic.doc.automed.p2p.directory.PeerDescription;
import uk.ac.ic.doc.automed.p2p.directory.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.messages.applicationlayer.TellBrokerQuery;
import uk.ac.ic.doc.automed.p2p.protocol.P2PProtocol;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.P2PWrapper;

public class PeerApplication {
		
	/**
	 * Field initializers run in textual order, so this call creates stateHandler lazily before its
	 * own declaration is reached; because that declaration has no initializer, the handler made
	 * here is kept and shared with the peer.
	 */
	private LoginFrame loginFrame = new LoginFrame(this, getStateHandler());
	
	MySchemasFrame mySchemas = new MySchemasFrame(this);
	AllSchemasFrame allSchemas = new AllSchemasFrame(this);
	SchemaInfoFrame schemaInfo = new SchemaInfoFrame(this);
	
	private CacheViewerFrame cacheViewer;

	private PeerStateHandler stateHandler;
	private SchemaDescription currentSchema;
	Gui gui;
	private AutoMedPeer peer;
	private PeerCache cache;
	boolean standalone;
	/**
	 * Starts as "unknown" and is replaced by the real host name only when the static lookup
	 * succeeds.
	 */
	static private String     localHostName;
		
	static {
		// Loading AutoMed here
		try {
			// Loading DSR for schema repository
			Class.forName( DSR.class.getName() );					
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			// A failed load only shows an error dialog; class initialisation carries on.
			P2PGui.error(null, "Fatal Error", "Unable to load DSR.");
		}
	
		localHostName = "unknown";
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			System.out.println("Unable to determine local host name");
			e.printStackTrace();
		}
	}
	
	public void initPeer(String peerName, PeerStateHandler handler) throws P2PException, IOException, AutoMedException {
		// The peer gets this application's own state handler, the same one the login frame holds,
		// so the state change below is seen by both.
		peer = AutoMedPeer.newAutoMedPeer(peerName, this, getStateHandler());
		stateHandler.changePeerState(PeerStateHandler.STATE_JOINED_LOCAL);
	}

	public AutoMedPeer getAutoMedPeer(){
		return peer;
	}
	
	public PeerCache getPeerCache(){
		return cache;
	}

	public void close() {
		// The peer is null when close runs before initPeer.
		if (peer != null) peer.close();
		loginFrame.close();
		// Clearing the cache makes getObjectsFor return an empty list from now on.
		cache = null;
		cacheViewer.dispose();
		// Detaches the viewer from the static query cache, undoing the registration made in the
		// constructor.
		AutoMedPeer.getQueryCache().removeListener(cacheViewer);
	}

	/**
	 * Main constructor for the application
	 */
	public PeerApplication() {	this(null, true); }
	
	/**
	 * Main constructor for the application
	 */
	public PeerApplication(Gui gui, boolean standalone) {
		super();
		this.standalone = standalone;
		this.gui = gui; 
		// Only in standalone mode does the login frame appear; when embedded in the editor the
		// caller drives login.
		if(standalone) launchLoginFrame();
		// The query cache comes from AutoMedPeer statically, so every PeerApplication instance
		// adds its own viewer as a listener on the same cache, until close removes it.
		cacheViewer = new CacheViewerFrame("Query cache viewer ", AutoMedPeer.getQueryCache());
		AutoMedPeer.getQueryCache().addListener(cacheViewer);		
	}
	
	/**
	 * Shows login frame
	 */
	public void launchLoginFrame() {
		loginFrame.setVisible(true);
	}		
	
	/**
	 * Hides the login frame and shows the view for schemas
	 */
	public void launchMainFrame(){
		loginFrame.setVisible(false);
		mySchemas.setVisible(true);
		mySchemas.setTitleAndObjects();
	}
	
	/**
	 * Called when the user successfully logged in
	 */
	public void loggedIn() {
		// Requires initPeer to have run first, since the cache comes from the peer.
		cache = peer.getCache();
        try {
			cache.initialiseCache();
		} catch (UnsuccessfulReplyException e) {
			// Initialisation errors are shown but not rethrown, so the frames and messaging still
			// start.
			P2PGui.error(null, "Unable to initialize cache", e);
		} catch (IOException e) {
			P2PGui.error(null, "Unexpected Exception during cache initialisation", e);
		}
       
        if(standalone) launchMainFrame();
        if(gui != null) {
        	// When embedded, the editor window is protected and retitled with the peer name.
        	gui.protect();
        	gui.getFrame().setTitle("AutoMed Editor: " + peer.getName());
        }
        // Messaging starts only after the cache and frames are set up.
        peer.initMessagingPeer();
	}
	
	public static void main(String[] args) {
		new PeerApplication();
	}

	/**
	 * Returns the list of objects currently visualized by the passed model
	 */
	public Collection getObjectsFor(MainFrame model) {
		// Before loggedIn, or after close, every frame gets an empty list instead of touching the
		// cache.
		if(cache == null)
			return new ArrayList();
		if(model == mySchemas)
			return cache.getMySchemas();
		if(model == allSchemas)
			return cache.getPublicSchemas();
		if(model == schemaInfo)
			return cache.getPeerDescriptions(currentSchema);
		// A frame that is not one of the three known ones gets null.
		return null;
	}

	/**
	 * Returns the frame title corresponding to the passed model
	 */
	public String getTitleFor(MainFrame model) {
		// When the repository ID differs from the peer name, both are shown; for example ID
		// "alpha" with peer "beta" gives "alpha (Peer beta)".
		String peerID = STR.getIDString();
		if(peer != null) {
			if(!peerID.equals(peer.getName()))
				peerID += (" (Peer "  + peer.getName() + ")");
		}
		if(model == mySchemas)
			return "AutoMed P2P Public Schemas from: " + peerID;
		if(model == allSchemas)
			return "AutoMed P2P Directory View from: " + peerID;
		// The schema-info title depends on currentSchema, so showSchema must have been called
		// first.
		if(model == schemaInfo)
			return getCurrentSchemaTitle();
		if(model == null)
			return "";
		else{
			// Only at this debug level are unknown frames reported; either way the title is empty.
			if(STR.atSectionDebugLevel(3,10)){
				System.out.println("getTitleFor " +model.getClass().getName() + " title(" + model.getTitle() + ")");
				Logger.error("Unexpected error for getTitleFor");
			}
			return  "";
		}
	}

	/**
	 * Lazily creates one handler and returns the same instance on every later call.
	 */
	public PeerStateHandler getStateHandler() {
		if (stateHandler == null) {
			stateHandler = new PeerStateHandler();
		}
		
		return stateHandler;
	}

	private String getCurrentSchemaTitle() {
		return "Peers publishing public schema " + currentSchema.name;
	}

	/**
	 * Each frame refreshes only its own part of the cache; frames that are not recognised do
	 * nothing. cache must already be set by loggedIn.
	 */
	public void refreshFor(MainFrame model) {
		try {
			if(model == mySchemas)
				cache.refreshMySchemas();
			else if(model == allSchemas)
				cache.refreshPublicSchemas();
			else if(model == schemaInfo)
				cache.refreshPeersOf(currentSchema);
		} catch (UnsuccessfulReplyException e) {
			// Refresh failures are reported against the requesting frame rather than thrown.
			P2PGui.error(model, "Unable to refresh cache", e);
		} catch (IOException e) {
			P2PGui.error(model, "Unable to refresh cache due to unexpected exception", e);			
		}		
	}

	/**
	 * Shows the info frame for the selected schema
	 */
	public void showSchema(SchemaDescription schema) {
		// Set before setTitleAndObjects, because the title and peer list are both read from
		// currentSchema.
		currentSchema = schema;
		schemaInfo.setTitleAndObjects();
		schemaInfo.setVisible(true);
	}

	public void showAllSchemas() {
		allSchemas.setTitleAndObjects();
		allSchemas.setVisible(true);
	}
	
	/**
	 * Launches editor's Gui
	 */
	public void launchGui(){
		try {
			Gui.openMainWindow();
		} catch (Exception e) {
			P2PGui.error(mySchemas, "Unable to lauch editor properly", e);
		}
	}
	
	/**
	 * Advertize local schema
	 */
	public void advertizePath(SchemaDescription selectedSchema){
		try {
			SchemaAdvertiser schemaAdvertizer = new SchemaAdvertiser(peer);
			// Only the schema name is sent; success and failure are both reported on the directory
			// frame.
			schemaAdvertizer.advertiseSchema(selectedSchema.name);
			P2PGui.informSuccess(allSchemas);
		} catch (Exception e) {
			P2PGui.error(allSchemas, "Unable to fullfil request", e);
		}
	}
	
	public void publishSchema(){		
		boolean ok = true;
		String label1 = "Schema Name";
		String label2 = "Schema Description";
		// The dialog is built once and shown again on each pass of the loop below.
		InputDialog inputDialog = new InputDialog(mySchemas, this, "Write Schema Name", new String[] {label1, label2});
		do{
			inputDialog.setVisible(true);
			// Reset on each pass; cancelling leaves ok true, so the loop ends without publishing.
			ok = true;
			if(inputDialog.isOK()){
				String schemaName = inputDialog.getField(label1);
				String description = inputDialog.getField(label2);
				if(!P2PProtocol.isLegalSchemaName(schemaName)){
					P2PGui.error(schemaInfo, "Wrong Input", "schema is not a valid name");
					// An illegal name re-opens the dialog; a blank description, checked after
					// trimming, does the same.
					ok = false;
				}else if(description.trim().length() == 0)
				{
					P2PGui.error(schemaInfo, "Wrong Input", "You must provide a description");
					ok = false;
				}else{
					publishSchema(schemaName, description);
				}
			}
		}while(!ok);		
	}

	/**
	 * Any exception from publishing is caught and shown, so callers never see failures.
	 */
	private void publishSchema(String schemaName, String description) {
		try {
			SchemaPublisher publisher = new SchemaPublisher(peer);
			publisher.publishSchema(schemaName, description);
			P2PGui.informSuccess(schemaInfo);
		} catch (Exception e) {
			P2PGui.error(mySchemas, "Operation Failed", e);
		}
	}
	
	public void getSchema(SchemaDescription selectedSchema){
		try {
			SchemaGetter schemaGetter = new SchemaGetter(peer);
			// Fetches the selected schema by name on behalf of this peer.
			schemaGetter.getSchema(selectedSchema.name);
			P2PGui.informSuccess(allSchemas);
		} catch (Exception e) {
			P2PGui.error(allSchemas, "Unable to get schema properly", e);
		}
	}
	
	/**
	 * Broker the query to another peer, and asks for result back
	 * @param selectedPeer
	 */
	public void broker(PeerDescription selectedPeer, String modelName, String query){
		try {
			// Unlike the other helpers, this sender is not given the local peer.
			BrokerRequestSender requester = new BrokerRequestSender();
			TellBrokerQuery reply = requester.send(query, modelName, selectedPeer);
			// The reply is shown through its toString form.
			P2PGui.inform(schemaInfo, "Got result: ", reply.toString());
		} catch (Exception e) {
			P2PGui.error(schemaInfo, "Failed to retieve results for " + query, e);
		}
	}

	/**
	 * Brokers a remote query on the peer by querying another on its behalf
	 * @param selectedPeer
	 */
	public void broker(PeerDescription selectedPeer){
		String peerName = selectedPeer.name;
		String schemaName = currentSchema.name;
		String label1 = "Schema";
		String label2 = "Query";
		HashMap fixedValues = new HashMap(); 
		// The schema field is fixed to currentSchema; only the query can be edited.
		fixedValues.put(label1, schemaName);
		InputDialog inputDialog = new InputDialog(schemaInfo, this, "Broker  peer "+ peerName, fixedValues, new String[] {label2});
		boolean ok = true;
		do{
			inputDialog.setVisible(true);
			ok = true;
			if(inputDialog.isOK()){
				String query = inputDialog.getField(label2);
				// A blank or whitespace-only query re-opens the dialog; cancelling ends the loop.
				if(query.trim().length() == 0){
					P2PGui.error(schemaInfo, "Wrong Input", "You should supply a query");
					ok = false;
				}else{					
					// The current schema name is passed as the model name for the brokered query.
					broker(selectedPeer, schemaName, query);
				}
			}
		}while(!ok);
	}	

	/**
	 * Asks the selected peer for the results of a query
	 * @param selectedPeer
	 */
	public void query(PeerDescription selectedPeer){
		String peerName = selectedPeer.name;
		String schemaName = currentSchema.name;
		String label1 = "Schema";
		String label2 = "Query";
		HashMap fixedValues = new HashMap(); 
		fixedValues.put(label1, schemaName);
		// Same fixed-schema dialog as broker, but the query goes straight to the selected peer.
		InputDialog inputDialog = new InputDialog(schemaInfo, this, "Query  peer "+ peerName, fixedValues, new String[] {label2});
		boolean ok = true;
		do{
			inputDialog.setVisible(true);
			ok = true;
			if(inputDialog.isOK()){
				String query = inputDialog.getField(label2);
				if(query.trim().length() == 0){
					P2PGui.error(schemaInfo, "Wrong Input", "You should supply a query");
					ok = false;
				}else{					
					query(selectedPeer, schemaName, query);
				}
			}
		}while(!ok);
	}
	
	private void query(PeerDescription selectedPeer, String wrapperName, String query) {
		try {
			QueryGetter queryGetter = new QueryGetter(peer);
			// The peer is addressed by both its name and URL; currentSchema's name is used as the
			// wrapper name.
			String res = queryGetter.getQueryResults(selectedPeer.name, selectedPeer.url, wrapperName, query);
			P2PGui.inform(schemaInfo, "Got result: ", res);
		} catch (Exception e) {
			P2PGui.error(schemaInfo, "Failed to retieve results for " + query, e);
		}
	}

	public void wrap(PeerDescription selectedPeer) {
		try {
			// The wrapper uses the "p2p:" prefix and the current schema name.
			AutoMedWrapper.selectNewAutoMedWrapper(selectedPeer.getName(),
					"", null, P2PWrapper.class.getName(), "p2p:",
					currentSchema.getName(), null);
			// Success is reported on the schema-info frame, with the schema and peer names in the
			// message.
			P2PGui.inform(schemaInfo, "Wrapper Created", "Public schema " + currentSchema.getName() + " wrapped from " + selectedPeer.getName());
		} catch (Exception e) {
			P2PGui.error(schemaInfo, "Failed to wrap peer " + selectedPeer.getName(), e);
		}
	}

	public void getSourcePath(PeerDescription selectedPeer) {
		try {
			PathwayGetter pathwayGetter = new PathwayGetter(peer);
			// Asks the selected peer for the pathway to the source of currentSchema.
			pathwayGetter.getPathToSource(selectedPeer.name, selectedPeer.url, currentSchema.name);
			P2PGui.informSuccess(schemaInfo);			
		} catch (Exception e) {
			P2PGui.error(schemaInfo, "Unable to build pathway properly", e);
		}
	}

	/**
	 * Gets a pathway and merges it to destination
	 * @param selectedPeer
	 */
	public void getPathway(PeerDescription selectedPeer){
		String peerName = selectedPeer.name;
		String schemaName = currentSchema.name;
		String label1 = "from schema: ";
		String label2 = "to schema";
		HashMap fixedValues = new HashMap(); 
		fixedValues.put(label1, schemaName);
		// "from schema" is fixed to currentSchema, and the user supplies the target schema name.
		InputDialog inputDialog = new InputDialog(schemaInfo, this, "Pathway Schemas from "+ peerName, fixedValues, new String[] {label2});
		boolean ok = true;
		do{
			inputDialog.setVisible(true);
			ok = true;
			if(inputDialog.isOK()){
				String newschemaName = inputDialog.getField(label2);
				// The target name must pass the same legality check used when publishing.
				if(!P2PProtocol.isLegalSchemaName(newschemaName)){
					P2PGui.error(schemaInfo, "Wrong Input", "to schema is not a valid name");
					ok = false;
				}else{					
					requestSchema(selectedPeer, schemaName, newschemaName);
				}
			}
		}while(!ok);
	}

	private void requestSchema(PeerDescription selectedPeer, String fromSchemaName, String toSchemaName) {
		try {
			PathwayGetter pathwayGetter = new PathwayGetter(peer);
			// Requests the pathway between the two schema names from the selected peer.
			pathwayGetter.getPathway(selectedPeer.name, selectedPeer.url, fromSchemaName, toSchemaName);
			P2PGui.informSuccess(schemaInfo);			
		} catch (Exception e) {
			P2PGui.error(schemaInfo, "Unable to build pathway properly", e);
		}
	}


	
	public static UserActionResult getTool(Object[] args) {
		try {
			// Constructing the application in standalone mode shows the login frame; any failure
			// is reported through the editor's tool reporting.
			new PeerApplication();
		} catch (Exception e) {
			GUITool.reportException(e);
		}
		// Always returns null whether or not the construction succeeded.
		return null;
	}

	public void showCacheViewer() {
		// The viewer was created in the constructor, so this works before login too.
		cacheViewer.display();		
	}
}
