/*
 * Represents a broker-all query: a query string, the schema it is written against, and the names
 * of the peers it has passed through. It can be read from an AbstractMessage's content map under
 * the keys peer_list, query and schema, and getAbstractMessage writes it back under the same keys.
 * getForwardMessage rewrites the query for another schema with QueryReformulator and returns a new
 * message with this peer's name appended to the path, ready to pass on.
 */
package uk.ac.ic.doc.automed.p2p.messages.applicationlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Wrapper for the application layer BrokerAll message.
 *
 */
public class BrokerAllQuery implements ApplicationMessage {

	/**
	 * Peer names in the order the query visited them.
	 */
	private List path;

	private String query, schema;

	public BrokerAllQuery(List path, String query, String schema) {

		this.path = path;
		this.query = query;
		this.schema = schema;

	}

	public BrokerAllQuery(AbstractMessage m) throws MalformedMessageException {

		Map content = m.getContent();

		// These content keys are the ones getAbstractMessage writes, so a message built by this
		// class can be read back by this constructor.
		this.path = (List) Util.getNotNullObject(content, "peer_list");
		this.query = Util.getNotNullString(content, "query");
		this.schema = Util.getNotNullString(content, "schema");
	}

	public BrokerAllQuery getForwardMessage(String toSchema) {

		try {
			ASG asg = new ASG(query);

			Schema from = Schema.getSchema(schema);

			Schema[] to = new Schema[] { Schema.getSchema(toSchema) };

			// The reformulator rewrites the parsed query graph in place, so asg.toString()
			// afterwards yields the query over the target schema.
			new QueryReformulator(from, to).reformulate(asg);

			String oldQuery = asg.toString();

			// Removes every "toSchema:" prefix from the reformulated text; with toSchema "er_s1",
			// "er_s1:<<student>>" becomes "<<student>>". replaceAll reads its first argument as a
			// regular expression, so metacharacters in a schema name are interpreted as such.
			String newQuery = oldQuery.replaceAll(toSchema + ":", "");

			Logger.debug("Converted query from " + oldQuery + " to " + newQuery);

			// The path is copied before this peer's name is added, so the current message's list
			// stays as it was and only the forwarded message gets the longer path.
			List newPath = new ArrayList(path);
			newPath.add(AutoMedPeer.getAutoMedPeer().getName());

			return new BrokerAllQuery(newPath, newQuery, toSchema);

		} catch (Exception e) {
			Logger.error(e);
		}

		return null;
	}

	/**
	 * @return Returns the path.
	 */
	public List getPath() {
		return path;
	}

	/**
	 * @return Returns the query.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * @return Returns the schema.
	 */
	public String getSchema() {
		return schema;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.messages.applicationlayer.ApplicationMessage#getPerformative()
	 */
	public String getPerformative() {
		return P2PConstants.BROKER_ALL;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.messages.applicationlayer.ApplicationMessage#getContext()
	 */
	public String getContext() {
		return P2PConstants.QUERY;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.messages.applicationlayer.ApplicationMessage#createFrom(uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage)
	 */
	public ApplicationMessage createFrom(AbstractMessage m) {

		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.messages.applicationlayer.ApplicationMessage#getAbstractMessage()
	 */
	public AbstractMessage getAbstractMessage() {

		Map m = new HashMap();

		m.put("query", query);
		m.put("schema", schema);
		m.put("peer_list", path);

		// Only performative, context and content are passed in; the remaining header fields are
		// filled in by Util.getMessage.
		return Util.getMessage(getPerformative(), getContext(), m);

	}

}
