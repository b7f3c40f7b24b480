/*
 * Tests FindJspErrors in two ways. One test runs main on a real file and reads the ".corrected"
 * file written next to it. The others build single attributes through check and go through
 * isBadAttribute, which decides whether an attribute is flagged. Flagged attributes carry
 * correction, the replacement value with its quotes, and fullcorrection, the replacement name and
 * value. The last test covers parseTags, which finds tags in raw page text.
 */
package atg.jbossmigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindJspErrorsTest {

  @Rule public TemporaryFolder mTemp = new TemporaryFolder();

  @Test
  public void mainWritesCorrectedFileAndKeepsInput() throws Exception {
    // The "bean:" prefix on a value attribute should become a beanvalue attribute in the corrected
    // copy.
    String page = "<html><dsp:a href=\"a.jsp\" value=\"bean:/Foo.bar\">a</dsp:a></html>\n";
    File file = new File(mTemp.getRoot(), "page.jsp");
    Files.write(file.toPath(), page.getBytes("UTF-8"));

    FindJspErrors.main(new String[]{file.getPath()});

    // main must leave the input page byte-for-byte as it was and put its changes only in the
    // ".corrected" file.
    assertEquals(page, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertEquals("<html><dsp:a href=\"a.jsp\" beanvalue=\"/Foo.bar\">a</dsp:a></html>\n",
                 new String(Files.readAllBytes(new File(file.getPath() + ".corrected").toPath()), "UTF-8"));
  }

  /**
   * Checks pValue as attribute pName of tag pTag and returns the attribute, or null when it is fine.
   */
  private static FindJspErrors.Attribute check(String pTag, String pName, String pValue) {
    // The numeric constructor arguments stay at zero because only the verdict and the two
    // correction fields are read here.
    FindJspErrors.Attribute attr = new FindJspErrors.Attribute(pName, pValue, 0, 0, 0);
    // Returning null for an unflagged attribute makes assertNull work directly. Tests that expect
    // a flag read fields from the result, so a wrong verdict fails with a NullPointerException.
    return FindJspErrors.isBadAttribute(pTag, attr) ? attr : null;
  }

  @Test
  public void swapsQuotesAroundExpressionsThatHoldThem() {
    // The expression contains the same quote character as the one around the value, so the outer
    // quotes are swapped for the other kind, in both directions.
    assertEquals("\"<%= m.get('k') %>\"", check("dsp:a", "href", "'<%= m.get('k') %>'").correction);
    assertEquals("'<%= m.get(\"k\") %>'", check("dsp:a", "href", "\"<%= m.get(\"k\") %>\"").correction);
  }

  @Test
  public void foldsLiteralTextIntoOneExpression() {
    // Literal text around the expression becomes a double-quoted string concatenated with it,
    // inside one single-quoted expression. In the second case the apostrophe in the trailing text
    // is escaped as \' because the new outer quote is single.
    assertEquals("'<%= \"/a?id=\" + x%>'", check("dsp:a", "href", "\"/a?id=<%=x%>\"").correction);
    assertEquals("'<%=x + \"&it\\'s\" %>'", check("dsp:a", "href", "\"<%=x%>&it's\"").correction);
    // An unterminated expression is still flagged, but no correction of either kind is offered.
    FindJspErrors.Attribute open = check("dsp:a", "href", "\"<%=x\"");
    assertNull(open.correction);
    assertNull(open.fullcorrection);
    // A value that is exactly one whole expression, or that has no expression at all, is not
    // flagged.
    assertNull(check("dsp:a", "href", "\"<%=x%>\""));
    assertNull(check("dsp:a", "href", "\"plain\""));
  }

  @Test
  public void renamesPrefixedValueAttributes() {
    // The new attribute name depends on the tag. dsp:input and dsp:setvalue get paramvalue or
    // beanvalue, while dsp:droplet and dsp:param get param or bean. "property:" maps to bean, and
    // the original quote character is kept.
    assertEquals("paramvalue=\"x\"", check("dsp:input", "value", "\"param:x\"").fullcorrection);
    assertEquals("param='x'", check("dsp:droplet", "value", "'param:x'").fullcorrection);
    assertEquals("beanvalue=\"/A.b\"", check("dsp:setvalue", "value", "\"bean:/A.b\"").fullcorrection);
    assertEquals("bean=\"/A.b\"", check("dsp:param", "value", "\"property:/A.b\"").fullcorrection);
    // Outside the handled value attributes a prefix is still flagged, but nothing is proposed.
    FindJspErrors.Attribute other = check("dsp:a", "href", "\"param:x\"");
    assertNull(other.correction);
    assertNull(other.fullcorrection);
  }

  @Test
  public void replacesRequestParameterValues() {
    // Spaces inside the getParameter call are tolerated, and the parameter name becomes the
    // paramvalue (or param) value.
    assertEquals("paramvalue=\"id\"",
                 check("dsp:postfield", "value", "'<%= request.getParameter( \"id\" ) %>'").fullcorrection);
    assertEquals("param=\"id\"", check("dsp:param", "value", "'<%=request.getParameter(\"id\")%>'").fullcorrection);
    // The tag must be a dsp tag and the call must be getParameter, so c:out and getAttribute stay
    // unflagged.
    assertNull(check("c:out", "value", "'<%=request.getParameter(\"id\")%>'"));
    assertNull(check("dsp:a", "value", "'<%=request.getAttribute(\"id\")%>'"));
  }

  @Test
  public void findsOnlyPrefixedTags() {
    // The plain <a> tag is skipped. In "<<dsp:a" and "<x<dsp:input" the last '<' starts the tag,
    // which gives exactly two tags. The single quotes around z survive into the correction.
    FindJspErrors.Tag[] tags = FindJspErrors.parseTags(
      "<a value=\"param:x\"><<dsp:a value=\"param:y\"/><x<dsp:input value='param:z'>");
    assertEquals(2, tags.length);
    assertEquals("dsp:a", tags[0].name);
    assertEquals("dsp:input", tags[1].name);
    assertEquals("paramvalue='z'", tags[1].attributes[0].fullcorrection);
  }
}
