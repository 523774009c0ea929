/*
 * Models the requests of the plain-text protocol, each subclass holding its own arguments and the
 * request word passed to the base constructor. newRequest maps a parsed word and argument array to
 * the matching subclass, checking the argument count. The is methods let a receiver branch on the
 * kind of request, with each subclass overriding only its own. buildMessage sends getBodyParts
 * back through P2PProtocol, so a well-formed request parsed and rebuilt gives the same text.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import uk.ac.ic.doc.automed.p2p.util.Logger;

public abstract class Request {
    /**
     * A known word with the wrong number of arguments falls through to Unknown. For example,
     * "request_schema" with two arguments gives an Unknown, not a Schema.
     */
    public static Request newRequest(String request, String[] args) {
        if (request.equals(P2PConstants.REQUEST_SCHEMA) && args.length == 1) {
            return new Schema(args[0]);
        } else if (request.equals(P2PConstants.REQUEST_PATHWAY_TO_SOURCE) && args.length == 1) {
            return new PathwayToSource(args[0]);
        } else if (request.equals(P2PConstants.REQUEST_QUERY) && args.length == 2) {
            return new Query(args[0], args[1]);
        } else if (request.equals(P2PConstants.REQUEST_PATHWAY) && args.length == 2) {
            return new Pathway(args[0], args[1]);
        } else if (request.equals(P2PConstants.REQUEST_GET_PORT) && args.length == 1) {
            return new Port(args[0]);
        } else if (request.equals(P2PConstants.REQUEST_REGISTER_PEER) && args.length == 2) {
            String peer = args[0];
            String port = args[1];
            try {
                // A non-numeric port makes parseInt throw NumberFormatException. It is logged and
                // the request ends up as Unknown, so "register_peer" with ["alice","x"] yields an
                // Unknown.
                int portInt = Integer.parseInt(port);
                return new Register(peer, portInt);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        } else if (request.equals(P2PConstants.REQUEST_REMOVE_PEER) && args.length == 1) {
            return new Remove(args[0]);
        }

        // Unknown keeps the word and all arguments, so the caller can still see what arrived.
        return new Unknown(request, args);
    }

    /**
     * The request word written before ":::" by buildMessage.
     */
    public String request;
    
    public Request(String request) {
        this.request = request;
    }

    public boolean isSchema() {
        return false;
    }
    
    public boolean isPathway() {
        return false;
    }
    
    public boolean isPathwayToSource() {
        return false;
    }
    public boolean isRegister() {
        return false;
    }

    public boolean isPort() {
        return false;
    }

    public boolean isUnknown() {
        return false;
    }

    public boolean isRemove() {
        return false;
    }
    
    
    public boolean isQuery() {
        return false;
    }

    /**
     * toString returns this same wire form.
     */
    public String buildMessage() {
        return P2PProtocol.buildMessage(request, getBodyParts());
    }
    
    public String toString() {
        return buildMessage();
    }
    
    /**
     * Each subclass returns its fields in the order newRequest reads them back from the argument
     * array.
     */
    abstract String[] getBodyParts();

    public static class Schema extends Request {
        public String schema;

        public Schema(String schema) {
            super(P2PConstants.REQUEST_SCHEMA);
            this.schema = schema;
        }

        public boolean isSchema() {
            return true;
        }

        String[] getBodyParts() {
            return new String[] {schema};
        }
    }
    
    public static class PathwayToSource extends Request {
        public String schema;

        public PathwayToSource(String schema) {
            super(P2PConstants.REQUEST_PATHWAY_TO_SOURCE);
            this.schema = schema;
        }

        public boolean isPathwayToSource() {
            return true;
        }

        String[] getBodyParts() {
            return new String[] {schema};
        }
    }
    
    
    public static class Query extends Request {
        public String query, schema;

        /**
         * The argument order (schema, query) matches both getBodyParts and the args[0] and args[1]
         * positions newRequest uses for REQUEST_QUERY.
         */
        public Query(String schema, String query) {
            super(P2PConstants.REQUEST_QUERY);
            this.schema = schema;
            this.query = query;
        }

        String[] getBodyParts() {
            return new String[] {schema, query};
        }

        public boolean isQuery() {
            return true;
        }
    }
    
    public static class Pathway extends Request {
        public String fromSchema, toSchema;

        public Pathway(String fromSchema, String toSchema) {
            super(P2PConstants.REQUEST_PATHWAY);
            this.fromSchema = fromSchema;
            this.toSchema = toSchema;
        }

        public boolean isPathway() {
            return true;
        }

        String[] getBodyParts() {
            return new String[] {fromSchema, toSchema};
        }
    }
    
    public static class Register extends Request {
        public String name;

        public int port;

        public Register(String name, int port) {
            super(P2PConstants.REQUEST_REGISTER_PEER);
            this.name = name;
            this.port = port;
        }

        public boolean isRegister() {
            return true;
        }

        String[] getBodyParts() {
            // The port is written in decimal and parsed back with Integer.parseInt in newRequest.
            return new String[] { name, String.valueOf(port) };
        }
    }

    public static class Port extends Request {
        public String peerName;

        public Port(String peerName) {
            super(P2PConstants.REQUEST_GET_PORT);
            this.peerName = peerName;
        }

        public boolean isPort() {
            return true;
        }

        String[] getBodyParts() {
            return new String[] {peerName};
        }
    }
    
    public static class Remove extends Request {
        public String name;

        public Remove(String name) {
            super(P2PConstants.REQUEST_REMOVE_PEER);
            this.name = name;
        }

        public boolean isRemove() {
            return true;
        }

        String[] getBodyParts() {
            return new String[] { name };
        }
    }

    public static class Unknown extends Request {
        public String[] parts;

        /**
         * Keeps the received word and raw parts, so rebuilding gives the word followed by the
         * parts joined with "~~~".
         */
        public Unknown(String request, String[] parts) {
            super(request);
            this.parts = parts;
        }

        public boolean isUnknown() {
            return true;
        }

        String[] getBodyParts() {
            // Returns the array held by this object itself.
            return parts;
        }
    }
}
