/*
 * Defines the xml model and its five constructs when no model named xml exists yet; otherwise
 * constructing it does nothing.
 */
package uk.ac.evmerel.dcs.automed.xml;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * Defines the AutoMed xml model and its constructs if the model does not exist yet.
 */

public class XMLModel {
	
	public XMLModel() {
		if (!Model.exists(XMLConstants.model)) {
			// Declared outside the try so the catch can tell whether a model was created and must
			// be retracted.
			Model model = null;
			try {
				System.out.print("Defining xml model...");
				model = Model.createModel(XMLConstants.model);			
				// Element and text are created first because attribute, elementOrPCData and
				// nestList reference them, and elementOrPCData must exist before nestList refers
				// to it.
				Construct element = model.createConstruct(XMLConstants.element, 1, true);
				element.addNodeNameScheme(true);
				Construct pcdata = model.createConstruct(XMLConstants.text, 1, true);
				pcdata.addNodeNameScheme(true);
				Construct attribute = model.createConstruct(XMLConstants.attribute, 2, true);
				attribute.addEdgeNameScheme(false);
				attribute.addReferenceScheme(element, true);
				attribute.addNodeNameScheme(true);
				attribute.addConstraintScheme(false);
				Construct elementOrPCData = model.createConstruct(XMLConstants.elementOrPCData, 5, false);
				elementOrPCData.addReferenceScheme(element, true);
				elementOrPCData.addReferenceScheme(pcdata, true);
				Construct nestList = model.createConstruct(XMLConstants.nestList, 3, true);
				nestList.addEdgeNameScheme(false);
				nestList.addReferenceScheme(element, true);
				nestList.addReferenceScheme(elementOrPCData, true);
				System.out.println("done.");
			} catch (Exception Ex) {
				// A partly defined model is removed, so that a later call defines it again.
				if (model != null)
					model.retract();
				// The original exception is kept as the cause, so the caller sees why the
				// definition failed.
				throw new InconsistentException("Cannot define the xml model", Ex);
			}			
		}		
	}	
}
