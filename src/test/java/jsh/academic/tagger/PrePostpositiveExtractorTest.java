/*
 * Tests the extractor on hand-built documents, without running a tokeniser or tagger.
 * createExtractor writes a temporary wordlist and creates the resource with its URL; document()
 * adds Token and Sentence annotations directly; run() executes the extractor and collects the
 * covered text. As the tests use it, a wordlist's first line is the annotation type, and each
 * later line holds space-separated regexes matched against the categories of consecutive Tokens.
 * The shared wordlist field lets a test rewrite the file between runs.
 */
package jsh.academic.tagger;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Utils;
import gate.creole.AbstractResource;
import gate.creole.Parameter;
import gate.test.GATEPluginTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrePostpositiveExtractorTest extends GATEPluginTestCase {

    /**
     * Set by createExtractor; writeWordlist relies on it, so it must not be called before
     * createExtractor.
     */
    private File wordlist;

    //Writes the wordlist file the resource reads
    private void writeWordlist(String text) throws Exception {
    	Files.write(wordlist.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private PrePostpositiveExtractor createExtractor(String text) throws Exception {
    	// Each extractor gets its own temporary file, removed when the JVM exits.
    	wordlist = File.createTempFile("wordlist", ".txt");
    	wordlist.deleteOnExit();
    	writeWordlist(text);
    	FeatureMap params = Factory.newFeatureMap();
    	params.put("wordlistURL", wordlist.toURI().toURL());
    	return (PrePostpositiveExtractor) Factory.createResource(PrePostpositiveExtractor.class.getName(), params);
    }

    /**
     * Makes a document with one Sentence for each argument. Tokens are separated by spaces and written
     * as string/category; a token without a slash gets no category feature.
     */
    private Document document(String... sentences) throws Exception {
    	StringBuilder text = new StringBuilder();
    	for (String sentence : sentences) {
    		for (String token : sentence.split(" ")) {
    			// Every token, the last included, is followed by one space, so "old/JJ men/NNS"
    			// gives "old men ".
    			text.append(token.split("/")[0]).append(' ');
    		}
    	}
    	Document doc = Factory.newDocument(text.toString());
    	// offset always holds where the next token begins in the text built above; both loops must
    	// split identically or the spans drift.
    	long offset = 0;
    	for (String sentence : sentences) {
    		long start = offset;
    		for (String token : sentence.split(" ")) {
    			String[] parts = token.split("/");
    			FeatureMap features = Factory.newFeatureMap();
    			features.put("string", parts[0]);
    			if (parts.length > 1) {
    				features.put("category", parts[1]);
    			}
    			doc.getAnnotations().add(offset, offset + parts[0].length(), "Token", features);
    			// Skips the token and its space: "old" covers 0 to 3, so "men" starts at 4.
    			offset += parts[0].length() + 1;
    		}
    		// offset - 1 leaves out the trailing space, so "old/JJ men/NNS" makes a Sentence from
    		// 0 to 7, and the next sentence starts at 8.
    		doc.getAnnotations().add(start, offset - 1, "Sentence", Factory.newFeatureMap());
    	}
    	return doc;
    }

    //Runs the extractor and returns the text of each annotation of the given type in document order
    private List<String> run(PrePostpositiveExtractor extractor, Document doc, String type) throws Exception {
    	// The document must be set before execute, which works on the current document.
    	extractor.setDocument(doc);
    	extractor.execute();
    	List<String> found = new ArrayList<String>();
    	for (Annotation a : Utils.inDocumentOrder(doc.getAnnotations().get(type))) {
    		found.add(Utils.stringFor(doc, a));
    	}
    	return found;
    }

    public void testCreatedWithRequiredWordlistURL() throws Exception {
    	// GATE Embedded creates a resource without checking; this is the check by which GATE refuses one
    	List<List<Parameter>> initParams = Gate.getCreoleRegister().get(PrePostpositiveExtractor.class.getName())
    			.getParameterList().getInitimeParameters();
    	assertTrue(AbstractResource.checkParameterValues(createExtractor("Phrase\nJJ NN(S)?\n"), initParams));
    	// Created with no wordlistURL, so the required-parameter check fails.
    	assertFalse(AbstractResource.checkParameterValues(
    			Factory.createResource(PrePostpositiveExtractor.class.getName()), initParams));
    }

    public void testExecuteAnnotatesMatchingSpans() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("Phrase\nJJ NN(S)?\n");
    	// "walk" is VBP, which no pattern allows, so the match ends at "men".
    	assertEquals(Arrays.asList("old men"), run(extractor, document("old/JJ men/NNS walk/VBP"), "Phrase"));
    }

    public void testLoadWordlistPutsMemberBeforeItsPrefix() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("Noun phrase\nJJ NN\nNN JJ\nJJ NN NN\n");
    	extractor.LoadWordlist();
    	assertEquals("Noun phrase", extractor.wordlistTag);
    	List<String> members = new ArrayList<String>();
    	for (PrePostpositiveExtractor.WordlistMember wlm : extractor.currentWordlist) {
    		members.add(String.join(" ", wlm.words));
    	}
    	assertEquals(3, members.size());
    	// A longer member must come before its own prefix so it is tried first at a start token;
    	// the next test depends on this order.
    	assertTrue(members.indexOf("JJ NN NN") < members.indexOf("JJ NN"));
    }

    public void testLongerPatternWinsAtStartToken() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("Phrase\nJJ NN\nJJ NN NN\n");
    	// Both "JJ NN" and "JJ NN NN" fit at "old", but only the longer span is expected, as one
    	// annotation.
    	assertEquals(Arrays.asList("old stone wall"), run(extractor, document("old/JJ stone/NN wall/NN"), "Phrase"));
    }

    public void testPatternOfOneRegexMatchesOneToken() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("Phrase\nJJ NN(S)?\nNNP\n");
    	assertEquals(Arrays.asList("Big dogs", "London"),
    			run(extractor, document("Big/JJ dogs/NNS bark/VBP in/IN London/NNP"), "Phrase"));
    }

    public void testMatchStaysInsideSentence() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("Phrase\nJJ NN(S)?\n");
    	// "old" ends the first sentence and "men" starts the second, so no match is expected
    	// across the boundary.
    	assertEquals(Arrays.asList(), run(extractor, document("they/PRP are/VBP old/JJ", "men/NNS walk/VBP"), "Phrase"));
    }

    public void testWhichTokensStartOrContinueMatch() throws Exception {
    	// The alternation lets "," pass the category test, so only the start rule keeps ", men"
    	// out of the result.
    	PrePostpositiveExtractor extractor = createExtractor("Phrase\n(,|CD) NNS\nNNP POS NN\n");
    	// "," is not word-like and cannot start; "3.5" is not word-like either but is CD; "'s" continues as POS
    	assertEquals(Arrays.asList("3.5 men", "John 's dog"),
    			run(extractor, document(",/, men/NNS 3.5/CD men/NNS John/NNP 's/POS dog/NN"), "Phrase"));
    }

    public void testTokenWithoutCategoryIsSkipped() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("Phrase\nJJ NN(S)?\n");
    	// "thing" has no category, so "old thing" is not expected to match; matching then resumes
    	// at "big".
    	assertEquals(Arrays.asList("big dogs"), run(extractor, document("old/JJ thing big/JJ dogs/NNS"), "Phrase"));
    }

    public void testWordlistReadOnEachExecute() throws Exception {
    	PrePostpositiveExtractor extractor = createExtractor("First\nJJ NN(S)?\n");
    	assertEquals(Arrays.asList("old men"), run(extractor, document("old/JJ men/NNS"), "First"));
    	// The same file is rewritten after the first run; the second run is expected to use the
    	// new tag and pattern.
    	writeWordlist("Second\nNN(S)? JJ\n");
    	assertEquals(Arrays.asList("something strange"), run(extractor, document("something/NN strange/JJ"), "Second"));
    	// With an empty wordlist, the run must leave the document as built.
    	writeWordlist("");
    	Document doc = document("old/JJ men/NNS");
    	run(extractor, doc, "First");
    	assertEquals(2, doc.getAnnotations().get("Token").size());
    	// 2 Tokens plus 1 Sentence: a total of 3 means the run added no annotation.
    	assertEquals(3, doc.getAnnotations().size());
    }
}
