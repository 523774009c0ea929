/*
 * Passes an IQL query graph, taken from the second argument's data, to the wrapper held in the
 * first argument's data, and returns the root cell of the graph the wrapper sends back.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

public class CallToWrapper implements BuiltInFunction {

	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		AutoMedWrapper wrapper = (AutoMedWrapper) args[0].data();
		try {
			return wrapper.executeIQL((ASG) args[1].data()).root();
		} catch (NotFoundException e) {
			// Both checked wrapper failures are rethrown unchecked, keeping the original exception
			// as the cause.
			throw new RuntimeException("IQL contains scheme not in shcema", e);
		} catch (DataSourceException e) {
			throw new RuntimeException("Problem executing IQL on wrapper.", e);
		}
	}
}
