/**
 * This class runs the nnyt98 evolution example.
 */

public class RunningExample_nnyt98_evolution {
    
    /**
     * Order matters: repository, models, schemas, then the transformations that use them.
     */
    public static void main(String[] args) {
        DefineRepository.main(new String[0]);
        DefineModels.main(new String[0]);
        DefineSchemas_nnyt98_evolution.main(new String[0]);
        DefineTransformations_nnyt98_evolution.main(new String[0]);
    }
    
}
