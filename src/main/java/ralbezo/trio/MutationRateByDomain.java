package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import util.TimeMemoryUtil;

public class MutationRateByDomain {
    
    // byte codes to describe callable bases
    public static final byte CODE_NOT_CALLABLE = 0;
    public static final byte CODE_FAILED_FILTER = 1;
    public static final byte CODE_PASSED_FILTER_INTERGENIC_NO_VARIANT = 2;
    public static final byte CODE_PASSED_FILTER_INTERGENIC_VARIANT = 3;
    public static final byte CODE_PASSED_FILTER_OTHER_GENE_NO_VARIANT = 4;
    public static final byte CODE_PASSED_FILTER_OTHER_GENE_VARIANT = 5;
    public static final byte CODE_PASSED_FILTER_DNA_REPAIR_NO_VARIANT = 6;
    public static final byte CODE_PASSED_FILTER_DNA_REPAIR_VARIANT = 7;

    public static void main(String[] args) throws IOException {
        if (args.length!=6) {
            printUsage();
            throw new IllegalArgumentException("Invalid number of arguments: "+args.length+"\nSee usage");
        }
        
        // read mandatory parameters
        String callablesFile = args[0];
        String gtfFile = args[1];
        String dnaRepairGenesFile = args[2];

        // read all numerical parameters as strings, then check and cast them to numbers
        String strMinCoverage = args[3];
        String strMaxCoverage = args[4];
        String strMinVariant = args[5];
        // These are placeholders. Each value is either parsed successfully or an exception is
        // thrown.
        int minCoverage = -1, maxCoverage = -1;
        float minVariant = -1;
        try {
            minCoverage = Integer.parseInt(strMinCoverage);
            // A value below 1 is rethrown inside the try block, so it is reported with the same
            // message as unparseable text.
            if (minCoverage<1) throw new IllegalArgumentException();
        } catch (RuntimeException re) {
            throw new IllegalArgumentException("Argument min_coverage must be a positive integer, value found: "+strMinCoverage);
        }
        try {
            maxCoverage = Integer.parseInt(strMaxCoverage);
        } catch (RuntimeException re) {
            throw new IllegalArgumentException("Argument max_coverage must be a positive integer, value found: "+strMaxCoverage);
        }
        // maxCoverage is only checked against minCoverage, which means it is at least 1 as well.
        if (maxCoverage<minCoverage) {
            throw new IllegalArgumentException("Argument max_coverage cannot be smaller than min_coverage, values found: min_coverage="+minCoverage+", max_coverage="+maxCoverage);
        }
        try {
            minVariant = (float)Double.parseDouble(strMinVariant); // parse as double and cast to float
            // The bounds are inclusive. A value of 0 counts any non-zero-free child entry at or
            // above 0%, as long as both parents show 0%.
            if (minVariant<0 || minVariant>1) throw new IllegalArgumentException();
        } catch (RuntimeException re) {
            throw new IllegalArgumentException("Argument min_variant must be a floating point number between 0 and 1, value found: "+strMinVariant);
        }
        
        // read DNA-repair genes
        Set<String> dnaRepairGenes = new HashSet<String>();
        BufferedReader reader = new BufferedReader(new FileReader(dnaRepairGenesFile));
        // The first line is discarded as a header, even if it contains a gene symbol.
        String line = reader.readLine(); // skip header
        line = reader.readLine();
        while (line!=null) {
            // Only the first column is used, so extra columns are ignored.
            String[] tokens = line.split("\t"); // only take first token as the gene symbol
            dnaRepairGenes.add(tokens[0]);
            line = reader.readLine();
        }
        reader.close();
        
        System.out.println(TimeMemoryUtil.getTimeStamp()+" Reading gtf file");
        Map<String,Map<String,int[]>> basicGeneInfo = getBasicGeneInfoFromGTF(gtfFile);

        // counting variables
        long totalBasesPassingFilters = 0, totalBasesIntergenic = 0, totalBasesNonDNARepair = 0, totalBasesDNARepair = 0; // total=sum of the other 3
        int calledChildVariants = 0, calledIntergenic = 0, calledNonDNARepair = 0, calledDNARepair = 0;

        // reading arguments
        int minVariantAsPercentage = Math.round(minVariant*100);

        // begin callables file processing
        BufferedReader callablesReader = new BufferedReader(new FileReader(callablesFile));
        line = callablesReader.readLine();

        // process header line
        Object[] headerInfo = null;
        try {
            // The header array holds, in order: fixed column indexes, per-caller variant column
            // index triples (mother, father, child), suffix maps in both directions, and the total
            // column count.
            headerInfo = CalculateMutationRate.getHeaderInfo(line);
        } catch (RuntimeException rex) {
            System.err.println("Unable to process callables_file header line");
            callablesReader.close();
            throw rex;
        }
        int[] fixedColumns = (int[])headerInfo[0];
        ArrayList<int[]> variantColumns = (ArrayList<int[]>)headerInfo[1];
        Map<Integer,String> suffixMap = (Map<Integer,String>)headerInfo[2];
        Map<String,Integer> reverseSuffixMap = (Map<String,Integer>)headerInfo[3];
        int totalColumnCount = (Integer)headerInfo[4];

        // The map carries both fixed settings and state that fillChromosomeBases reads and
        // updates: line and callablesLineNumber.
        Map<String, Object> fillChrBasesArgMap = new HashMap<String, Object>();
        fillChrBasesArgMap.put("minCoverage", minCoverage);
        fillChrBasesArgMap.put("maxCoverage", maxCoverage);
        fillChrBasesArgMap.put("minVariantAsPercentage", minVariantAsPercentage);
        fillChrBasesArgMap.put("fixedColumns", fixedColumns);
        fillChrBasesArgMap.put("variantColumns", variantColumns);
        fillChrBasesArgMap.put("suffixMap", suffixMap);
        fillChrBasesArgMap.put("reverseSuffixMap", reverseSuffixMap);
        fillChrBasesArgMap.put("totalColumnCount", totalColumnCount);
        line = callablesReader.readLine();
        // The header was line 1, so the first data line is line 2. This number is only used in
        // error messages.
        int callablesLineNumber = 2;
        fillChrBasesArgMap.put("line", line);
        fillChrBasesArgMap.put("callablesLineNumber", callablesLineNumber);
        
        String currentChromosome;
        ArrayList<Byte> chromosomeBaseTypes;
        // Each pass consumes one block of consecutive lines for a single chromosome. Lines for one
        // chromosome that are split into separate blocks are counted twice, as separate
        // chromosomes.
        while (line!=null) {
            // fill in the data for the full current chromosome
            fillChromosomeBases(callablesReader, fillChrBasesArgMap);

            // done processing all lines for one full chromosome, now process all genes on the current chromosome
            line = (String)fillChrBasesArgMap.get("line");
            currentChromosome = (String)fillChrBasesArgMap.get("currentChromosome");
            chromosomeBaseTypes = (ArrayList<Byte>)fillChrBasesArgMap.get("chromosomeBaseTypes");

            // add gene info to baseTypes
            System.out.println(TimeMemoryUtil.getTimeStamp()+" Annotating callable bases for "+currentChromosome);
            Map<String, int[]> chrGeneInfo = basicGeneInfo.get(currentChromosome);
            // A chromosome with no genes counts all of its passing bases as intergenic.
            if (chrGeneInfo==null) {
                // chromosome without any annotated genes
            } else {
                // Go position by position and modify its baseType if it falls inside a gene
                for (Map.Entry<String, int[]> entry : chrGeneInfo.entrySet()) {
                    String geneName = entry.getKey();
                    boolean isDNARepair = dnaRepairGenes.contains(geneName);
                    int[] range = entry.getValue();
                    boolean quitAnnotation = false;
                    // Each base moves from an intergenic code to the matching gene code only once,
                    // so where genes overlap, the first gene visited keeps the base. Genes are
                    // visited in gene-name order, since the map is a TreeMap. Bases coded not
                    // callable or failed filter are written back unchanged.
                    for (int i=range[0]-1; i<range[1]&&!quitAnnotation; i++) { // range[0]-1 because chromosomeBaseTypes array is 0-based and gtf is 1-based
                        // The list only reaches the last position present in the callables file,
                        // so gene coordinates past that point are skipped rather than added.
                        if (i<chromosomeBaseTypes.size()) {
                            byte currentBaseValue = chromosomeBaseTypes.get(i);
                            // Only bases that passed the filters are re-coded. Intergenic is the
                            // default that fillChromosomeBases gives every passing base.
                            if (currentBaseValue==CODE_PASSED_FILTER_INTERGENIC_NO_VARIANT) {
                                if (isDNARepair) {
                                    currentBaseValue = CODE_PASSED_FILTER_DNA_REPAIR_NO_VARIANT;
                                } else {
                                    currentBaseValue = CODE_PASSED_FILTER_OTHER_GENE_NO_VARIANT;
                                }
                            } else if (currentBaseValue==CODE_PASSED_FILTER_INTERGENIC_VARIANT) {
                                if (isDNARepair) {
                                    currentBaseValue = CODE_PASSED_FILTER_DNA_REPAIR_VARIANT;
                                } else {
                                    currentBaseValue = CODE_PASSED_FILTER_OTHER_GENE_VARIANT;
                                }
                            }
                            // overwite the base type based on the gene, if any
                            chromosomeBaseTypes.set(i, currentBaseValue);
                        } else {
                            // this chromosome file ended before the last gene on this chromosome
                            quitAnnotation = true;
                        }
                    }
                }
            }

            // process baseTypes and update counting variables
            for (byte baseCode : chromosomeBaseTypes) {
                switch(baseCode) {
                    case CODE_NOT_CALLABLE:
                        break;
                    case CODE_FAILED_FILTER:
                        break;
                    case CODE_PASSED_FILTER_INTERGENIC_NO_VARIANT:
                        totalBasesPassingFilters++;
                        totalBasesIntergenic++;
                        break;
                    case CODE_PASSED_FILTER_INTERGENIC_VARIANT:
                        totalBasesPassingFilters++;
                        totalBasesIntergenic++;
                        calledChildVariants++;
                        calledIntergenic++;
                        break;
                    case CODE_PASSED_FILTER_OTHER_GENE_NO_VARIANT:
                        totalBasesPassingFilters++;
                        totalBasesNonDNARepair++;
                        break;
                    case CODE_PASSED_FILTER_OTHER_GENE_VARIANT:
                        totalBasesPassingFilters++;
                        totalBasesNonDNARepair++;
                        calledChildVariants++;
                        calledNonDNARepair++;
                        break;
                    case CODE_PASSED_FILTER_DNA_REPAIR_NO_VARIANT:
                        totalBasesPassingFilters++;
                        totalBasesDNARepair++;
                        break;
                    case CODE_PASSED_FILTER_DNA_REPAIR_VARIANT:
                        totalBasesPassingFilters++;
                        totalBasesDNARepair++;
                        calledChildVariants++;
                        calledDNARepair++;
                        break;
                    default:
                        break;
                }
            }

            // at this point baseTypes has been updated and the callables reader has advanced one line already
        } // finished the loop over chromosomes (outer)
        callablesReader.close();
        System.out.println(TimeMemoryUtil.getTimeStamp()+" Finished processing all callable bases\n");
        
        // print results
        System.out.println("Callable information for the complete autosomal region:");
        System.out.println("Bases passing filters: "+totalBasesPassingFilters+"\tChild-specific variants: "+calledChildVariants+
                           "\tMutation rate: "+((float)calledChildVariants/(float)totalBasesPassingFilters));
        System.out.println();
        System.out.println("Callable information for intergenic regions and pseudo-genes:");
        System.out.println("Bases passing filters: "+totalBasesIntergenic+"\tChild-specific variants: "+calledIntergenic+
                           "\tMutation rate: "+((float)calledIntergenic/(float)totalBasesIntergenic));
        System.out.println();
        System.out.println("Callable information for non-DNA repair genic regions:");
        System.out.println("Bases passing filters: "+totalBasesNonDNARepair+"\tChild-specific variants: "+calledNonDNARepair+
                           "\tMutation rate: "+((float)calledNonDNARepair/(float)totalBasesNonDNARepair));
        System.out.println();
        System.out.println("Callable information for DNA repair regions:");
        System.out.println("Bases passing filters: "+totalBasesDNARepair+"\tChild-specific variants: "+calledDNARepair+
                           "\tMutation rate: "+((float)calledDNARepair/(float)totalBasesDNARepair));
    }
    
    /**
     * Read the lines of the current chromosome from the opened callablesReader and convert them into a byte list
     * This is used to save memory by eliminating duplicate information such as chromosome and position
     * Each coordinate on the list represents a single base. The coordinate (=position, actually; list is 0-based) corresponds to the original position.
     * The value (base code) represents whether the base on the position was callable and whether a new variant was called there.
     * Positions missing from the file are filled in as not callable.
     * This method assumes the chromosomes are grouped together (i.e. all lines of one chromosome are consecutive)
     * @param callablesReader Opened BufferedReader for the file
     * @param argumentMap Map object with all the required information to fill the chromosome baseTypes, as well as other shared variables (e.g. line count);
     *        the results (line, callablesLineNumber, currentChromosome, chromosomeBaseTypes) are put back on this map
     * @throws IOException In case of any problem reading callables
     */
    private static void fillChromosomeBases(BufferedReader callablesReader, Map<String,Object> argumentMap) throws IOException {
        // unbox the 'input' parameters coming from the map
        // shared arguments first
        int minCoverage = (Integer)argumentMap.get("minCoverage");
        int maxCoverage = (Integer)argumentMap.get("maxCoverage");
        int minVariantAsPercentage = (Integer)argumentMap.get("minVariantAsPercentage");
        int[] fixedColumns = (int[])argumentMap.get("fixedColumns");
        ArrayList<int[]> variantColumns = (ArrayList<int[]>)argumentMap.get("variantColumns");
        Map<Integer,String> suffixMap = (Map<Integer,String>)argumentMap.get("suffixMap");
        Map<String,Integer> reverseSuffixMap = (Map<String,Integer>)argumentMap.get("reverseSuffixMap");
        int totalColumnCount = (Integer)argumentMap.get("totalColumnCount");
        // method specific arguments
        String line = (String)argumentMap.get("line");
        int callablesLineNumber = (Integer)argumentMap.get("callablesLineNumber");
        
        // 'output' parameters: chromosomeBaseTypes, currentChromosome, line, callablesLineNumber
        // create a single new chromosome object and add entries 1-by-1
        ArrayList<Byte> chromosomeBaseTypes = new ArrayList<Byte>(10000000);
        // The chromosome name is everything before the first tab of the pending line. The caller
        // guarantees that line is non-null.
        String currentChromosome = line.substring(0,line.indexOf("\t"));
        System.out.println(TimeMemoryUtil.getTimeStamp()+" Reading callables file for "+currentChromosome);
        boolean finished = false;
        while (line!=null && !finished) {
            String[] tokens = line.split("\t");
            // Every line must have exactly as many columns as the header. Otherwise processing
            // stops with the line number for reference.
            if (tokens.length != totalColumnCount) {
                throw new RuntimeException("Unexpected number of columns found in line: "+callablesLineNumber+"\nLine: "+line+"\nFound: "+tokens.length+" columns\nExpected: "+totalColumnCount+" columns");
            }
            // The first line of another chromosome is not consumed. It stays in line and is handed
            // back through the map, so that the next call starts with it.
            if (!tokens[0].equals(currentChromosome)) {
                // done processing the current chromosome
                finished = true;
            } else {
                // create the current position in the current chromosome
                int position = Integer.parseInt(tokens[1]) - 1; // the final position will be 0-based
                // first fill in empty bases if necessary
                while (chromosomeBaseTypes.size()<=position) {
                    chromosomeBaseTypes.add(CODE_NOT_CALLABLE);
                }

                // Filter by coverage first
                int cov1 = Integer.parseInt(tokens[fixedColumns[CalculateMutationRate.MOTHER_COV_FIXED_INDEX]]);
                int cov2 = Integer.parseInt(tokens[fixedColumns[CalculateMutationRate.FATHER_COV_FIXED_INDEX]]);
                int cov3 = Integer.parseInt(tokens[fixedColumns[CalculateMutationRate.CHILD_COV_FIXED_INDEX]]);
                // All three samples must lie within [minCoverage, maxCoverage]. For example, with
                // min 10 and max 100, coverages 12, 50 and 101 fail because of the 101.
                int minCoverageForThisBase = Math.min(cov1, Math.min(cov2, cov3)); // min of 3 numbers calculation
                if (minCoverageForThisBase>=minCoverage && Math.max(cov1, Math.max(cov2, cov3))<=maxCoverage) {
                    // filter by variants: count the number of columns in which this position passed all filters
                    int passedColumnCount = 0;
                    for (int i=0; i<variantColumns.size(); i++) {
                        int[] columnIndexes = variantColumns.get(i);
                        int[] motherVar = CalculateMutationRate.getVariantAsPercentageAndCoverage(tokens[columnIndexes[CalculateMutationRate.VARIANT_MOTHER]]); // first element is the variant as percentage, second is unused
                        int[] fatherVar = CalculateMutationRate.getVariantAsPercentageAndCoverage(tokens[columnIndexes[CalculateMutationRate.VARIANT_FATHER]]);
                        int[] childVar = CalculateMutationRate.getVariantAsPercentageAndCoverage(tokens[columnIndexes[CalculateMutationRate.VARIANT_CHILD]]);
                        // A column counts as a child-specific call only when the child reaches the
                        // threshold and both parents show exactly 0%.
                        if (childVar[0]>=minVariantAsPercentage && motherVar[0]==0 && fatherVar[0]==0) {
                            passedColumnCount++;
                        }
                    }
                    // add the current base to the current chromosome
                    if (passedColumnCount==variantColumns.size()) {
                        // this position passed all filters in all VCF columns
                        chromosomeBaseTypes.set(position, CODE_PASSED_FILTER_INTERGENIC_VARIANT);
                    } else {
                        // this position didn't pass all filters in all VCF columns
                        chromosomeBaseTypes.set(position, CODE_PASSED_FILTER_INTERGENIC_NO_VARIANT); // this value will be overwritten later if this position is in a gene
                    }
                } else {
                    // coverage failed the filter
                    chromosomeBaseTypes.set(position, CODE_FAILED_FILTER);
                }

                // done processing current base, now advance to the next line and repeat
                line = callablesReader.readLine();
                callablesLineNumber++;
            }
        }

        // put the return values on the map: line, callablesLineNumber, currentChromosome, chromosomeBaseTypes
        argumentMap.put("line", line);
        argumentMap.put("callablesLineNumber", callablesLineNumber);
        argumentMap.put("currentChromosome", currentChromosome);
        argumentMap.put("chromosomeBaseTypes", chromosomeBaseTypes);
    }
    
    /**
     * Parse simplified gene annotations from the gtf file and return them in a lightweight data structure
     * @param fileName GTF reference file
     * @return A Map with gene information grouped first by chromosome (key) and then by gene name (key) -> start position (first element) and end position (second element)
     * @throws IOException In case of any problem reading the gtf file
     */
    private static Map<String,Map<String,int[]>> getBasicGeneInfoFromGTF(String fileName) throws IOException {
        // use this map to group the genes by chromosome
        Map<String,Map<String,int[]>> basicGeneInfo = new HashMap<String,Map<String,int[]>>();
        Map<String,int[]> chrGeneInfo = null;
        BufferedReader gtfReader = new BufferedReader(new FileReader(fileName));
        for (String line=gtfReader.readLine(); line!=null; line=gtfReader.readLine()) {
            // GTF comment lines are skipped before column access.
            if (line.startsWith("#")) continue;
            String[] tokens = line.split("\t");
            // Only records whose feature type (column 3) is gene are kept. Transcripts and exons
            // are ignored.
            if (!tokens[2].equals("gene")) continue; // only process gene type of records
            
            // parse the infoTokens array to get the gene name
            String[] infoTokens = tokens[8].split(";");
            String geneName = null;
            for (int i=0; i<infoTokens.length && geneName==null; i++) {
                if (infoTokens[i].trim().startsWith("gene_name")) {
                    // The text between the first quote and the last character is taken. For
                    // gene_name "ABC", that gives ABC.
                    geneName = infoTokens[i].substring(infoTokens[i].indexOf("\"")+1, infoTokens[i].length()-1); // exclude opening and closing quotes
                }
            }
            
            // this gene has a valid name, add it to the gene info map
            if (geneName!=null) {
                // Start and end are kept 1-based and inclusive, as in GTF. The caller converts
                // them to 0-based.
                int start = Integer.parseInt(tokens[3]);
                int end = Integer.parseInt(tokens[4]);
                chrGeneInfo = basicGeneInfo.get(tokens[0]);
                if (chrGeneInfo==null) {
                    // first gene on this chromosome
                    // use a TreeMap to keep the gene names sorted
                    chrGeneInfo = new TreeMap<String,int[]>();
                    basicGeneInfo.put(tokens[0], chrGeneInfo);
                }
                
                // store start and end boundaries of the gene
                chrGeneInfo.put(geneName, new int[]{start,end});
            }
        }
        gtfReader.close();
        
        return basicGeneInfo;
    }

    private static void printUsage() {
        System.out.println("#####################################################################################################################################");
        System.out.println("## Usage: java -Xmx48g -cp Ralbezo.jar ralbezo.trio.MutationRateByDomain callables_file gtf_file dna_repair_genes_file         ##");
        System.out.println("##                            min_coverage max_coverage min_variant                                                                ##");
        System.out.println("## Recommeneded JVM arguments: -Xmx48g, maximum Java memory to be passed right after the java command: see JVM documentation       ##");
        System.out.println("## Commad line arguments:                                                                                                          ##");
        System.out.println("##    callables_file:         a file with coverage and variant for each mutually callable base (MCB).                              ##");
        System.out.println("##                            Format: a tab-delimited file, with a header line and at least 8 columns                              ##");
        System.out.println("##                            Columns: Chromosome\tPos\tCoverage_Mother\tCoverage_Father\tCoverage_Child\tVariant_Mother\tVariant_Father\tVariant_Child  ##");
        System.out.println("##                            Additional columns: Variant columns can be from multiple vcf calling programs. Each must have the    ##");
        System.out.println("##                            same prefix indicated above (e.g. Variant_Mother) but no redundant suffixes for the same sample.     ##");
        System.out.println("##    gtf_file:               a standart gtf format gene annotation file                                                           ##");
        System.out.println("##    dna_repair_genes_file:  one or more columns (tab-delimited) file with DNA-repair official gene symbols in the first column.  ##");
        System.out.println("##                            First line will be ignored as a header line.                                                         ##");
        System.out.println("##    child_min_coverage:     additional minimum coverage condition for the child's sample only                                    ##");
        System.out.println("##    child_max_coverage:     additional maximum coverage condition for the child's sample only                                    ##");
        System.out.println("##    min_variant:            minimum proportion of variant to be counted as a mutation in the child's sample                      ##");
        System.out.println("#####################################################################################################################################");
    }
}
