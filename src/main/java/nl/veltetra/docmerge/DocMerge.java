package nl.veltetra.docmerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.PositionInParagraph;
import org.apache.poi.xwpf.usermodel.TextSegment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.impl.values.XmlValueDisconnectedException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTProofErr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.xml.sax.SAXException;

/**
 * Fills a Word template from an XML data file: [name] tags take values from /dd/diag/tagvalue, and
 * [table.field] tags expand a table row once per /dd/diag/table row.
 */
public class DocMerge {

	/**
	 * @param <code>SOURCECODE_VERSION</code> of the class.
	 */
	public final static String SOURCECODE_VERSION = "$Revision: 1.3 $";

	/**
	 * @param <code>serialVersionUID</code> of the bean.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param <code>log4j</code> object to log and trace the application.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Expects exactly three arguments: template path, XML data path and output path; both input
	 * files must exist as regular files.
	 */
	public static void main(String[] args) throws DocMergeException {
		if (args.length != 3) {
			throw new IllegalArgumentException("Usage: MailMerge <word-template> <xml file> <output-file>");
		}

		File wordTemplate = new File(args[0]);
		File xmlFile = new File(args[1]);
		String outputFile = args[2];

		if (!(wordTemplate.exists() && wordTemplate.isFile())) {
			throw new IllegalArgumentException("Could not read Microsoft Word template " + wordTemplate);
		}

		if (!(xmlFile.exists() && xmlFile.isFile())) {
			throw new IllegalArgumentException("Could not read data file " + xmlFile);
		}

		DocMerge merge = new DocMerge();
		merge.merge(wordTemplate, xmlFile, outputFile);
	}

	public void merge(File pWordTemplate, File pXmlFile, String pOutputFile) throws DocMergeException {
		log4j.info("Called merge with word file=" + pWordTemplate + " xml=" + pXmlFile + " output=" + pOutputFile);
		// All three streams close when the merge ends; the output file is created or truncated
		// before the template is read.
		try (FileInputStream lWordStream = new FileInputStream(pWordTemplate);
				FileInputStream lXmlStream = new FileInputStream(pXmlFile);
				FileOutputStream lOut = new FileOutputStream(pOutputFile)) {

			merge(lWordStream, lXmlStream, lOut);

		} catch (FileNotFoundException e) {
			throw new DocMergeException(e);
		} catch (IOException e) {
			throw new DocMergeException(e);
		}
	}

	/**
	 * Streams are read and written here but not closed; closing them is left to the caller.
	 */
	public void merge(InputStream pWordTemplate, InputStream pXmlFile, OutputStream pOutputFile) throws DocMergeException {
		log4j.info("Called merge with word file=" + pWordTemplate + " xml=" + pXmlFile + " output=" + pOutputFile);
		try (XWPFDocument doc = new XWPFDocument(pWordTemplate)) {
			// read xml data, without resolving external entities
			SAXReader reader = new SAXReader();
			// External entities and DTDs are switched off so the data file cannot pull in other
			// files or URLs.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(pXmlFile);

			log4j.info("---- Parsing tags from document ----");

			// Parse tags from document
			Pattern lPat = Pattern.compile("\\[(\\w+)\\]");
			XWPFWordExtractor lWords = new XWPFWordExtractor(doc);
			String lDocText = lWords.getText();
			// Tags are found in the extracted plain text, so a tag split over several runs is
			// still seen. Only word characters fit, so [a b] or [a-b] never match.
			Matcher lMatch = lPat.matcher(lDocText);
			Map<String, String> lValues = new HashMap<>();
			while (lMatch.find()) {
				String lTag = lMatch.group(1);

				log4j.debug("Found tag: " + lTag);
				// Find tag in XML
				Node lNode = document.selectSingleNode("/dd/diag/tagvalue[@name='" + lTag + "']");
				// Tags with no tagvalue in the XML are left untouched in the output.
				if (lNode != null) {
					log4j.debug("--- Found value: " + lNode.getText());
					// The key carries the brackets, e.g. "[Name]", because it is the literal text
					// searched for in the paragraphs.
					lValues.put("[" + lNode.valueOf("@name") + "]", lNode.getText());
				}
			}

			log4j.info("---- Parsing table tags from document ----");

			// [x.y] never matches the simple-tag pattern, since the dot is not a word character;
			// the two tag kinds stay apart.
			Pattern lTablePat = Pattern.compile("\\[(\\w+)\\.(\\w+)\\]");
			Matcher lTableMatch = lTablePat.matcher(lDocText);
			Map<String, Set<String>> lTableTags = new HashMap<>();
			while (lTableMatch.find()) {
				String lTable = lTableMatch.group(1);
				String lTag = lTableMatch.group(2);
				Set<String> lTableTag = lTableTags.get(lTable);
				if (lTableTag == null) {
					lTableTag = new HashSet<>();
					lTableTags.put(lTable, lTableTag);

				}
				// Collected as a set, so a field used twice in the template is looked up once per
				// row.
				lTableTag.add(lTag);
				if (log4j.isDebugEnabled())
					log4j.debug("Found table tag: " + lTable);
			}

			// Table tag = list of key/value map
			Map<String, List<Map<String, String>>> lTables = new HashMap<>();

			// Find table tags
			for (Map.Entry<String, Set<String>> lEntry : lTableTags.entrySet()) {
				String lTable = lEntry.getKey();

				// Table tag in XML
				Node lTableNode = document.selectSingleNode("/dd/diag/table[@name='" + lTable + "']");
				if (lTableNode != null) {
					// Rows
					List<Map<String, String>> lRows = new ArrayList<>();
					List<Node> lRowNodes = lTableNode.selectNodes("row");
					for (Node lRowNode : lRowNodes) {
						Map<String, String> lTuple = new HashMap<>();
						for (String lField : lEntry.getValue()) {
							Node lValueNode = lRowNode.selectSingleNode("tagvalue[@name='" + lField + "']");
							if (lValueNode != null) {
								lTuple.put("[" + lTable + "." + lValueNode.valueOf("@name") + "]", lValueNode.getText());
								if (log4j.isDebugEnabled())
									log4j.debug("Found value table tag: [" + lTable + "." + lValueNode.valueOf("@name") + "] = " + lValueNode.getText());
							}
						}
						// A row is added even if no field was found, so row count always follows
						// the XML.
						lRows.add(lTuple);
					}
					lTables.put(lTable, lRows);
				}
			}

			// Replace in document body
			log4j.info("---- Replace tags in document ----");
			// Body, headers and footers get simple tags before table rows are expanded.
			replaceInParagraphs(lValues, doc.getParagraphs());
			replaceInTable(lValues, doc.getTables());

			// Replace in headers
			log4j.info("---- Replace tags in headers ----");
			List<XWPFHeader> lHeaders = doc.getHeaderList();
			for (XWPFHeader lHeader : lHeaders) {
				replaceInParagraphs(lValues, lHeader.getParagraphs());
				replaceInTable(lValues, lHeader.getTables());
			}

			// Replace in footers
			log4j.info("---- Replace tags in footers ----");
			List<XWPFFooter> lFooters = doc.getFooterList();
			for (XWPFFooter lFooter : lFooters) {
				replaceInParagraphs(lValues, lFooter.getParagraphs());
				replaceInTable(lValues, lFooter.getTables());
			}

			log4j.info("---- Replace table tags in document ----");
			// Only body tables get row expansion; tables in headers and footers keep their
			// [table.field] tags.
			replaceInTables(lTables, doc.getTables());

			// save the results
			doc.write(pOutputFile);

		} catch (IOException e) {
			log4j.error("IO error during merge", e);
			throw new DocMergeException("IO error during merge", e);
		} catch (DocumentException e) {
			log4j.error("Document error during merge", e);
			throw new DocMergeException("Document error during merge", e);
		} catch (SAXException e) {
			log4j.error("XML parser configuration error during merge", e);
			throw new DocMergeException("XML parser configuration error during merge", e);
		}

	}

	/**
	 * @param replacements map containing from/to replacement pairs
	 * @param xwpfParagraphs from the xwpf document
	 * @return number of performed replacements
	 */
	private long replaceInParagraphs(Map<String, String> replacements, List<XWPFParagraph> xwpfParagraphs) {
		long count = 0;
		for (XWPFParagraph paragraph : xwpfParagraphs) {
			// searchText counts only the w:r elements right in the paragraph, while getRuns() also
			// holds hyperlink and field runs, so its run numbers are looked up in this list.
			List<CTR> runs = paragraph.getCTP().getRList();

			CTP ctP = paragraph.getCTP();
			// The proofErr list is only logged here; it is replaced on the next lines.
			if (ctP.getProofErrList().size() > 0) {
				log4j.warn("Proof error found");
			}
			// Word inserts proofErr markers to flag spelling errors. They get in the way
			// of finding the tags, so they are removed from the paragraph.
			CTProofErr[] emptyProofErr = new CTProofErr[0];
			ctP.setProofErrArray(emptyProofErr);

			for (Map.Entry<String, String> replPair : replacements.entrySet()) {
				String find = replPair.getKey();
				String repl = replPair.getValue();
				// Every occurrence of the tag in the paragraph is replaced.
				TextSegment found = paragraph.searchText(find, new PositionInParagraph());
				while (found != null) {
					log4j.info("found in one go: " + find);
					count ++;
					XWPFRun lValueRun = paragraph.getRun(runs.get(found.getBeginRun()));

					if (found.getBeginRun() == found.getEndRun()) {
						// whole found text is in one run.
						XWPFRun run = paragraph.getRun(runs.get(found.getBeginRun()));
						String runText = run.getText(found.getBeginText());
						// String.replace swaps every copy of the tag inside this run, not just the
						// found one.
						String replaced = runText.replace(find, repl);
						log4j.info("text to set: [" + replaced + "]");
						log4j.info("contains new line? : " + replaced.contains("\n"));

						if (replaced.contains("\n")) {
							// Each "\n" in the value becomes a line break in the same run, e.g.
							// "a\nb" gives "a", a break, "b"; the lines go right after the found text
							// element, so text after it in this run stays after the value.
							String[] lines = StringUtil.tokenizeDelimitedToArray(replaced, "\n");
							log4j.info("New line detected. Lines: " + lines.length);
							run.setText(lines[0], found.getBeginText()); // set first
														// line
														// into this
														// subrun
							XmlCursor lCursor = run.getCTR().getTArray(found.getBeginText()).newCursor();
							String lNamespace = lCursor.getName().getNamespaceURI();
							lCursor.toEndToken();
							lCursor.toNextToken();
							for (int i = 1; i < lines.length; i++) {
								// add break and insert
								// text
								lCursor.insertElement("br", lNamespace);
								lCursor.insertElement("t", lNamespace);
								run.setText(lines[i], found.getBeginText() + i);
							}
							lCursor.dispose();

						} else {
							run.setText(replaced, found.getBeginText());
						}
					} else {
						log4j.info("--- more runs");
						// found text is in more runs
						StringBuilder b = new StringBuilder();
						// Texts of all runs the match spans are joined, the tag is replaced once,
						// the result goes to the first run and the rest are emptied, so the first
						// run's formatting wins.
						for (int runPos = found.getBeginRun(); runPos <= found.getEndRun(); runPos++) {
							XWPFRun run = paragraph.getRun(runs.get(runPos));
							b.append(run.getText(0));

						}
						String connectedRuns = b.toString();
						String replaced = connectedRuns.replace(find, repl);

						for (int runPos = found.getBeginRun() + 1; runPos <= found.getEndRun(); runPos++) {
							XWPFRun partNext = paragraph.getRun(runs.get(runPos));
							partNext.setText("", 0); // remove all other
														// parts
						}
						XWPFRun partOne = paragraph.getRun(runs.get(found.getBeginRun()));
						partOne.setText(replaced, 0);

						setRunText(paragraph, partOne, replaced);
					}
					// Search on from the run after the one that now holds the value, so a value
					// holding its own tag is not replaced again.
					found = paragraph.searchText(find, new PositionInParagraph(runs.indexOf(lValueRun.getCTR()) + 1, 0, 0));
				}
			}
		}
		return count;
	}

	private void replaceInTables(Map<String, List<Map<String, String>>> pValues, List<XWPFTable> pTables) {
		// For each table
		for (Map.Entry<String, List<Map<String, String>>> lItem : pValues.entrySet()) {
			log4j.info("search for table " + lItem.getKey());
			for (XWPFTable lTable : pTables) {
				// Only the first row holding a [table. tag is used as template; later matching
				// rows are ignored.
				int templatePos = 0;
				XWPFTableRow lTemplateRow = null;
				// find table fields in row
				for (int i = 0; i < lTable.getNumberOfRows(); i++) {
					XWPFTableRow lRow = lTable.getRow(i);
					for (XWPFTableCell lCell : lRow.getTableCells()) {
						try {
							// Cells whose XML was detached by earlier row changes throw here and
							// are skipped.
							if (lCell.getText().contains("[" + lItem.getKey() + ".")) {
								log4j.info("found table in word: " + lItem.getKey());
								lTemplateRow = lRow;
								templatePos = i;
								break;
							}
						} catch (XmlValueDisconnectedException e) {
							// ignore
						}
					}

					if (lTemplateRow != null)
						break;
				}

				// Do replacements
				if (lTemplateRow != null) {
					log4j.info("do replacements of " + lTemplateRow);
					// Insert a filled copy of the template row for each data row
					int newRowPos = templatePos;
					for (Map<String, String> lRowValue : lItem.getValue()) {
						newRowPos++;
						log4j.info("row " + newRowPos + " template row " + templatePos);
						// Create new row using the template
						XWPFTableRow lNewRow = new XWPFTableRow((CTRow) lTemplateRow.getCtRow().copy(), lTable);
						for (XWPFTableCell lCell : lNewRow.getTableCells()) {
							replaceInParagraphs(lRowValue, lCell.getParagraphs());
						}

						lTable.addRow(lNewRow, newRowPos);
					}

					// Remove template
					lTable.removeRow(templatePos);
				}
			}
		}
	}

	private void replaceInTable(Map<String, String> replacements, List<XWPFTable> pTables) {
		for (XWPFTable lTable : pTables) {
			for (XWPFTableRow lRow : lTable.getRows()) {
				lRow.getCtRow().getProofErrList().clear();
				// remove proof error markers, see replaceInParagraphs
				for (XWPFTableCell lCell : lRow.getTableCells()) {
					replaceInParagraphs(replacements, lCell.getParagraphs());
				}
			}
		}
	}

	/**
	 * Splits a run that holds "\n" into one run per line, each copying the original run
	 * properties; the last line stays in the original run.
	 */
	private void setRunText(XWPFParagraph pParagraph, XWPFRun pRun, String data) {
		String textOfRun = pRun.getText(0);
		if (textOfRun.contains("\n")) {
			String[] stringsOnNewLines = textOfRun.split("\n");
			int lRunPos = pParagraph.getRuns().indexOf(pRun);

			for (int i = 0; i < stringsOnNewLines.length; i++) {
				String textForLine = stringsOnNewLines[i];

				if (i == stringsOnNewLines.length - 1) {
					pRun.setText(textForLine, 0);
				} else {
					// insert a new run for this line
					pParagraph.insertNewRun(lRunPos + i);

					// get the new inserted run
					XWPFRun newRun = pParagraph.getRuns().get(lRunPos + i);
					CTRPr rPr = newRun.getCTR().isSetRPr() ? newRun.getCTR().getRPr() : newRun.getCTR().addNewRPr();
					rPr.set(pRun.getCTR().getRPr());

					newRun.setText(textForLine);
					newRun.addCarriageReturn();
				}
			}
		}
	}

	/**
	 * Copies run properties and the first text element from source into clone.
	 */
	public static void cloneRun(XWPFRun clone, XWPFRun source) {
		CTRPr rPr = clone.getCTR().isSetRPr() ? clone.getCTR().getRPr() : clone.getCTR().addNewRPr();
		rPr.set(source.getCTR().getRPr());
		clone.setText(source.getText(0));
	}
}
