/**
 * The nnyt98 running example again, but with transformation pathways
 * between neighbouring schemas.
 */

public class RunningExample_nnyt98_p2p {

	/**
	 * Each step needs what the one before it stored: repository, models, schemas, then the
	 * pathways.
	 */
	public static void main(String[] args) {
        DefineRepository.main(new String[0]);
        DefineModels.main(new String[0]);
        DefineSchemas_nnyt98.main(new String[0]);  // We use the schemas from the earlier example
        DefineTransformations_nnyt98_p2p.main(new String[0]);  // Defines the pathways between neighbouring schemas
    }
}
