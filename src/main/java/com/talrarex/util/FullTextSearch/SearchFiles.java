/*
 * Maintains one Lucene index per document class, in the folder named by the class record.
 * indexFile appends one entry per file; Search runs a phrase over several index folders at once
 * and returns hits with their stored content; searchTop finds the best file ids in one class and
 * keeps its query, which map and highlightBestFragments later reuse to set scores and passages on
 * the documents loaded for those files. Indexing, parsing and highlighting share one
 * StandardAnalyzer, so stored terms and query terms are tokenised alike.
 */
package com.talrarex.util.FullTextSearch;

import com.talrarex.database.DBManagement;
import com.talrarex.database.files.ExtendedDocumentData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;

/**
 * The full-text index of a document class (a Lucene index in the class's index folder): one entry per file,
 * with its class (type_id), document and file ids and its text (content).
 */
public class SearchFiles {

    private static final String CONTENT = "content";

    private static final String TYPE_ID = "type_id";

    private static final String DOCUMENT_ID = "document_id";

    private static final String FILE_ID = "file_id";

    /**
     * Shared by the writer, the parser and the highlighter; changing it makes existing indexes and
     * new queries tokenise differently.
     */
    private static final Analyzer ANALYZER = new StandardAnalyzer();

    /** The files of one search with their scores, by file id, best first. */
    public static class TopDocuments {

        /**
         * Returned when a class has no index yet: it holds no file ids, and its null query makes
         * highlightBestFragments do nothing.
         */
        public static final TopDocuments EMPTY = new TopDocuments(null, Collections.emptyMap());

        private final Query query;

        /**
         * Iteration follows the search ranking, since searchTop fills a LinkedHashMap best first.
         */
        private final Map<Long, Float> scores;

        private TopDocuments(Query query, Map<Long, Float> scores) {
            this.query = query;
            this.scores = scores;
        }

        public List<Long> getDocumentsFileIds() {
            // A fresh list in ranking order; e.g. hits on files 42 then 17 give [42, 17].
            return new ArrayList<>(scores.keySet());
        }

        /** Gives each document the score of its file. */
        public void map(List<ExtendedDocumentData> documents) {
            for (ExtendedDocumentData document : documents) {
                // Documents whose file was not among the hits get a score of 0.
                document.setIndexScore(scores.getOrDefault(document.getLFileId(), 0f));
            }
        }
    }

    private static File indexFolder(Long documentClassId) {
        // Loads the class record on every call; the folder is whatever index path that record
        // holds.
        return new File(DBManagement.getDocClass(String.valueOf(documentClassId)).getDocClassIndexPath());
    }

    /** Adds a file's text to its class's index. */
    public static synchronized void indexFile(Long documentClassId, long documentId, long fileId, String text) throws IOException {
        // synchronized keeps writers of this JVM one at a time, since Lucene lets a single
        // IndexWriter hold an index's write lock; each call opens, adds one entry and commits on
        // close.
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(indexFolder(documentClassId).toPath()), new IndexWriterConfig(ANALYZER))) {
            Document document = new Document();
            // The ids are StringFields, indexed as single untokenised terms so exact TermQuery
            // lookups on file_id work; content is tokenised for search; all four are stored so
            // hits can return them.
            document.add(new StringField(TYPE_ID, String.valueOf(documentClassId), Field.Store.YES));
            document.add(new StringField(DOCUMENT_ID, String.valueOf(documentId), Field.Store.YES));
            document.add(new StringField(FILE_ID, String.valueOf(fileId), Field.Store.YES));
            document.add(new TextField(CONTENT, text, Field.Store.YES));
            writer.addDocument(document);
        }
    }

    /** The phrase as a query: any of its words, or (exact) the words in order. */
    private static Query parse(String field, String phrase, boolean anyWord) throws ParseException {
        // Escaping makes characters such as "+", ":" or "*" in user input literal, so the phrase
        // is matched as words rather than read as query syntax.
        String escaped = QueryParser.escape(phrase);
        // Without quotes the parser's default OR matches any word, e.g. "red car" finds files with
        // either word; with quotes it becomes a phrase query needing "red" directly followed by
        // "car".
        return new QueryParser(field, ANALYZER).parse(anyWord ? escaped : "\"" + escaped + "\"");
    }

    /** The hits in the given index folders, best first. */
    public static ArrayList<Dokumenty> Search(ArrayList<String> indexDirs, String field, String phrase, boolean anyWord)
            throws IOException, ParseException {
        ArrayList<Dokumenty> results = new ArrayList<>();
        // One reader per folder; together they are searched as one combined index.
        IndexReader[] readers = new IndexReader[indexDirs.size()];
        try {
            for (int i = 0; i < readers.length; i++) {
                readers[i] = DirectoryReader.open(FSDirectory.open(Paths.get(indexDirs.get(i))));
            }
        } catch (IOException | RuntimeException e) {
            IOUtils.closeWhileHandlingException(readers);
            throw e;
        }
        // Closing the MultiReader also closes the sub-readers, as this constructor takes them
        // over.
        try (MultiReader reader = new MultiReader(readers)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // maxDoc as the limit asks for every possible hit; Math.max keeps the count at least 1
            // for empty indexes, since Lucene rejects a hit count of 0.
            TopDocs hits = searcher.search(parse(field, phrase, anyWord), Math.max(1, reader.maxDoc()));
            for (ScoreDoc hit : hits.scoreDocs) {
                Document document = searcher.doc(hit.doc);
                // Hits keep the searcher's best-first order and carry the whole stored content.
                results.add(new Dokumenty(document.get(TYPE_ID), document.get(DOCUMENT_ID), hit.score, document.get(CONTENT)));
            }
        }
        return results;
    }

    /** At most limit files of the class that contain any word of the phrase. */
    public static TopDocuments searchTop(Long documentClassId, String phrase, int limit) throws IOException, ParseException {
        File folder = indexFolder(documentClassId);
        // A class that was never indexed returns EMPTY instead of failing to open a missing index.
        if (!DirectoryReader.indexExists(FSDirectory.open(folder.toPath()))) {
            return TopDocuments.EMPTY;
        }
        // Top-file search always matches any word of the phrase in content.
        Query query = parse(CONTENT, phrase, true);
        Map<Long, Float> scores = new LinkedHashMap<>();
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(folder.toPath()))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // limit caps the hits; the file id stored as text is parsed back into a Long key.
            for (ScoreDoc hit : searcher.search(query, limit).scoreDocs) {
                scores.put(Long.valueOf(searcher.doc(hit.doc).get(FILE_ID)), hit.score);
            }
        }
        return new TopDocuments(query, scores);
    }

    /** Gives each document the passages of its file's text that best match the search. */
    public static void highlightBestFragments(Long documentClassId, TopDocuments topDocuments, List<ExtendedDocumentData> documents)
            throws Exception {
        // Nothing to highlight for EMPTY.
        if (topDocuments.query == null) {
            return;
        }
        // QueryScorer limited to content weights passages by the terms of the original search.
        Highlighter highlighter = new Highlighter(new QueryScorer(topDocuments.query, CONTENT));
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(indexFolder(documentClassId).toPath()))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            for (ExtendedDocumentData document : documents) {
                // Finds each document's entry by the exact file id term; documents whose file has
                // no entry keep their passages unchanged.
                TopDocs hit = searcher.search(new TermQuery(new Term(FILE_ID, String.valueOf(document.getLFileId()))), 1);
                if (hit.scoreDocs.length > 0) {
                    String text = searcher.doc(hit.scoreDocs[0].doc).get(CONTENT);
                    // Re-tokenises the stored text with the shared analyzer and joins up to three
                    // best passages with " ... "; the Highlighter's default formatter wraps
                    // matched terms in <B> tags.
                    document.setBestFragments(highlighter.getBestFragments(ANALYZER.tokenStream(CONTENT, text), text, 3, " ... "));
                }
            }
        }
    }
}
