package uk.ac.evmerel.dcs.automed.qproc.annotate;

import uk.ac.evmerel.dcs.automed.qproc.FragmentProcessor;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Annotates a reformulated query with the data sources that answer its parts, among the given
 * source schemas.
 */
public class QueryAnnotator extends FragmentProcessor {

	private final Schema[] sources;

	public QueryAnnotator(Schema[] sources) {
		this.sources = sources;
	}

	protected AutoMedWrapper getWrapper(String schemaName) throws NotFoundException {
		for (Schema source : sources)
			if (source.getName().equals(schemaName))
				return AutoMedWrapper.getWrapper(source);
		throw new NotFoundException("No source schema " + schemaName);
	}
}
