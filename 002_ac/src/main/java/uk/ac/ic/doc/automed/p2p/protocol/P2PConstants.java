/*
 * Shared string constants for the peer-to-peer layer. They cover configuration file names and the
 * request words and delimiters of the plain-text protocol built and parsed by P2PProtocol and
 * Request. They also cover the performatives and element names that AbstractMessage writes as XML,
 * and the content keys that message wrappers read and write. The registry and directory ports and
 * the directory host are held privately, with defaults for the ports.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import java.net.InetAddress;

public class P2PConstants {

    /**
     * A compile-time constant, so any branch guarded by it is constant-false.
     */
    public final static boolean debug = false;
    
    /**
     * Default ports. They are private with no setter in this class, so only code inside it can
     * change them.
     */
    private static int registryPort = 8282;
    private static int directoryPort = 8383;
    private static InetAddress directoryHost;

	// ///////////////////////////////////////////////////////
	//
	//	GENERAL
	//	
	// ///////////////////////////////////////////////////////
	
	
	public static final String COMMENT = "//";
	
	/**
	 * Configuration file names, given without a directory.
	 */
	public static final String PUBLIC_SCHEMA_DIRECTORY_CFG = "p2p_directory.cfg";

	public static final String PEER_CFG_FILE = "p2p_peer.cfg";

	public static final String DIRECTORY_SERVER_CFG_FILE = "p2p_directory_server.cfg";
	
	// ///////////////////////////////////////////////////////
	//
	//	P2P PROTOCOL
	//
	// ///////////////////////////////////////////////////////
    
    /** request registration of new peer */
    public static final String REQUEST_REGISTER_PEER = "register_peer";

    /** removes an existing peer */
    public static final String REQUEST_REMOVE_PEER = "remove_peer";

    /** retrieves port of a given peer */
    public static final String REQUEST_GET_PORT = "get_port";

    /** retrieves a schema */
    public static final String REQUEST_SCHEMA = "request_schema";
    
    /** retrieves a pathway */
    public static final String REQUEST_PATHWAY = "request_pathway";
    
    /** retrieves a pathway to source */
    public static final String REQUEST_PATHWAY_TO_SOURCE = "request_pathway_to_source";

    /** request data from the source schema */
    public static final String REQUEST_QUERY = "request_query";
    
    /** signifies acknowledgement of a request */
    public static final String REPLY_OK = "ok";
    
    /** signifies failure of a request */
    public static final String REPLY_FAIL = "fail";

    /** signifies an unknown reply */
    public static final String REPLY_UNKNOWN = "unknown";

    /** signifies unknown request */
    public static final String REPLY_UNKNOWN_REQUEST = "unknown_request";
    
    /** tells another peer the result of a query */
    public static final String TELL_BROKER = "tell_broker";

    /**
     * Separates the request word from the body. P2PProtocol splits on the first occurrence only,
     * so "request_schema:::a:::b" yields the word "request_schema" and the body "a:::b".
     */
    public final static String MESSAGE_DELIMITER = ":::";
    
    public final static String XML_VALUE_DELIMITER = ":";
    
    /**
     * Separates body parts; a part that itself contains "~~~" would be split into two on parsing.
     * Both delimiters are passed to String.split as regular expressions, and neither contains
     * metacharacters.
     */
    public final static String MESSAGE_BODY_DELIMITER = "~~~";

    public final static String SCHEMA_NAME_SUFFIX = "_nn";
    
  
	// ///////////////////////////////////////////////////////
	//
	//	HEADER ELEMENT NAMES and VALUES
	//
	// ///////////////////////////////////////////////////////

    public static final String SENDER = "sender";
	/**
	 * SENDER and RECEIVER are the tag names AbstractMessage uses for these header elements.
	 */
	public static final String RECEIVER = "receiver";
	
	// /////////////////
	// fipa message types
	// ////////////////
	
	public static final String PERFORMATIVE = "performative";
	
	/**
	 * Performatives used as root tag names. FAIL has the same value as REPLY_FAIL, so the two
	 * compare equal.
	 */
	public static final String TELL = "tell";
	public static final String ERROR = "error";
	public static final String REFUSE = "refuse";
	public static final String FAIL = "fail";
	public static final String CONFIRM = "confirm";
	
	public static final String ADVERTISE = "advertise";
	/**
	 * BROKER_ALL is the performative BrokerAllQuery reports.
	 */
	public static final String BROKER_ALL = "broker_all";
	public static final String ASK = "ask";
	public static final String RECOMMEND_ONE = "recommend_one";
	public static final String RECOMMEND_ALL = "recommend_all";

	
	// ///////////////////////////////////////////////
	//	AUTOMED ELEMENTS in the BODY
	// ///////////////////////////////////////////////
	
	public static final String CONTENT = "content";
	/**
	 * LIST and VALUE are the tags AbstractMessage wraps list contents in; VALUE appears once per
	 * item.
	 */
	public static final String LIST = "list";
	public static final String VALUE = "value";
	public static final String ANY = "any";
	/**
	 * QUERY serves as the context of both query wrappers, and the same text is also the content
	 * key BrokerAllQuery uses for its query string.
	 */
	public static final String QUERY = "query";
	public static final String PEER = "peer";
	public static final String EXISTING_PEER = "existing_peer";
	public static final String NEW_PEER = "new_peer";
	public static final String WRONG_FORMAT = "wrong_format";
	public static final String NO_SERVICE = "no_service";
	
	// ///////////////////////////////////////////////
	// attribute values for ELEMENTS OF THE HEADER
	// ///////////////////////////////////////////////

	public static final String CONSTRAINTS = "constraints";
	/**
	 * Tag names for the request id and context header elements.
	 */
	public static final String REQUEST_ID = "request_id";
	public static final String CONTEXT = "context";	
    public static final String SCHEMA = "schema";
    public static final String SCHEMA_LIST = "schema_list";
    /**
     * Matches the literal "peer_list" written in BrokerAllQuery and TellBrokerQuery, which do not
     * refer to this constant. Changing its value here alone leaves those classes unchanged.
     */
    public static final String PEER_LIST = "peer_list";
    public static final String PEER_LIST_SCHEMA = "peer_list_schema";
    public static final String PATHWAY = "pathway";
    public static final String FROM_SCHEMA = "from_schema";
    public static final String TO_SCHEMA = "to_schema";
    public static final String AUTOMED_OBJECTS = "automed_objects";
    public static final String MODEL_OBJECTS = "model_objects";
    public static final String NUM_AUTOMED_TREES = "num_automed_trees";
    
    /**
     * QUALITY is used as a constraint key in AbstractMessage's round-trip test.
     */
    public static final String QUALITY = "quality";
    public static final String DESCRIPTION = "description";
    /**
     * Matches the literal "result" key used by TellBrokerQuery.
     */
    public static final String RESULT = "result";
    
    // file metadata
    public static final String ADDRESS = "address";
    public static final String NAME = "name";
    public static final String PORT = "port";
    public static final String METADATA = "metadata";
    public static final String STATUS = "status";
    public static final String LAST_UPDATE = "last_update";
    public static final String MODEL = "model";

    // requests and replies for the directory server
    public static final String KEEP_ALIVE = "keep_alive";
    public static final String UNREGISTER_PEER = "unregister_peer";
    public static final String UPDATE_DATA = "update_data";

    public static final String MODELS_STRING = "model_string";
	
    /**
     * Used as the schema-name content key in AbstractMessage's round-trip test.
     */
    public static final String SCHEMA_NAME = "schema_name";
    public static final String PEER_NAME = "peer_name";
    public static final String PEER_HOST = "peer_host";
    public static final String NULL_STRING = "null";
}
