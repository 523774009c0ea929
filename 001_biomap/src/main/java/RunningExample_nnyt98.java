/**
 * This class runs the nnyt98 running example.
 */

public class RunningExample_nnyt98 {

/**
 * Order matters: repository, models, schemas, then the transformations that use them.
 */
public static void main(String[] args) {
        DefineRepository.main(new String[0]);
        DefineModels.main(new String[0]);
        DefineSchemas_nnyt98.main(new String[0]);
        DefineTransformations_nnyt98.main(new String[0]);
    }
}
