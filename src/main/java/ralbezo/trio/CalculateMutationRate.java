/*
 * Reads a tab-delimited trio table, filters each mutually callable base (MCB) by the coverage of
 * all three samples, and counts the bases where the child carries a variant that neither parent
 * shows. The header is parsed first by getHeaderInfo into fixed column indexes and one {mother,
 * father, child} index set per variant column suffix. Every data line then goes through
 * getVariantAsPercentageAndCoverage for each set. The counts feed per-set and intersection arrays
 * indexed by coverage. After the whole file is read, main prints overall, per-coverage and
 * cumulative rates through printFrequencyDistribution.
 */
package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import util.TimeMemoryUtil;

/**
 * Estimates the mutation rate of a trio (mother, father, child) from a tab-delimited file
 * with the coverage and the variant values of each mutually callable base (MCB).
 *
 * A base passes when the coverage of all three samples lies between min_coverage and max_coverage.
 * A child-specific variant is counted for a variant column set when the child's variant proportion
 * is at least min_variant and neither parent shows the variant.
 * Child-specific variant lines are logged to standard error, statistics are reported on standard output.
 */
public class CalculateMutationRate {
    /**
     * Runs in one pass: it validates the arguments, reads the header, streams the data lines while
     * filling the counters, then prints the reports. Any malformed argument, header or line stops
     * the run with an exception.
     */
    public static void main(String[] args) throws IOException {
        // Exactly four positional arguments are needed: input file, min_coverage, max_coverage and
        // min_variant.
        if(args.length!=4){
            printUsage();
            throw new IllegalArgumentException("Invalid number of arguments: "+args.length+"\nSee usage");
        }
        String inputFile = args[0];
        String strMinCoverage = args[1];
        String strMaxCoverage = args[2];
        String strMinVariant = args[3];

        //Validate args
        int minCoverage = -1;
        int maxCoverage = -1;
        float minVariant = -1;

        try{
            // The IllegalArgumentException thrown for values below 1 is caught by the handler
            // below together with NumberFormatException, so both end up with the same descriptive
            // message.
            minCoverage = Integer.parseInt(strMinCoverage);
            if(minCoverage<1) throw new IllegalArgumentException();
        }catch(RuntimeException re){
            throw new IllegalArgumentException("Argument min_coverage must be a positive integer, value found: "+strMinCoverage);
        }
        try{
            // There is no separate positivity check here, because the comparison below forces
            // max_coverage >= min_coverage >= 1.
            maxCoverage = Integer.parseInt(strMaxCoverage);
        }catch(RuntimeException re){
            throw new IllegalArgumentException("Argument max_coverage must be a positive integer, value found: "+strMaxCoverage);
        }
        if(maxCoverage<minCoverage){
            throw new IllegalArgumentException("Argument max_coverage cannot be smaller than min_coverage, values found: min_coverage="+minCoverage+", max_coverage="+maxCoverage);
        }
        try{
            // Both bounds are inclusive, so 0 and 1 are accepted. With 0 every child proportion of
            // 0% or more qualifies.
            minVariant = (float)Double.parseDouble(strMinVariant);
            if(minVariant<0 || minVariant>1) throw new IllegalArgumentException();
        }catch(RuntimeException re){
            throw new IllegalArgumentException("Argument min_variant must be a floating point number between 0 and 1, value found: "+strMinVariant);
        }

        //Initialize counters
        long totalCallableBases = 0;
        long passedCallableBases = 0;
        // Indexed by the smallest of the three coverages of a passed base. Index 0 and the extra
        // last slot keep the array the same shape as the per-set child coverage distribution.
        int passedBasesCoverageDistr[] = new int[maxCoverage+2];//+2 for 0 and >maxCoverage
        // Rounded like the child's percentage, so 0.29f*100, which is 28.999998, becomes 29.
        int minVariantAsPercentage = Math.round(minVariant*100);//e.g. 0.2 becomes 20 when it is used

        //Open reader and read header
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        // The first line must be the header. If the file is empty it is null, and the resulting
        // exception inside getHeaderInfo is caught below so the reader is closed first.
        String line = reader.readLine();
        Object [] headerInfo = null;
        try {
            headerInfo = getHeaderInfo(line);
        }catch(RuntimeException rex){
            reader.close();
            throw rex;//rethrow, but close first
        }
        // These casts depend on the element order of the array returned by getHeaderInfo.
        int fixedColumns[] = (int [])headerInfo[0];
        ArrayList<int[]> variantColumns = (ArrayList<int[]>)headerInfo[1];
        Map<Integer, String> suffixMap = (Map<Integer, String>)headerInfo[2];
        Map<String, Integer> reverseSuffixMap = (Map<String, Integer>)headerInfo[3];
        int totalColumnCount = ((Integer)headerInfo[4]);

        //Initialize counters for calls passing filter
        int [] calledChildVariants = new int[variantColumns.size()];
        int [][] calledVariantsCoverageDistr = new int[variantColumns.size()][maxCoverage+2];//+2 for 0 and >maxCoverage
        // Sized maxCoverage+1 with no overflow slot, because these arrays are indexed by the
        // minimum coverage, which the filter keeps at or below maxCoverage.
        int [][] calledVariantsByMCBCoverage = new int[variantColumns.size()][maxCoverage+1];
        int intersectionCalledChildVariants = 0;
        int intersectionCalledByMCBCoverage [] = new int[maxCoverage+1];

        System.out.println(TimeMemoryUtil.getTimeStamp()+" Started processing input file");
        System.err.println("Logging child-specific variant lines..");
        // The header is echoed with an extra column so that the logged lines, each followed by its
        // passing sets, line up under it.
        System.err.println(line+"\tVCF passed");

        //read all lines
        line = reader.readLine();
        int lineNumber = 2;
        while(line!=null){
            // Counts every data line, whether or not it passes the coverage filter.
            totalCallableBases++;

            String tokens[] = line.split("\t");
            // String.split drops trailing empty strings, so a line ending in empty fields also
            // fails this check.
            if(tokens.length!=totalColumnCount){
                reader.close();
                throw new RuntimeException("Unexpected number of columns found in line: "+lineNumber+
                        "\nLine: "+line+
                        "\nFound: "+tokens.length+" columns"+
                        "\nExpected: "+totalColumnCount+" columns" );
            }

            //Get coverage
            int cov1 = Integer.parseInt(tokens[fixedColumns[MOTHER_COV_FIXED_INDEX]]);
            int cov2 = Integer.parseInt(tokens[fixedColumns[FATHER_COV_FIXED_INDEX]]);
            int cov3 = Integer.parseInt(tokens[fixedColumns[CHILD_COV_FIXED_INDEX]]);

            int minCoverageForThisBase = Math.min(cov1, Math.min(cov2, cov3));

            //Check coverage for this region
            if (minCoverageForThisBase >= minCoverage && Math.max(cov1, Math.max(cov2, cov3)) <= maxCoverage) {
                passedCallableBases++;
                //there are (maxCoverage+2) values in the frequency distribution array, but min(...) ensures the returned value is consistent
                passedBasesCoverageDistr[Math.min(minCoverageForThisBase,passedBasesCoverageDistr.length-1)]++;

                String passedColumnString = "";
                int passedColumnCount = 0;
                for(int i=0;i<variantColumns.size();i++){//check in all callers
                    int [] columnIndexes = variantColumns.get(i);
                    // Each token is "ref,alt" allele counts, turned into {rounded alt percentage,
                    // ref+alt}.
                    int[] motherVar = getVariantAsPercentageAndCoverage(tokens[columnIndexes[VARIANT_MOTHER]]);
                    int[] fatherVar = getVariantAsPercentageAndCoverage(tokens[columnIndexes[VARIANT_FATHER]]);
                    int[] childVar = getVariantAsPercentageAndCoverage(tokens[columnIndexes[VARIANT_CHILD]]);

                    // The parents must be exactly 0. A parent token "0,0" or one with three or
                    // more counts gives -1 and blocks the call, while a token without a comma
                    // gives 0 and allows it. A child value of -1 never reaches the threshold,
                    // which is at least 0.
                    if(childVar[0]>=minVariantAsPercentage && motherVar[0]==0 && fatherVar[0]==0) {
                        calledChildVariants[i]++;
                        // Child coverage here is the allele count sum, which the coverage filter
                        // does not bound. With maxCoverage 10, a child "9,6" lands in slot 11,
                        // printed as ">10".
                        calledVariantsCoverageDistr[i][Math.min(childVar[1],calledVariantsCoverageDistr[i].length-1)]++;
                        calledVariantsByMCBCoverage[i][minCoverageForThisBase]++;
                        passedColumnCount++;
                        // Builds e.g. "Variant_Child_X, " for each passing set. The trailing
                        // separator is trimmed below.
                        passedColumnString+=VARIANT_COLUMNS[VARIANT_CHILD]+suffixMap.get(i)+", ";
                    }
                }
                if(passedColumnCount>0){
                    // The intersection counts a base only when every variant set called it, and
                    // such lines are logged as "All".
                    if(passedColumnCount==variantColumns.size()){//all callers pass
                        intersectionCalledChildVariants++;
                        intersectionCalledByMCBCoverage[minCoverageForThisBase]++;
                        passedColumnString = "All";
                    }else{
                        passedColumnString = passedColumnString.substring(0,passedColumnString.length()-2);//remove the last comma and whitespace
                    }
                    System.err.println(line+"\t"+passedColumnString);//also print with which columns
                }
            }

            //reading next line
            if(totalCallableBases%10000000 == 0){//report every 10M lines
                System.out.println(TimeMemoryUtil.getTimeStamp()+" "+totalCallableBases+" bases processed");
            }
            line = reader.readLine();
            lineNumber++;
        }
        reader.close();

        /**
         * Report stats
         */
        System.out.println("Total mutual callable bases (MCB): "+totalCallableBases);
        System.out.println("MCBs passed coverage filter: "+passedCallableBases);
        printFrequencyDistribution(passedBasesCoverageDistr,"MCBs passed coverage",true);
        System.out.println();
        System.out.println("############# reporting stats for intersection call set ##############");

        // Intersection calls divided by all passed bases, e.g. 3 calls over 1,000,000 passed bases
        // gives 3.0E-6. With no passed base the double division yields NaN.
        double mutationRate = ((double)intersectionCalledChildVariants/(double)passedCallableBases);
        System.out.println("Child-specific variants passing all filters: "+intersectionCalledChildVariants);
        System.out.println("Estimated mutation rate: "+mutationRate);
        printFrequencyDistribution(intersectionCalledByMCBCoverage,"Called variants by MCB coverage",false);
        System.out.println();
        // Rate per minimum MCB coverage. A coverage with no passed bases keeps 0.0 instead of
        // dividing by zero.
        double [] mutationRateByMCBCoverage = new double[intersectionCalledByMCBCoverage.length];
        System.out.println("Mutation rate distribution by minimum MCB coverage:");
        // Runs over maxCoverage+1 slots, one fewer than passedBasesCoverageDistr, so every j is a
        // valid index in both arrays.
        for(int j=0; j<intersectionCalledByMCBCoverage.length; j++){
            if(passedBasesCoverageDistr[j] > 0){
                mutationRateByMCBCoverage[j] = ((double)intersectionCalledByMCBCoverage[j])/(double)passedBasesCoverageDistr[j];
            }
            System.out.print(j+"\t");
        }
        System.out.println();
        for(int j=0; j<mutationRateByMCBCoverage.length; j++){
            System.out.print(mutationRateByMCBCoverage[j]+"\t");
        }
        System.out.println();
        //cumulative
        long [] sumCallablesByMCBCoverage = new long[maxCoverage-minCoverage+1];
        int [] sumVariantsByMCBCoverage = new int[maxCoverage-minCoverage+1];
        System.out.println("Mutation rate distribution by minimum MCB cumulative:");
        for(int j=minCoverage; j<maxCoverage+1; j++){
            // The first slot has no predecessor to add to, so it copies the raw counts.
            if(j==minCoverage){
                sumCallablesByMCBCoverage[j-minCoverage] = passedBasesCoverageDistr[j];
                sumVariantsByMCBCoverage[j-minCoverage] = intersectionCalledByMCBCoverage[j];
            }else{
                sumCallablesByMCBCoverage[j-minCoverage] = sumCallablesByMCBCoverage[j-minCoverage-1] + passedBasesCoverageDistr[j];
                sumVariantsByMCBCoverage[j-minCoverage] = sumVariantsByMCBCoverage[j-minCoverage-1] + intersectionCalledByMCBCoverage[j];
            }
            // Headers are printed as coverage values, while the sums are stored at offset
            // j-minCoverage.
            System.out.print(j+"\t");
        }
        System.out.println();
        for(int j=0; j<sumCallablesByMCBCoverage.length; j++){
            double cumulativeMutRate = 0;
            if(sumCallablesByMCBCoverage[j] > 0){
                cumulativeMutRate = ((double)sumVariantsByMCBCoverage[j])/(double)sumCallablesByMCBCoverage[j];
            }
            System.out.print(cumulativeMutRate +"\t");
        }
        System.out.println();
        System.out.println();

        // Repeats the report for each variant set separately, naming it by its child column name,
        // e.g. "Variant_Child_X".
        for(int i=0;i<variantColumns.size();i++){
            String suffix = suffixMap.get(i);
            System.out.println("############# reporting stats for "+VARIANT_COLUMNS[VARIANT_CHILD]+suffix+" call set ##############");
            mutationRate = ((double)calledChildVariants[i]/(double)passedCallableBases);
            System.out.println("Child-specific variants passing all filters: "+calledChildVariants[i]);
            System.out.println("Estimated mutation rate: "+mutationRate);
            printFrequencyDistribution(calledVariantsByMCBCoverage[i],"Called variants by MCB coverage",false);
            System.out.println();
            printFrequencyDistribution(calledVariantsCoverageDistr[i],"Called variants by child coverage",true);
            System.out.println();
            // The same per-coverage division as above, with this set's own calls over the shared
            // passed-base counts.
            mutationRateByMCBCoverage = new double[calledVariantsByMCBCoverage[i].length];
            System.out.println("Mutation rate distribution by minimum MCB coverage:");
            for(int j=0; j<calledVariantsByMCBCoverage[i].length; j++){
                if(passedBasesCoverageDistr[j] > 0){
                    mutationRateByMCBCoverage[j] = ((double)calledVariantsByMCBCoverage[i][j])/(double)passedBasesCoverageDistr[j];
                }
                System.out.print(j+"\t");
            }
            System.out.println();
            for(int j=0; j<mutationRateByMCBCoverage.length; j++){
                System.out.print(mutationRateByMCBCoverage[j]+"\t");
            }
            System.out.println();
            System.out.println();
        }
    }

    /**
     * Returns {percentage, coverage}. For example "6,2" gives coverage 8 and 2/8*100 = 25, so {25,
     * 8}. "0,0" gives {-1, 0}, three or more counts give {-1, 0}, and a token without a comma
     * gives {0, 0}. Non-numeric counts throw NumberFormatException.
     */
    public static int[] getVariantAsPercentageAndCoverage(String token){
        float variantValueAsPercentage= 0;
        int variantCoverage = 0;
        String alleleTokens[] = token.split(",");
        if(alleleTokens.length==2){
            int refAllele = Integer.parseInt(alleleTokens[0]);
            int altAllele = Integer.parseInt(alleleTokens[1]);
            variantCoverage = refAllele + altAllele;
            if(variantCoverage>0) {
                // The float result is rounded on return, so 1/3 becomes 33.333332f, which is
                // returned as 33. Math.round keeps -1 as -1.
                variantValueAsPercentage = (float) altAllele / (float) variantCoverage * 100;
            }else{
                variantValueAsPercentage = -1;
            }
        }else if(alleleTokens.length>2){
            variantValueAsPercentage = -1;//more than two allele counts
        }//else if (alleleTokens.length < 2) remains v=0 &cov=0
        return new int[]{Math.round(variantValueAsPercentage),variantCoverage};
    }

    /**
     * Prints every slot under its index, except that a last slot holding the counts above the
     * maximum (lastSlotAboveMax) is printed under ">"+(length-2): ">10" for a length-12 array.
     */
    private static void printFrequencyDistribution(int[] distribution, String name, boolean lastSlotAboveMax){
        // The header row and the count row are printed in the same order, so each count sits under
        // its index, tab-separated, with the last entry ending the line.
        System.out.println(name+" frequency distribution:");
        for(int i=0;i<distribution.length-1;i++){
            System.out.print(i+"\t");
        }
        System.out.println(lastSlotAboveMax ? ">"+(distribution.length-2) : ""+(distribution.length-1));
        for(int i=0;i<distribution.length-1;i++){
            System.out.print(distribution[i]+"\t");
        }
        System.out.println(distribution[distribution.length-1]);
    }

    /**
     * Returns {fixed column indexes, variant column index sets, suffix map, reverse suffix map, total column count}.
     */
    public static Object[] getHeaderInfo(String line) {
        // Every header token must be either a fixed column or begin with a variant prefix,
        // otherwise the header is rejected. The total token count becomes the expected width of
        // every data line.
        String tokens[] = line.split("\t");
        int totalColumnCount = tokens.length;
        int fixedColumns[] = new int[FIXED_COLUMNS.length];
        // A value of -1 marks "not yet seen", which drives both the duplicate check and the
        // missing-column check below.
        for(int i=0;i<fixedColumns.length;i++) fixedColumns[i] = -1;//initialize to negative values as marks

        ArrayList<int[]> vcfColumns = new ArrayList<>();//one {mother, father, child} index array per suffix
        Map<Integer, String> suffixMap = new HashMap<>();//this map takes an index in the vcfColumns and returns the suffix used in this set
        Map<String, Integer> reverseSuffixMap = new HashMap<>();//this map takes a suffix and returns the index in vcfColumns

        for(int i=0;i<tokens.length;i++){
            boolean tokenFound = false;
            for(int j=0;j<FIXED_COLUMNS.length;j++){
                // Fixed names match case-insensitively, so "pos" and "Pos" together count as a
                // duplicate.
                if(tokens[i].equalsIgnoreCase(FIXED_COLUMNS[j])){
                    if(fixedColumns[j]>=0) throw new RuntimeException("Redundant column name: "+tokens[i]);
                    fixedColumns[j] = i;
                    tokenFound = true;
                }
            }
            if(!tokenFound){
                int variantType = -1;//0, 1 or 2
                for(int j=0;j<VARIANT_COLUMNS.length && variantType<0;j++) {
                    // The prefix match is case-sensitive. The loop stops at the first match, and
                    // none of the three prefixes begins another.
                    if (tokens[i].startsWith(VARIANT_COLUMNS[j])) variantType = j;
                }
                if(variantType<0) throw new RuntimeException("Column name "+tokens[i]+" cannot be identified.");
                // The remainder after the prefix names the set. "Variant_Child_X" gives "_X", and
                // the bare "Variant_Child" gives an empty suffix, which forms a set of its own.
                String suffix = tokens[i].substring(VARIANT_COLUMNS[variantType].length());

                //Identify the caller initials and make a column index array if it doesn't exist
                int suffixIndex = -1;//index in vcfColumns
                int [] suffixColumns = null;
                if(reverseSuffixMap.containsKey(suffix)){
                    suffixIndex = reverseSuffixMap.get(suffix);
                    suffixColumns = vcfColumns.get(suffixIndex);
                }else{
                    // A new suffix takes the next list index, and both maps record it so sets can
                    // be looked up by index for reporting and by suffix while parsing.
                    suffixIndex = vcfColumns.size();
                    suffixMap.put(suffixIndex,suffix);
                    reverseSuffixMap.put(suffix,suffixIndex);
                    suffixColumns = new int[]{-1,-1,-1};
                    vcfColumns.add(suffixColumns);
                }
                //add column index
                if(suffixColumns[variantType]>=0) throw new RuntimeException("Redundant column name: "+tokens[i]);
                suffixColumns[variantType] = i;
            }
        }

        //Check that required columns are found correctly
        for(int j=0;j<fixedColumns.length;j++){
            if(fixedColumns[j]<0) throw new RuntimeException("Missing column: "+FIXED_COLUMNS[j]);
        }
        // At least one complete set is needed, because main divides its work across these sets.
        if(vcfColumns.isEmpty()) throw new RuntimeException("Missing variant columns with prefix: "+VARIANT_COLUMNS[VARIANT_MOTHER]+", "+VARIANT_COLUMNS[VARIANT_FATHER]+ " and "+VARIANT_COLUMNS[VARIANT_CHILD]);

        for(int i=0;i<vcfColumns.size();i++){
            int[] columns = vcfColumns.get(i);
            for(int j=0;j<columns.length;j++) {
                // Every set must have all three roles. For example, "Variant_Mother_X" without
                // "Variant_Child_X" fails here.
                if (columns[j] < 0) throw new RuntimeException("Missing variant column " + VARIANT_COLUMNS[j]+suffixMap.get(i));
            }
        }
        return new Object[]{fixedColumns,vcfColumns,suffixMap,reverseSuffixMap,totalColumnCount};
    }

    private static void printUsage() {
        // Prints the argument order and the expected input layout to standard output before main
        // throws.
        System.out.println("#############################################################################################################################");
        System.out.println("## Usage: java -cp Ralbezo.jar ralbezo.trio.CalculateMutationRate input_file min_coverage max_coverage min_variant     ##");
        System.out.println("## Commad line arguments:                                                                                                  ##");
        System.out.println("##    input_file: a file with coverage and variant for each mutually callable base (MCB).                                  ##");
        System.out.println("##                      Format: a tab-delimited file, with a header line and at least 8 columns                            ##");
        System.out.println("##                      Columns: Chromosome\tPos\tCoverage_Mother\tCoverage_Father\tCoverage_Child\tVariant_Mother\tVariant_Father\tVariant_Child  ##");
        System.out.println("##                      Additional columns: Variant columns can be from multiple vcf calling programs. Each must have the  ##");
        System.out.println("##                      same prefix indicated above (e.g. Variant_Mother) but no redundant suffixes for the same sample.   ##");
        System.out.println("##    child_min_coverage: additional minimum coverage condition for the child's sample only                                ##");
        System.out.println("##    child_max_coverage: additional maximum coverage condition for the child's sample only                                ##");
        System.out.println("##    min_variant: minimum proportion of variant to be counted as a mutation in the child's sample                         ##");
        System.out.println("#############################################################################################################################");
    }


    /**
     * The order must match the *_FIXED_INDEX constants, through which the coverages are read.
     */
    public final static String FIXED_COLUMNS[] = {"Chromosome","Pos","Coverage_Mother","Coverage_Father","Coverage_Child"};
    /**
     * Positions in FIXED_COLUMNS and in the fixed index array that getHeaderInfo returns. Only the
     * three coverage indexes are read in main.
     */
    public final static int CHR_FIXED_INDEX = 0;
    public final static int POS_FIXED_INDEX = 1;
    public final static int MOTHER_COV_FIXED_INDEX = 2;
    public final static int FATHER_COV_FIXED_INDEX = 3;
    public final static int CHILD_COV_FIXED_INDEX = 4;

    /**
     * Used both as column-name prefixes and, through the three index constants, as positions in
     * each set's {mother, father, child} array.
     */
    public final static String VARIANT_COLUMNS[] = {"Variant_Mother", "Variant_Father", "Variant_Child"};
    public final static int VARIANT_MOTHER = 0;
    public final static int VARIANT_FATHER = 1;
    public final static int VARIANT_CHILD= 2;
}
