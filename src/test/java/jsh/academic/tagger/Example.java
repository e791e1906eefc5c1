/*
 * Builds and runs a GATE pipeline over one UTF-8 text file and prints the extractor's results.
 * Gate.init and plugin registration come first, because the resources are then created by class
 * name. The tokeniser, sentence splitter and POS tagger run before the extractor, so it sees
 * tagged Tokens within Sentences. The annotation type to print is read from the extractor only
 * after execute.
 */
package jsh.academic.tagger;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.ProcessingResource;
import gate.creole.Plugin;
import gate.creole.SerialAnalyserController;
import gate.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs ANNIE's tokeniser, sentence splitter and POS tagger, then PrePostpositiveExtractor, over a text file
 * and prints the text of each annotation of the wordlist's type, one a line.
 * Usage: Example WORDLIST TEXT
 */
public class Example {
    public static void main(String[] args) throws Exception {
    	// Must run before any plugin registration or Factory call, since both need an initialised
    	// GATE.
    	Gate.init();
    	Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.1"));
    	Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("jsh.academic", "tagger", "1.0-SNAPSHOT"));

    	SerialAnalyserController pipeline = (SerialAnalyserController) Factory.createResource("gate.creole.SerialAnalyserController");
    	pipeline.add((ProcessingResource) Factory.createResource("gate.creole.tokeniser.DefaultTokeniser"));
    	pipeline.add((ProcessingResource) Factory.createResource("gate.creole.splitter.SentenceSplitter"));
    	// The tagger runs after the tokeniser and splitter, giving the extractor Tokens with a
    	// category feature inside Sentence spans, the same shape PrePostpositiveExtractorTest
    	// builds by hand.
    	pipeline.add((ProcessingResource) Factory.createResource("gate.creole.POSTagger"));
    	FeatureMap params = Factory.newFeatureMap();
    	// wordlistURL is passed at creation, in the feature map; a relative path here resolves
    	// against the working directory.
    	params.put("wordlistURL", new File(args[0]).toURI().toURL());
    	PrePostpositiveExtractor extractor = (PrePostpositiveExtractor) Factory.createResource(PrePostpositiveExtractor.class.getName(), params);
    	pipeline.add(extractor);

    	Document document = Factory.newDocument(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8));
    	Corpus corpus = Factory.newCorpus("Example");
    	corpus.add(document);
    	pipeline.setCorpus(corpus);
    	pipeline.execute();

    	// wordlistTag is read after execute because the tests show the wordlist, whose first line
    	// names the tag, is loaded when the extractor runs.
    	for (Annotation a : Utils.inDocumentOrder(document.getAnnotations().get(extractor.wordlistTag))) {
    		System.out.println(Utils.stringFor(document, a));
    	}
    }
}
