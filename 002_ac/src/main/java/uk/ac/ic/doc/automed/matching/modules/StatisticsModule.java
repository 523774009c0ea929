/*
 * Scores how alike two sets of schema elements are, judged from their instance values. The
 * element-set constructors build two kinds of feature vectors for each side: numeric statistics
 * scaled into each element's min-max range, and average counts of a few punctuation characters.
 * They ask ClustererClassifier for relative degrees in both directions, merge the numeric and
 * non-numeric results for each direction, and pass both to setBidirectionalDegrees. The pair
 * constructor instead turns each given pair into an UncertainSchemaElementPair, placing mass by
 * comparing data type patterns and averages, and hands the array to setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules;

import it.unibo.cs.belief.MassPotential;
import it.unibo.cs.belief.Proposition;
import it.unibo.cs.belief.TreeMassPotential;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.Averages;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.SimilarSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;

public class StatisticsModule extends AbstractModule{

    //feature counts are normalised by MAX_CHARS / 2
    public static int MAX_CHARS = 200;
    
    //characters whose average appearances form the non-numerical vectors
    public static final char[] features = {' ', ',', ':', '@', '-', '(', ')'};

    /**
     * Vectors for both sides are built first because each getRelativeDegrees call needs two lists.
     * Each pairing runs in both directions: clusterPairs1 and clusterPairs3 hold side 1 against
     * side 2, and clusterPairs2 and clusterPairs4 hold the reverse.
     */
    public StatisticsModule(SchemaElement[] iElements1,
                            SchemaElement[] iElements2) throws
            UninstantiatedException {
        ArrayList cluster1 = getNumericalVectors(iElements1);
        ArrayList cluster2 = getNumericalVectors(iElements2);
        ArrayList cluster3 = getNonNumericalVectors(iElements1);
        ArrayList cluster4 = getNonNumericalVectors(iElements2);

        Hashtable clusterPairs1 = ClustererClassifier.
                getRelativeDegrees(cluster1,cluster2);
        Hashtable clusterPairs2 = ClustererClassifier.
                getRelativeDegrees(cluster2,cluster1);
        Hashtable clusterPairs3 = ClustererClassifier.
                getRelativeDegrees(cluster3,cluster4);
        Hashtable clusterPairs4 = ClustererClassifier.
                getRelativeDegrees(cluster4,cluster3);
        // Forward joins the numeric and non-numeric degrees of side 1 against side 2, and backward
        // does the same from side 2, which fixes the argument order of setBidirectionalDegrees.
        Hashtable forwardDegrees = SimilarSchemaElementPair.
                merge(clusterPairs1, clusterPairs3);
        Hashtable backwardDegrees = SimilarSchemaElementPair.
                merge(clusterPairs2, clusterPairs4);

        setBidirectionalDegrees(forwardDegrees, backwardDegrees);

    }

    /**
     * Builds one UncertainSchemaElementPair per input pair at the same index, so usrs keeps the
     * order of sPairs, and an empty array gives an empty result.
     */
    public StatisticsModule(SchemaElementPair[] sPairs) throws
            UninstantiatedException {
        UncertainSchemaElementPair[] usrs = new UncertainSchemaElementPair[
                sPairs.length];

        for (int p = 0; p < sPairs.length; p++) {
            SchemaElement sElement1 = sPairs[p].getFirstElement();
            SchemaElement sElement2 = sPairs[p].getSecondElement();
            Integer dt1 = sElement1.getDtPattern();
            Integer dt2 = sElement2.getDtPattern();

            //get averages
            Averages averages1 = sElement1.getAverages();
            Averages averages2 = sElement2.getAverages();
            // withOverlapness starts with every member of the frame set, so evidence on it alone
            // singles out no relationship; each case below places a total weight of 1000 on the
            // pair.
            Proposition withOverlapness = new Proposition(AbstractModule.frame);
            withOverlapness.setAll();
            MassPotential mpNeutral = new TreeMassPotential(AbstractModule.frame);

            // A missing average on either side and differing dt patterns, checked next, lead to
            // the same outcome: the whole 1000 goes on the full proposition.
            if (averages1 == null || averages2 == null) {
                // no averages for at least one of the elements
                mpNeutral.addEvidence(withOverlapness, 1000.0);
                usrs[p] = new UncertainSchemaElementPair(sPairs[p], mpNeutral);
            } else {
                if (!dt1.equals(dt2)) {
                    //dt patterns are different

                    mpNeutral.addEvidence(withOverlapness, 1000.0);
                    usrs[p] = new UncertainSchemaElementPair(sPairs[p], mpNeutral);

                } else {
                    // Equal averages split the weight, with 700 on the full proposition and 300 on
                    // a proposition holding only Equivalence.INDEX, so 30% of the evidence points
                    // at equivalence.
                    if (averages1.equals(averages2)) {
                        //averages are equal: part of the mass goes to proposition 1
                        Proposition equalAverages = new Proposition(AbstractModule.frame);
                        equalAverages.set(Equivalence.INDEX);
                        MassPotential mpEqual = new TreeMassPotential(AbstractModule.frame);
                        mpEqual.addEvidence(withOverlapness, 700.0);
                        mpEqual.addEvidence(equalAverages, 300.0);
                        usrs[p] = new UncertainSchemaElementPair(sPairs[p], mpEqual);
                    } else {
                        //averages are different
                        withOverlapness.unset(Equivalence.INDEX);

                        // Equivalence.INDEX has just been removed from the full proposition, so
                        // the whole 1000 backs every relationship except equivalence.
                        mpNeutral.addEvidence(withOverlapness, 1000.0);
                        usrs[p] = new UncertainSchemaElementPair(sPairs[p], mpNeutral);
                    }

                }
            }
        }

        setUSRs(usrs);
    }

    /**
     * Returns null for a null array and also for an empty one, because data is only created when
     * there is at least one element. Otherwise the list may be shorter than the input, since
     * elements with no instances, or of type java.sql.Types.NUMERIC, are skipped; every other data
     * type counts as non-numerical.
     */
    private ArrayList getNonNumericalVectors(SchemaElement[] iElements) throws
            UninstantiatedException {
        if(iElements == null)
            return null;
        
        ArrayList data = null;
        if (iElements.length>0) data = new ArrayList();

        for (int i = 0; i < iElements.length; i++) {
            SchemaElement iElement = iElements[i];
            if (iElement.numOfInstances() > 0) {
                String[] instances = iElement.getDistinctInstances();
                int type = iElement.getDataType();
                if (type != Types.NUMERIC) {
                    double[] vector = new double[StatisticsModule.features.length];

                    for (int feature = 0; feature < StatisticsModule.features.
                         length; feature++) {
                        // Each entry is the average appearances of one character across the
                        // distinct instances, divided by MAX_CHARS / 2. That divisor is integer
                        // division, 100 at the default 200, and it becomes 0 if MAX_CHARS is set
                        // below 2. Entries follow the order of the features array.
                        vector[feature] = Util.getAverageAppearances(instances,
                                StatisticsModule.features[feature]) /
                                          (StatisticsModule.MAX_CHARS / 2);
                    }
                    ElementVectorRepresentation elementVector = new ElementVectorRepresentation(
                            iElement, vector);
                    data.add(elementVector);
                }
            }
        }
        return data;
    }

    /**
     * Follows the same null and empty rules as the non-numerical builder, but does not check the
     * data type. An element is included whenever Util.getNumbers finds at least one number in its
     * distinct instances, so one element can get both kinds of vector.
     */
    private ArrayList getNumericalVectors(SchemaElement[] iElements) throws
            UninstantiatedException {

        if(iElements == null)
            return null;

        ArrayList data = null;
        if (iElements.length>0) data = new ArrayList();

        for (int i = 0; i < iElements.length; i++) {
            SchemaElement iElement = iElements[i];
            if (iElement.numOfInstances() > 0) {
                String[] instances = iElement.getDistinctInstances();
                double[] numbers = Util.getNumbers(instances);
                if (numbers.length != 0) {

                    double avg = Util.getAverage(numbers);
                    double min = Util.getMinimum(numbers);
                    double max = Util.getMaximum(numbers);
                    double dev = Util.getStandardDeviation(numbers, avg);
                    double mid = Util.getMedian(numbers);
                    // Slots hold average, median and deviation in that order, each divided by the
                    // range. For numbers 2, 4 and 12 the range is 10, the average 6 gives (6 - 2)
                    // / 10 = 0.4, a median m gives (m - 2) / 10, and the deviation is divided by
                    // 10.
                    double[] values = new double[3];

                    // A single repeated value, such as 3 and 3, gives a range of zero, so all
                    // three slots get 0.5 instead of dividing by zero.
                    if (max == min) { //degenerate case but may happen
                        values[0] = .5;//avg
                        values[1] = .5;//mid
                        values[2] = .5;//dev
                    }
                    else {

                        values[0] = (avg - min) / (max - min);
                        values[1] = (mid - min) / (max - min);
                        values[2] = (dev) / (max - min);
                    }
                    ElementVectorRepresentation elementVector = new
                            ElementVectorRepresentation(iElement, values);
                    data.add(elementVector);
                }
            }
        }
        return data;
    }

    /**
     * Does the same work as the array constructor, but for lists. The list helpers cast each entry
     * to SchemaElement, so a list holding anything else fails with ClassCastException.
     */
    public StatisticsModule(ArrayList sElements1, ArrayList sElements2) throws
            UninstantiatedException {
        ArrayList cluster1 = getNumericalVectors(sElements1);
        ArrayList cluster2 = getNumericalVectors(sElements2);
        ArrayList cluster3 = getNonNumericalVectors(sElements1);
        ArrayList cluster4 = getNonNumericalVectors(sElements2);

        Hashtable clusterPairs1 = ClustererClassifier.
                getRelativeDegrees(cluster1,cluster2);
        Hashtable clusterPairs2 = ClustererClassifier.
                getRelativeDegrees(cluster2,cluster1);
        Hashtable clusterPairs3 = ClustererClassifier.
                getRelativeDegrees(cluster3,cluster4);
        Hashtable clusterPairs4 = ClustererClassifier.
                getRelativeDegrees(cluster4,cluster3);

        Hashtable forwardDegrees = SimilarSchemaElementPair.
                merge(clusterPairs1, clusterPairs3);
        Hashtable backwardDegrees = SimilarSchemaElementPair.
                merge(clusterPairs2, clusterPairs4);

        setBidirectionalDegrees(forwardDegrees, backwardDegrees);
    }

    /**
     * List form of the non-numerical builder with the same rules: a null or empty list gives null,
     * and elements without instances or of type NUMERIC are skipped.
     */
    private ArrayList getNonNumericalVectors(ArrayList iElements) throws
            UninstantiatedException {

        if(iElements == null)
            return null;

        ArrayList data = null;
        if (iElements.size()>0) data = new ArrayList();

        for (Iterator iter = iElements.iterator(); iter.hasNext(); ) {
            SchemaElement iElement = (SchemaElement)iter.next();
            if (iElement.numOfInstances() > 0) {
                String[] instances = iElement.getDistinctInstances();
                int type = iElement.getDataType();
                if (type != Types.NUMERIC) {
                    double[] vector = new double[StatisticsModule.features.length];
                    for (int feature = 0; feature < StatisticsModule.features.
                         length; feature++) {
                        vector[feature] = Util.getAverageAppearances(instances,
                                StatisticsModule.features[feature]) /
                                          (StatisticsModule.MAX_CHARS / 2);
                    }
                    ElementVectorRepresentation elementVector = new ElementVectorRepresentation(
                            iElement, vector);
                    data.add(elementVector);
                }
            }
        }
        return data;
    }

    /**
     * List form of the numerical builder, mirroring the array version step for step, so a change
     * to one belongs in both.
     */
    private ArrayList getNumericalVectors(ArrayList iElements) throws
            UninstantiatedException {

        if(iElements == null)
            return null;

        ArrayList data = null;
        if (iElements.size()>0) data = new ArrayList();

        for (Iterator iter = iElements.iterator(); iter.hasNext(); ) {
            SchemaElement iElement = (SchemaElement)iter.next();
            if (iElement.numOfInstances() > 0) {
                String[] instances = iElement.getDistinctInstances();
                double[] numbers = Util.getNumbers(instances);
                if (numbers.length != 0) {

                    double avg = Util.getAverage(numbers);
                    double min = Util.getMinimum(numbers);
                    double max = Util.getMaximum(numbers);
                    double dev = Util.getStandardDeviation(numbers, avg);
                    double mid = Util.getMedian(numbers);
                    double[] values = new double[3];

                    if (max == min) { //degenerate case but may happen
                        values[0] = .5;//avg
                        values[1] = .5;//mid
                        values[2] = .5;//dev
                    }
                    else {

                        values[0] = (avg - min) / (max - min);
                        values[1] = (mid - min) / (max - min);
                        values[2] = (dev) / (max - min);
                    }
                    ElementVectorRepresentation elementVector = new
                            ElementVectorRepresentation(iElement, values);
                    data.add(elementVector);
                }
            }
        }
        return data;

    }
}
