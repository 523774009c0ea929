/*
 * Builds and parses the plain-text request format: the request word, ":::", then the body parts
 * joined by "~~~". The build helpers create a Request subclass whose buildMessage calls back into
 * the protected buildMessage here. parseRequest splits incoming text and hands the word and parts
 * to Request.newRequest. The isLegal methods check names and queries before they are used.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

public class P2PProtocol {

    private final static String buildMessage(String request, String body) {
        return request + P2PConstants.MESSAGE_DELIMITER + body;
    }

    protected final static String buildMessage(String request, String[] parts) {
        return buildMessage(request, buildMessageBody(parts));
    }

    /**
     * Joins the parts with the body delimiter: ["er_s1","q"] gives "er_s1~~~q", and an empty array
     * gives "".
     */
    private final static String buildMessageBody(String[] parts) {
        String body = "";
        if (parts.length > 0) {
            body = parts[0];
        }
        for (int i = 1; i < parts.length; i++) {
            body += P2PConstants.MESSAGE_BODY_DELIMITER + parts[i];
        }
        return body;
    }

    public final static String buildRegisterRequest(String peer, int port) {
        return new Request.Register(peer, port).buildMessage();
    }

    public final static String buildSchemaRequest(String schema) {
        return new Request.Schema(schema).buildMessage();
    }
    
    public final static String buildPathwayToSourceRequest(String peer) {
        return new Request.PathwayToSource(peer).buildMessage();
    }

    public final static String buildQueryRequest(String schema, String query) {
        return new Request.Query(schema, query).buildMessage();
    }
    
    public final static String buildPathwayRequest(String fromSchema, String toSchema) {
        return new Request.Pathway(fromSchema, toSchema).buildMessage();
    }
    
    public static String buildPortRequest(String peerName) {
        return new Request.Port(peerName).buildMessage();
    }
   
    /**
     * Text with no ":::" gives one part and leaves the body empty. For example,
     * "register_peer:::alice~~~8080" splits into "register_peer" and "alice~~~8080", and then into
     * the body ["alice","8080"].
     */
    public static Request parseRequest(String message) {
        String[] parts = parseMessage(message);
        String request = parts[0];
        String[] body = new String[0];
        
        if (parts.length == 2) {
            body = parseMessageBody(parts[1]);
        }
      
        return Request.newRequest(request, body);
    }

    private final static String[] parseMessageBody(String body) {
        // String.split drops trailing empty strings, so "a~~~" yields ["a"], while an empty body
        // yields [""], which still counts as one argument.
        return body.split(P2PConstants.MESSAGE_BODY_DELIMITER);
    }

    private final static String[] parseMessage(String request) {
        return request.split(P2PConstants.MESSAGE_DELIMITER, 2);
    }

    public static boolean isLegalPeerName(String peerName) {
        // Rejects null, empty and any name with a space character; tabs and other whitespace are
        // not checked.
        return peerName != null && peerName.indexOf(" ") == -1 && peerName.length() > 0;
    }

    public static boolean isLegalSchemaName(String schemaName) {
        // Unlike isLegalPeerName, this and isLegalQuery call trim on their argument directly, so a
        // null argument throws NullPointerException.
        return schemaName.trim().length() > 0;
    }

    
    public static boolean isLegalQuery(String query) {
        return query.trim().length() > 0;
    }

}
