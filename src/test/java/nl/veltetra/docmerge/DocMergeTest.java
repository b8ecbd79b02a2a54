/*
 * Tests DocMerge end to end, one feature per test. Each test builds a Word template in memory with
 * POI and writes it to bytes. It merges those bytes with an XML data document through DocMerge,
 * then parses the output back to check the text. The shared DATA string supplies simple values, a
 * multi-line value, a value that contains a tag, and a two-row table named items.
 */
package nl.veltetra.docmerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per feature of DocMerge, each building its template with POI, merging it and reading the
 * result back.
 */
public class DocMergeTest {

	/**
	 * Address holds a newline, which the tests expect to become a line break. Loop's value
	 * contains its own tag, and the tests expect it to stay as written, so a replaced value is not
	 * scanned again. The items table has two rows, so a template row with [items.*] tags should
	 * turn into two rows.
	 */
	private static final String DATA = "<dd><diag><tagvalue name='Name'>Alice</tagvalue><tagvalue name='Company'>Acme</tagvalue>"
			+ "<tagvalue name='Address'>Main St 1\n1234 AB Town</tagvalue><tagvalue name='Loop'>[Loop]!</tagvalue>"
			+ "<table name='items'><row><tagvalue name='name'>Apple</tagvalue><tagvalue name='price'>1.00</tagvalue></row>"
			+ "<row><tagvalue name='name'>Pear</tagvalue><tagvalue name='price'>2.50</tagvalue></row></table></diag></dd>";

	/**
	 * JUnit gives each test a fresh directory; only the command-line test writes files into it.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Creates one run per argument, so a test can split a tag across runs, for example "[Na" and
	 * "me]", and check that it is still found.
	 */
	private static XWPFParagraph paragraph(XWPFDocument pDoc, String... pRunTexts) {
		XWPFParagraph lParagraph = pDoc.createParagraph();
		for (String lText : pRunTexts) {
			lParagraph.createRun().setText(lText);
		}
		return lParagraph;
	}

	/**
	 * The template goes through a byte array because DocMerge reads streams. The caller supplies
	 * pOut, so a test can inspect that stream afterwards. Errors from bad XML reach the caller
	 * unchanged.
	 */
	private static XWPFDocument merge(XWPFDocument pTemplate, String pXml, ByteArrayOutputStream pOut) throws IOException, DocMergeException {
		ByteArrayOutputStream lTemplate = new ByteArrayOutputStream();
		pTemplate.write(lTemplate);
		new DocMerge().merge(new ByteArrayInputStream(lTemplate.toByteArray()), new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8)), pOut);
		return new XWPFDocument(new ByteArrayInputStream(pOut.toByteArray()));
	}

	private static XWPFDocument merge(XWPFDocument pTemplate) throws IOException, DocMergeException {
		return merge(pTemplate, DATA, new ByteArrayOutputStream());
	}

	@Test
	public void mainMergesFilesAndRejectsBadArguments() throws Exception {
		Path lTemplate = tempDir.resolve("letter.docx");
		Path lXml = tempDir.resolve("letter.xml");
		Path lOut = tempDir.resolve("out.docx");
		try (XWPFDocument lDoc = new XWPFDocument(); FileOutputStream lStream = new FileOutputStream(lTemplate.toFile())) {
			paragraph(lDoc, "Dear [Name],");
			lDoc.write(lStream);
		}
		Files.writeString(lXml, DATA);

		// Arguments are the template path, data path and output path, in that order.
		DocMerge.main(new String[] { lTemplate.toString(), lXml.toString(), lOut.toString() });
		try (XWPFDocument lResult = new XWPFDocument(new FileInputStream(lOut.toFile()))) {
			assertEquals("Dear Alice,", lResult.getParagraphs().get(0).getText());
		}

		// With only two arguments, main must refuse with a usage message. A data file that does
		// not exist must also end in IllegalArgumentException, not an IOException.
		IllegalArgumentException lUsage = assertThrows(IllegalArgumentException.class,
				() -> DocMerge.main(new String[] { lTemplate.toString(), lXml.toString() }));
		assertTrue(lUsage.getMessage().startsWith("Usage"));
		IllegalArgumentException lMissing = assertThrows(IllegalArgumentException.class,
				() -> DocMerge.main(new String[] { lTemplate.toString(), tempDir.resolve("none.xml").toString(), lOut.toString() }));
		assertTrue(lMissing.getMessage().startsWith("Could not read data file"));
	}

	@Test
	public void simpleTagsAreFilledEverywhere() throws Exception {
		XWPFDocument lDoc = new XWPFDocument();
		// The second run is bold and holds a whole tag; the expected text shows the tag replaced
		// inside that run.
		paragraph(lDoc, "Dear [Name], ", "[Name] is bold").getRuns().get(1).setBold(true);
		// The proofing-error element added to this paragraph must not stop "[Na" plus "me]" from
		// merging. The tag [Unknown] has no value in DATA and must be left as written.
		paragraph(lDoc, "From [Na", "me] at [Unknown]").getCTP().addNewProofErr();
		paragraph(lDoc, "Self [Loop] ", "and [Loop].");
		// A hyperlink run comes before the split tag, so tags must still be found in the plain
		// runs that follow it.
		XWPFParagraph lLinked = paragraph(lDoc, "Mail ");
		lLinked.createHyperlinkRun("mailto:info@acme.example").setText("info@acme.example");
		lLinked.createRun().setText(" or [Na");
		lLinked.createRun().setText("me]");
		// A body table cell, a header paragraph and a footer table are all expected to be merged.
		lDoc.createTable(1, 1).getRow(0).getCell(0).setText("Cell [Company]");
		lDoc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Head [Name]");
		lDoc.createFooter(HeaderFooterType.DEFAULT).createTable(1, 1).getRow(0).getCell(0).setText("Foot [Company]");

		XWPFDocument lResult = merge(lDoc);
		assertEquals("Dear Alice, Alice is bold", lResult.getParagraphs().get(0).getText());
		assertEquals("From Alice at [Unknown]", lResult.getParagraphs().get(1).getText());
		assertEquals("Self [Loop]! and [Loop]!.", lResult.getParagraphs().get(2).getText());
		assertEquals("Mail info@acme.example or Alice", lResult.getParagraphs().get(3).getText());
		assertEquals("Cell Acme", lResult.getTables().get(0).getRow(0).getCell(0).getText());
		assertEquals("Head Alice", lResult.getHeaderList().get(0).getText().trim());
		assertEquals("Foot Acme", lResult.getFooterList().get(0).getTables().get(0).getRow(0).getCell(0).getText());
	}

	@Test
	public void tagIsReadFromTheTextThatHoldsIt() throws Exception {
		XWPFDocument lDoc = new XWPFDocument();
		// Raising the run's text position must not hide its tag.
		paragraph(lDoc, "Raised [Name]").getRuns().get(0).setTextPosition(6);
		XWPFRun lRun = paragraph(lDoc, "A [Name]").getRuns().get(0);
		// The break and the second setText put two pieces of text in one run. The expected "A
		// Alice\nB Acme" shows both tags merged and the break kept.
		lRun.addBreak();
		lRun.setText("B [Company]");

		XWPFDocument lResult = merge(lDoc);
		assertEquals("Raised Alice", lResult.getParagraphs().get(0).getText());
		assertEquals("A Alice\nB Acme", lResult.getParagraphs().get(1).getText());
	}

	@Test
	public void multiLineValueGivesOneLinePerPart() throws Exception {
		XWPFDocument lDoc = new XWPFDocument();
		paragraph(lDoc, "To: [Address]");
		// The tag is split across an italic run and a bold run, with plain runs on either side.
		XWPFParagraph lSplit = paragraph(lDoc, "Intro ", "To: [Add", "ress] end");
		lSplit.getRuns().get(1).setItalic(true);
		lSplit.getRuns().get(2).setBold(true);
		XWPFRun lBlock = paragraph(lDoc, "[Address]").getRuns().get(0);
		lBlock.addBreak();
		lBlock.setText("Country");

		XWPFDocument lResult = merge(lDoc);
		assertEquals("To: Main St 1\n1234 AB Town", lResult.getParagraphs().get(0).getText());
		XWPFParagraph lLines = lResult.getParagraphs().get(1);
		assertEquals("Intro To: Main St 1\n1234 AB Town end", lLines.getText());
		// After merging, run 1 holds only the first line, including its prefix, and keeps its
		// italic setting.
		assertEquals("To: Main St 1", lLines.getRuns().get(1).getText(0));
		assertTrue(lLines.getRuns().get(1).isItalic());
		// Text after the break in the same run stays below the two value lines.
		assertEquals("Main St 1\n1234 AB Town\nCountry", lResult.getParagraphs().get(2).getText());
	}

	@Test
	public void tableRowIsRepeatedPerDataRow() throws Exception {
		XWPFDocument lDoc = new XWPFDocument();
		// Row 1 is the template row. With two data rows the result should be header, Apple, Pear,
		// Total: four rows.
		XWPFTable lTable = lDoc.createTable(3, 2);
		lTable.getRow(0).getCell(0).setText("Item");
		lTable.getRow(1).getCell(0).setText("[items.name]");
		lTable.getRow(1).getCell(1).setText("[items.price]");
		lTable.getRow(2).getCell(0).setText("Total");
		// No table named "other" exists in DATA, so this cell must come out unchanged.
		lDoc.createTable(1, 1).getRow(0).getCell(0).setText("[other.name]");

		XWPFDocument lResult = merge(lDoc);
		XWPFTable lMerged = lResult.getTables().get(0);
		assertEquals(4, lMerged.getNumberOfRows());
		assertEquals("Apple", lMerged.getRow(1).getCell(0).getText());
		assertEquals("1.00", lMerged.getRow(1).getCell(1).getText());
		assertEquals("Pear", lMerged.getRow(2).getCell(0).getText());
		assertEquals("Total", lMerged.getRow(3).getCell(0).getText());
		assertEquals("[other.name]", lResult.getTables().get(1).getRow(0).getCell(0).getText());
	}

	@Test
	public void mergeOnStreamsLeavesOutputOpenAndWrapsXmlErrors() throws Exception {
		XWPFDocument lDoc = new XWPFDocument();
		paragraph(lDoc, "Dear [Name],");
		// The flag lives in an array so the anonymous subclass below can set it from close().
		boolean[] lClosed = { false };
		ByteArrayOutputStream lOut = new ByteArrayOutputStream() {
			@Override
			public void close() {
				lClosed[0] = true;
			}
		};
		assertEquals("Dear Alice,", merge(lDoc, DATA, lOut).getParagraphs().get(0).getText());
		// Merging on streams must leave the caller's output stream open.
		assertFalse(lClosed[0]);

		// The data is cut off before its closing tags, and the parse error must reach the caller
		// as DocMergeException.
		assertThrows(DocMergeException.class, () -> merge(lDoc, "<dd><diag>", new ByteArrayOutputStream()));
	}

	@Test
	public void cloneRunCopiesPropertiesAndText() throws Exception {
		try (XWPFDocument lDoc = new XWPFDocument()) {
			XWPFParagraph lParagraph = paragraph(lDoc, "Bold text");
			XWPFRun lSource = lParagraph.getRuns().get(0);
			lSource.setBold(true);
			XWPFRun lClone = lParagraph.createRun();
			// The target run comes first and the source run second.
			DocMerge.cloneRun(lClone, lSource);
			assertEquals("Bold text", lClone.getText(0));
			assertTrue(lClone.isBold());
		}
	}
}
