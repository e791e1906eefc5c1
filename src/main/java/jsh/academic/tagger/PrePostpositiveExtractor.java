package jsh.academic.tagger;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.Node;
import gate.ProcessingResource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CreoleResource(name = "PrePostpositiveExtractor", comment = "Extracts phrases using lexical patterns as regex")
/**
 * Takes a file containing lexical patterns, similar to GATE gazetteers, in which instead of words there are regular expressions. 
 * Matching is done against the 'category' feature of the tokens. 
 * The file has to be a simple text file 
 * The first line must contain the tag name, every other line must contain a single lexical pattern, 
 * its regular expressions separated by single spaces. 
 * Example:
 * Noun phrase
 * JJ NN(S)?
 */
public class PrePostpositiveExtractor  extends AbstractLanguageAnalyser implements ProcessingResource {
	
    /**
     * URL of the wordlist file with the lexical patterns.
     */
    protected URL wordlistURL;

    /**
     * Returns the URL of the wordlist datafile used by this WordlistFinder.
     */
    public URL getWordlistURL() { return wordlistURL; }

    /**
     * The URL of the wordlist datafile. This is expected to be the URL of a *.txt file.
     * @param source the URL of a *.txt file.
     */
    @CreoleParameter(comment="URL for the data from which this WordlistFinder should be built.",
         suffixes=".txt",
         priority=1)
    public void setWordlistURL(URL source) { wordlistURL = source; }

    boolean DEBUG_MODE = false;
    
    public List<WordlistMember> currentWordlist; //List storing the wordlist
    public String wordlistTag; //Stores the tag name for the wordlist that was loaded
    
    //Represents a single line from the wordlist file
    public class WordlistMember {
    	public int count = 0;
    	public String words []  = new String [20]; //each word is stored in a separate cell of the array
    }
    
    //Adds a member to current worlist
    private void AddWordlistMember(String line) {
    	WordlistMember wlm = new WordlistMember();
    	line = line.trim().toUpperCase();
    	wlm.words = line.split(" ");
    	wlm.count = wlm.words.length;    	
    	currentWordlist.add(wlm);
    }
    
    //Loads wordlist from the selected file
    public void LoadWordlist() throws IOException {
        try {
        	currentWordlist = new ArrayList<WordlistMember>(); //Array list for storing the wordlist
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(wordlistURL.openStream()));
        	String line;  
        	// The first line names the annotation type to be created. An empty file leaves the tag
        	// null and the wordlist empty.
        	wordlistTag = bufferedReader.readLine(); //read the first line with the tag name 
        	while ((line = bufferedReader.readLine()) != null){
        		AddWordlistMember(line); //Add every other line as a member to the wordlist
        	}
        	bufferedReader.close();
        	try {
        		// Reverse order of the joined pattern text puts a member before any member that is
        		// a prefix of it, so "JJ NN NN" is tried before "JJ NN" and the longer match wins.
        		Collections.sort(currentWordlist, Collections.reverseOrder(new WordlistMemberComparator())); //The comparator is to sort the wordlist to get the longest one first
        	} catch (Exception e)
        	{
        		Out.pr("Problem while sorting\n");
        	}
        	
        	
        	if (DEBUG_MODE) {
        		for (WordlistMember wlm: currentWordlist) {
                	for (String s: wlm.words) {
                		Out.pr(s + " ");
                	}
                	Out.pr("\n");
        		}
        		Out.pr("Wordlist loaded successfully\n");
        	
        	}
        }
        catch (IOException e) {
            throw e;
        }
    }
    
    //Comparator to sort the wordlist, so that for every token with the same first element the longest ones are always on top
    public class WordlistMemberComparator implements Comparator<WordlistMember> {
    	@Override
    	public int compare(WordlistMember wlm1, WordlistMember wlm2) {
        	// Joining the elements with single spaces rebuilds the pattern line, so members
        	// compare as whole lines in plain string order.
        	StringBuilder sb = new StringBuilder();
        	for (String s: wlm1.words) {
        	    if (sb.length() > 0) {
        	        sb.append(" ");
        	    }
        	    sb.append(s);
        	}
        	
        	String line1 = sb.toString();
        	sb = new StringBuilder();
        	for (String s: wlm2.words) {
        	    if (sb.length() > 0) {
        	        sb.append(" ");
        	    }
        	    sb.append(s);
        	}
        	
        	String line2 = sb.toString();
    		return line1.compareTo(line2);
    	}
    }
    
    
    //Variables needed for execution
    boolean found = false;
    String matchingFeatureName;   //Feature name for the search
    Node foundAnnoStart;
    Node foundAnnoEnd;
    int currentTokenIndex;  //index of current token in the current sentence
    int currentOffset;  //offset used to read next tokens
    /**
     * Word-like strings are word characters, optionally joined by an apostrophe, a right single
     * quote or a hyphen, such as "don't" or "well-known". A string like "," does not match.
     */
    Pattern wordPattern = Pattern.compile("\\w+([\u2019'\\-]\\w*)*"); //Token strings that count as words
    Pattern p; //Needed to cache one pattern
    Matcher m, wordMatcher; //Needed to cache one matcher
    AnnotationSet inputAnnSet; //Main annotation set from the main document
    AnnotationSet outputAnnSet; //Output annotation set
    Iterator<Annotation> sentenceIterator; //Iterator over sentences
    Iterator<Annotation> tokenIterator; //Iterator over the tokens within one sentence
    //Returns a regular, sortable list from the iterator
    public static <T> List<T> copyIterator(Iterator<T> iter) {
      List<T> copy = new ArrayList<T>();
      while (iter.hasNext())
        copy.add(iter.next());
      return copy;
    } //End of copyIter
    
    public void execute() throws ExecutionException {
    	try {
        	// The wordlist is loaded again from the URL on every execute, so edits to the file
        	// take effect on the next document.
        	LoadWordlist();
        }
        catch (IOException e) {
            throw new ExecutionException(e);
        }
    
    	matchingFeatureName = "category";
    	//Create the annotations with the appropriate tag name
    	try {
    		//Start processing every sentence in the main document
    		inputAnnSet = getDocument().getAnnotations();
        	sentenceIterator = inputAnnSet.get("Sentence").iterator();
        	while (sentenceIterator.hasNext()) {
        	    Annotation sentenceAnnotation = sentenceIterator.next();
        	    if (DEBUG_MODE) { Out.pr("Entered sentence iteration\n");	}
        	    tokenIterator = inputAnnSet.get("Token",sentenceAnnotation.getStartNode().getOffset(),sentenceAnnotation.getEndNode().getOffset()).iterator();
        	    List<Annotation> sentenceTokens = copyIterator(tokenIterator);
        	    // The annotation set gives no order, so tokens are sorted by offset and list
        	    // neighbours are adjacent tokens in the text.
        	    Collections.sort(sentenceTokens, new AnnotationComparator()); 
        	    if (DEBUG_MODE) {
        	    	for (Annotation a : sentenceTokens) {Out.pr(a.getFeatures().get("string") + " " + a.getFeatures().get("category")+ "\n");}
        	    }
        	    tokenIterator = inputAnnSet.get("Token",sentenceAnnotation.getStartNode().getOffset(),sentenceAnnotation.getEndNode().getOffset()).iterator();
        	    List<Annotation> startTokens = copyIterator(tokenIterator);
        	    // This list is built and sorted the same way as sentenceTokens, so currentTokenIndex
        	    // points at the same token in both lists.
        	    Collections.sort(startTokens, new AnnotationComparator());
        	    currentTokenIndex = -1;
        	    //Iterate over every token in the current sentence
        	    for (Annotation currentAnno : startTokens) {
        	    	if (DEBUG_MODE) {Out.pr("Entered token iteration\n"); }
        	    	currentTokenIndex++;
        	    	found = false;
        	    	// A token without a category or string feature throws here. It is skipped and
        	    	// the message below is printed once for each such token.
        	    	try { //Need try to not raise exceptions if the needed input is not found
        	    		String category = (String)currentAnno.getFeatures().get(matchingFeatureName);
            	    	category = category.trim();
            	    	String tokenString = (String)currentAnno.getFeatures().get("string");
            	    	tokenString = tokenString.trim();
            	    	if (DEBUG_MODE) {Out.pr(category + "\n"); }
            	    	wordMatcher = wordPattern.matcher(tokenString);
            	    	// Only word-like tokens or CD tokens may start a match.
            	    	if (wordMatcher.matches() || category.equals("CD")) { //Check if this token is meant to be tested as potential member of the list
            	    		//Iterate over all members of the wordlist starting with the longest
            	    		for (WordlistMember wlm:currentWordlist) {
            	    			currentOffset = 0;
            	    			// matches() needs the whole category to fit the pattern, so "NN"
            	    			// fails on "NNS" but "NN(S)?" accepts both.
            	    			p = Pattern.compile(wlm.words[0]);
            		    	    m = p.matcher(category);
            	    			if (m.matches()) { //Check if the current token matches the first token in the member of the word list
            	    				// The loop starts at offset 0 and checks the start token itself,
            	    				// so a member with one element can match too.
            	    				while (currentOffset < wlm.count) { //Keep searching until end of the current wordlist member is reached
            	    					if ((currentTokenIndex + currentOffset) >= (sentenceTokens.size())) {
            	    						found = false;
            	    						break;
            	    					}
            	    					Annotation nextToken = sentenceTokens.get(currentTokenIndex + currentOffset);
            	    					String nextCategory = (String)nextToken.getFeatures().get(matchingFeatureName);
            	    					nextCategory.trim();
            	    					String nextString = (String)nextToken.getFeatures().get("string");
            	    					nextString.trim();
            	    					if (DEBUG_MODE) {
            	    						Out.pr(wlm.words[currentOffset] +" : " + nextCategory + "\n"); 
            	    					}
            	    					//Check if the next token also matches to keep it up
            	    					p = Pattern.compile(wlm.words[currentOffset]);
            	    					m = p.matcher(nextCategory);
            	    					wordMatcher = wordPattern.matcher(nextString);
            	    					// Later tokens may also be tagged POS, since a string such
            	    					// as "'s" starts with an apostrophe and fails wordPattern.
            	    					if (m.matches() && (wordMatcher.matches() || nextCategory.equals("CD") || nextCategory.equals("POS"))) {
            	    						// A match counts only once the last element fits. For
            	    						// "JJ NN(S)?" (count 2) this happens at offset 1, and
            	    						// the span ends at that token's end node.
            	    						if (wlm.count == currentOffset+1) {
                	    		    			found = true;
                	    		    			foundAnnoStart = currentAnno.getStartNode();
                	    		    			foundAnnoEnd = nextToken.getEndNode();
                	    		    			if (DEBUG_MODE) { Out.pr("Ngram match found \n"); }
                	    		    			}	    						
            	    					} else  { //Tokens did not match. Stop searching.
            	    						found = false;
            	    						break;
            	    					}
            	    					currentOffset++;
        	            	    		} 
            	    				// Only the first member that matches in sort order is kept for
            	    				// this start token.
            	    				if (found) { break;} //Return after found the first/longest member of the wordlist
            	    		    		//no need to continue for this token
            	    			} //match first member
            	    		} //Iterate over every member of wordlist
            	    	}//Preprocess token
        	    	} catch (NullPointerException e) {
                		Out.pr("OpenNLP Tokenizer, Sentence Splitter, POS Tagger and GATE Morphological analyser need to be run first");
                	}
        	    	//Add an annotation if found 
        	    	if (found)	{
        				if (DEBUG_MODE) 
        				{ Out.pr("Entered annotation adding\n"); }
        				try {
        					if (DEBUG_MODE) { Out.pr(foundAnnoStart.getOffset().toString() + " " + foundAnnoEnd.getOffset().toString() + "\n");}
        					// Every token is tried as a start, so annotations from different
        					// starts may overlap or nest. Each is added to the default set with
        					// empty features.
        					getDocument().getAnnotations().add(foundAnnoStart.getOffset(), 
        							foundAnnoEnd.getOffset(),wordlistTag,Factory.newFeatureMap());
        				} catch (InvalidOffsetException ioe) {
        					// This exception is caught by the outer handler, which prints it and
        					// stops processing the rest of the document.
        					throw new ExecutionException(ioe);
        				} 
        	    	} //END if (found)
        	    } //End iterating tokens in the current sentence
        	}  // Sentence iterator
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    } //End of method execute
    
    //Implement a comparator for the annotations
    
    private static class AnnotationComparator implements Comparator<Annotation> {
    	   // Comparing by start offset first and then by their end offsets
    	   @Override
    	   public int compare(Annotation lhs, Annotation rhs	) {
    	      // Tokens are ordered by start offset, then by end offset. Tokens with the same span
    	      // compare equal and keep their relative order in the sort.
    	      long   lhsStart,    rhsStart;
    	      lhsStart = lhs.getStartNode().getOffset();
    	      rhsStart = rhs.getStartNode().getOffset();

    	      int	res = 0;
    	      if(lhsStart < rhsStart) res = -1;
    	      else if(lhsStart > rhsStart) res = 1;
    	      else {
    	      long lhsEnd = lhs.getEndNode().getOffset();
    	      long rhsEnd = rhs.getEndNode().getOffset();
    	      if(lhsEnd < rhsEnd) res = -1;
    	      else if(lhsEnd > rhsEnd) res = 1;
    	      }   
    	      return	res;
    	   }

    	}
    
}
