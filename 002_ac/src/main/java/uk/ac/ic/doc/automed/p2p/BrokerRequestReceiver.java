package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FragmentProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.ic.doc.automed.p2p.directory.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.applicationlayer.BrokerAllQuery;
import uk.ac.ic.doc.automed.p2p.messages.applicationlayer.TellBrokerQuery;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Reposible for accepting a BrokerAllQuery adding the result and
 * forwarding that to the peer's acquintances. Returns the answer
 * as a TellBrokerQuery.
 * @see BrokerRequestSender
 * **/
public class BrokerRequestReceiver {
	/**
	 * Set only by the constructor; query and peer stay null if parsing the request or getting the
	 * peer throws there, and handleRequest then replies with an error.
	 */
	BrokerAllQuery query;
	AutoMedPeer peer;
	AbstractMessage requestMessage;

	public BrokerRequestReceiver(AbstractMessage requestMessage){
		try{
			this.requestMessage = requestMessage;
			query = new BrokerAllQuery(requestMessage);
			peer = AutoMedPeer.getAutoMedPeer();
		} catch (Exception e){
			//an unparsable request is ignored here
		} 
	}

	/**
	 * Adds the requested query to this request, forwards and returns the result.
	 * Catches if this peer's name has already on the path of the query that was sent.
	 * @param stream      receives the combined result, or an error message
	 * if this peer is already on the path
	 */
	public void handleRequest(OutputStream stream){ 
		// Read before the try so the same name serves both the loop check and the label on this
		// peer's own result.
		String name = peer == null ? null : peer.getName();		
		try {
			// A request the constructor could not read gets an error reply. A peer already on the
			// path gets an error reply instead of a forward, so a broker query cannot cycle back
			// round the same peers.
			if (query == null || name == null){
				Util.outputErrorMessage(requestMessage, "Cannot handle query because the request could not be read", stream);
			} else if (query.getPath().contains(name)){
				Util.outputErrorMessage(requestMessage, "Cannot handle query because my name is already in the path", stream);
			} else {
				//we have received the query
				//we need to get the directory to forward the message
				TellBrokerQuery results = forwardQuery(stream);
				//now we get the result
				results.addResult(getResultFromRepository(), name);
				//and send this back to our requester
				results.buildAbstractMessage().serialise(stream);
			}
		} catch (IOException e){
			// Only I/O failures are caught; the failure is logged and nothing more is written to
			// the stream.
			Logger.error("UnexpectedException "+e);	
		}
	}

	/** run results form the repository */
	public String getResultFromRepository(){
		try{
			// This local shadows the field, so the BrokerAllQuery is reached through this.query in
			// this method.
			String query = this.query.getQuery();
			Schema schema = Schema.getSchema(this.query.getSchema()); 
			//this gets the attached schemas
			Schema[] attachedSchemas = schema.getAttachedSchemas(3); 
			QueryReformulator reformulator = new QueryReformulator(schema, attachedSchemas);
			FragmentProcessor processor = new FragmentProcessor();
			StandardFunctionTable table = new StandardFunctionTable();
		    Evaluator evaluator = new Evaluator(table);
            ASG asg = new ASG(query);

            // The three stages run in this order on the same ASG, and its string form is taken
            // only after evaluation.
            reformulator.reformulate(asg);
            processor.process(asg);
			evaluator.evaluate(asg);
			return asg.toString();
		} catch (Exception e){
			Logger.error(e);
			// Any failure becomes a result string starting "FAILED TO RETRIEVE:" instead of an
			// exception, so the requester still gets a reply.
			return "FAILED TO RETRIEVE: "+e.getMessage();
		}
	}

	/** sends this query to all of my peers and returns back the combined result */
	private TellBrokerQuery forwardQuery(OutputStream stream){
		// Collects the replies for every forwarded schema; stays empty if this peer has no other
		// schemas or no forwards.
		TellBrokerQuery results = new TellBrokerQuery();
		PeerCache cache = peer.getCache();
		BrokerRequestSender sender = new BrokerRequestSender();

		//recurses round the peers
		for (Iterator iter=cache.getMySchemas().iterator();iter.hasNext();){
			//first accociated is this schema the result might be in this
			//schema, in which case generate the matching query
			SchemaDescription sd = (SchemaDescription) iter.next();
			String name = sd.name;
			
			//this implies that if the prequest is not for this schema then it jumps one schema on
			if (!name.equals(this.query.getSchema())){
				BrokerAllQuery forward = this.query.getForwardMessage(name);
				Logger.debug("Forward is: "+forward);
				// A null forward means the query has no form for that schema, so no peers are
				// asked for it.
				if (forward != null){
					// Runs before the peer lookup, so the cache holds this schema's implementers
					// when they are read.
					refresh(cache, sd);
					//now get everyone implementing this
					results.appendQuery(sender.send(forward, cache.getPeerDescriptions(sd)));
				}
			}
		}
		return results;
	}

	/**
	*Refreshes my peers if necesary
	*@param   cache  PeerCache containing information about our links
	*@param   sd  SchemaDescription of one of my schemas *
	*/
	private void refresh(PeerCache cache, SchemaDescription sd){
		//get all the peers that implment this schema
		// tehcnically speeking this should happen before we forward but if the cache
		// has somehow expired that bit of information again then that is v. odd so this
		// is ok?
		if (!cache.isSchemaInfoCached(sd.name)){
			// A failed refresh is only logged, and forwarding goes ahead with whatever the cache
			// already holds.
			try{
				//if not cached then refresh the cache
				//technically we could do the send here but this should not
				//happen regularly
				cache.refreshPeersOf(sd);
			} catch (Exception e){
				//there is no PS to question
				Logger.error(e);
			}
		}
	}
}
