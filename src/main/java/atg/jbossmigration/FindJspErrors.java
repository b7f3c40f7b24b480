/*
 * Finds JSP tags written as "<prefix:name ...>" whose attribute values have clashing quotes,
 * embedded "<%=" expressions or param:, bean:, property: and request.getParameter values, then
 * reports them and rewrites the text. findNextTagPrefix locates each prefixed open tag and
 * parseTag splits it into attributes. parseTag passes each attribute to isBadAttribute, which both
 * decides whether it is kept and stores its replacement text on the Attribute. parseTags collects
 * only tags holding at least one flagged attribute. analyzeFile and analyzeReader then print a
 * report to mLogStream and splice the replacements in from the end of the text backwards, since
 * each splice shifts every later offset.
 */
package atg.jbossmigration;

import java.io.CharArrayWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class FindJspErrors {

  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/FindJspErrors.java#2 $$Change: 651448 $";

  // ---------------------------------------------------------------------------

  public static PrintStream mLogStream = System.out;

  // ---------------------------------------------------------------------------

  public static class Attribute
  {
    /** Class version string */
    public static final String CLASS_VERSION =
      "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/FindJspErrors.java#2 $$Change: 651448 $";

    public Attribute(String pName, String pValue, int pStart,
                     int pValueStart, int pEnd) {
      name = pName; value = pValue; start = pStart; valuestart = pValueStart; end = pEnd; }
    String name;
    /**
     * Raw value including its surrounding quote characters, so isBadAttribute can read the quote
     * style from its first character.
     */
    String value;
    /**
     * Index of the first character of the attribute name; a fullcorrection replaces from here
     * through end.
     */
    int start;
    /**
     * Index of the closing quote; replaceRegion treats it as inclusive, so both kinds of
     * replacement swallow the closing quote too.
     */
    int end;
    /**
     * Index of the opening quote; a correction replaces from here through end, so the correction
     * text must carry its own quotes.
     */
    int valuestart;
    /**
     * Replacement for the quoted value alone; when set, fullcorrection is ignored by analyzeFile
     * and analyzeReader.
     */
    String correction;
    /**
     * Replacement for the whole name=value text, applied only when correction is null.
     */
    String fullcorrection;
  }

  public static class Tag
  {
    /** Class version string */
    public static final String CLASS_VERSION =
      "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/FindJspErrors.java#2 $$Change: 651448 $";

    public Tag(String pName, Attribute[] pAttributes, int pEndIx) {
      name = pName; attributes = pAttributes; endix = pEndIx;
    }
    String name;
    /**
     * Holds only the attributes isBadAttribute flagged, in source order, not every attribute of
     * the tag.
     */
    Attribute[] attributes;
    /**
     * Index of the '/' or '>' where the attribute scan stopped; parseTags resumes its search one
     * past it.
     */
    int endix;
  }

  public static class TagPrefix
  {
    /** Class version string */
    public static final String CLASS_VERSION =
      "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/FindJspErrors.java#2 $$Change: 651448 $";

    /**
     * start is the index of '<' and end the index of the colon, so parseTag reads the local name
     * from end + 1.
     */
    public TagPrefix(String pPrefix, int pStart, int pEnd) { prefix = pPrefix; start = pStart; end = pEnd; }
    String prefix;
    int start;
    int end;
  }

  /*
    finds the start of the next prefixed tag (e.g. "<dsp:"); end is the index of the colon.
  */
  public static TagPrefix findNextTagPrefix(String pFile, int pIndex)
  {
    while (pIndex < pFile.length())
    {
      int start = pIndex;
      if (pFile.charAt(pIndex) == '<')
      {
        pIndex++;
        if (pIndex >= pFile.length()) return null;
        // The character after '<' must start an identifier, which excludes closing tags such as
        // "</dsp:a>", "<%" scriptlets and "<<".
        if ((pFile.charAt(pIndex) != '<')
            && Character.isJavaIdentifierStart(pFile.charAt(pIndex))) {
          StringBuffer str = new StringBuffer();
          str.append(pFile.charAt(pIndex));
          pIndex++;
          while (pIndex < pFile.length())
          {
            // The break leaves pIndex on this '<', so the outer loop re-examines it as a possible
            // new tag start.
            if (pFile.charAt(pIndex) == '<') break;  // no prefix start tag, start over
            else if (pFile.charAt(pIndex) == ':')
            {
              // For "<dsp:input" beginning at index 10, this returns prefix "dsp:", start 10 and
              // end 13.
              return new TagPrefix(str.toString() + ":", start, pIndex);
            }
            else if (Character.isJavaIdentifierPart(pFile.charAt(pIndex))) {
              str.append(pFile.charAt(pIndex));
            }
            else break;  // not a tag prefix, start over
            pIndex++;
          }
          if (pIndex >= pFile.length()) return null;
        }
      }
      else {
        pIndex++;
      }
    }
    return null;
  }

  public static Tag[] parseTags(String pFile)
  {
    List tags = new ArrayList();
    int ix = 0;
    while (true)
    {
      TagPrefix prefix = findNextTagPrefix(pFile, ix);
      if (prefix == null) break;

      Tag t = parseTag(pFile, prefix, ix);
      // Tags with no flagged attributes are dropped, so an empty result means nothing needs
      // correcting.
      if (t.attributes.length > 0) tags.add(t);
      // Resuming after endix skips the rest of this open tag, so text inside its quoted values is
      // not scanned again for tag prefixes.
      ix = t.endix + 1;
    }
    return (Tag[]) tags.toArray(new Tag[tags.size()]);
  }

  public static Tag parseTag(String pFile, TagPrefix pTagPrefix, int pIndex)
  {
    int index = pTagPrefix.end + 1;
    StringBuffer nameBuf = new StringBuffer();
    // The local name runs to the first whitespace or '>'; for "<dsp:input value=...", index stops
    // on the space and name becomes "dsp:input".
    while (true)
    {
      char ch = pFile.charAt(index);
      if (Character.isWhitespace(ch) || ch == '>') {
        break;
      }
      nameBuf.append(ch);
      index++;
    }
    String name = pTagPrefix.prefix + nameBuf.toString();
    List attributeList = new ArrayList();

    // for each attribute
    boolean endOfTag = false;
    while (true)
    {
      // skip whitespace, stop at end of open tag or start of next
      for (char ch = pFile.charAt(index); !endOfTag; ch = pFile.charAt(index))
      {
        if (ch == '/' || ch == '>') {
          endOfTag = true;
        }
        else if (Character.isWhitespace(ch)) {
          index++;
        }
        else {
          break;
        }
      }
      if (endOfTag) {
        break; // end of open tag
      }

      // collect attribute name
      StringBuffer attrNameBuf = new StringBuffer();
      // start marks the first character of the name, where a fullcorrection replacement begins.
      int start = index;
      while (true)
      {
        char ch = pFile.charAt(index);
        if (ch == '/' || ch == '>') // end of open tag
        {
          endOfTag = true;
          break;
        }
        else if (Character.isWhitespace(ch) || ch == '=') {
          break;
        }
        attrNameBuf.append(ch);
        index++;
      }
      if (endOfTag) {
        break;  // end of open tag
      }
      String attrName = attrNameBuf.toString();

      // skip past '=', stop at end of open tag
      for (char ch = pFile.charAt(index); !endOfTag;ch = pFile.charAt(index))
      {
        if (ch == '/' || ch == '>') // end of open tag
        {
          endOfTag = true;
        }
        else if (ch == '=') {
          index++; break;
        }
        else {
          index++;
        }
      }
      if (endOfTag) {
        break; // end of open tag
      }

      // skip to opening quote of the value, stop at end of open tag
      for (char ch = pFile.charAt(index); !endOfTag;ch = pFile.charAt(index))
      {
        if (ch == '/' || ch == '>') {
          endOfTag = true;
        }
        else if (ch == '\'' || ch == '"') {
          break;
        }
        else {
          index++;
        }
      }
      if (endOfTag) {
        break; // end of open tag
      }

      // valuestart is the opening quote and contentStart is one past it.
      int valuestart = index;
      boolean singleQuote = (pFile.charAt(index) == '\'');
      boolean doubleQuote = (pFile.charAt(index) == '"');
      index++;
      int contentStart = index;

      // jump over rest of jsp tag
      if (pFile.startsWith("<%=", index)) {
        int closeIndex = pFile.indexOf("%>", index);
        if (closeIndex >= 0) {
          index = closeIndex + "%>".length();
        }
      }

      // With no matching closing quote, no attribute is recorded and index stays past the opening
      // quote or expression, so scanning continues from there.
      int valueEnd = -1;
      if (singleQuote) {
        valueEnd = pFile.indexOf('\'', index);
      }
      else if (doubleQuote) {
        valueEnd = pFile.indexOf('"', index);
      }
      if (valueEnd >= 0) {
        String attrValue = pFile.substring(contentStart, valueEnd);
        if (singleQuote) {
          attrValue = '\'' + attrValue + '\'';
        }
        else if (doubleQuote) {
          attrValue = '"' + attrValue + '"';
        }
        Attribute attr = new Attribute(attrName, attrValue, start, valuestart, valueEnd);
        // isBadAttribute is called here for its side effect as well: it fills in correction or
        // fullcorrection on attr, which analyzeFile and analyzeReader later apply.
        if (isBadAttribute(name, attr)) {
          attributeList.add(attr);
        }
        index = valueEnd + 1;
      }
    }
    Attribute[] attributes = (Attribute[]) attributeList.toArray(new Attribute[attributeList.size()]);
    // index sits on the '/' or '>' that ended the open tag and becomes Tag.endix.
    return new Tag(name, attributes, index);
  }

  public static void analyzeReader(String pFileName, Reader pReader, Writer pWriter)
    throws IOException
  {
    // The whole input is held in memory because the offsets recorded by parseTags index into the
    // complete text.
    CharArrayWriter caw = new CharArrayWriter();
    char[] buf = new char[1024];
    int numread;
    while ((numread = pReader.read(buf)) >= 0) {
      caw.write(buf, 0, numread);
    }
    // The reader is closed here, while pWriter is left open for the caller.
    pReader.close();
    String filestr = new String(caw.toCharArray());
    Tag[] tags = parseTags(filestr);
    if (tags.length > 0)
    {
      // Printout the analysis
      mLogStream.println(pFileName);
      mLogStream.println("  ****");
      for (int i = 0; i < tags.length; i++)
      {
        mLogStream.println("  "+tags[i].name);
        Attribute[] attrs = tags[i].attributes;
        for (int j = 0; j < attrs.length; j++)
        {
          Attribute attr = attrs[j];
          // The three numbers are start, valuestart and end, as offsets into the uncorrected text.
          mLogStream.println("    ("+attr.start+","+attr.valuestart+","+attr.end+") "+attr.name+"="+attr.value);
          if (attr.correction != null) {
            mLogStream.println("      correction: "+attr.correction);
          }
          else if (attr.fullcorrection != null) {
            mLogStream.println("      fullcorrection: "+attr.fullcorrection);
          }
          else {
            // Flagged attributes with neither field set, such as "<%=" without "%>", are listed
            // here and left unchanged in the output.
            mLogStream.println("      NO CORRECTION");
          }
        }
      }

      // apply analysis corrections from the end of the file backwards
      String correctedFile = filestr;
      // A replacement changes the text length and shifts every later offset, so applying the last
      // attribute of the last tag first keeps all earlier recorded offsets valid.
      for (int i = tags.length - 1; i >= 0; i--)  // walk backwards through file
      {
        Tag t = tags[i];
        // apply corrections in reverse order
        Attribute[] attrs = t.attributes;
        for (int j = attrs.length - 1; j >= 0; j--)
        {
          Attribute attr = attrs[j];
          // correction replaces only the quoted value, from valuestart through end; fullcorrection
          // replaces name=value, from start through end.
          if (attr.correction != null) {
            correctedFile =
              replaceRegion(correctedFile, attr.valuestart, attr.end, attr.correction);
          }
          else if (attr.fullcorrection != null) {
            correctedFile =
              replaceRegion(correctedFile, attr.start, attr.end, attr.fullcorrection);
          }
        }
      }
      pWriter.write(correctedFile);
    }
    else {
      // With nothing flagged, the input is copied to pWriter unchanged.
      pWriter.write(filestr);
    }
  }

  /**
   * Same steps as analyzeReader, but it reads the named file and writes a ".corrected" file only
   * when something was flagged; otherwise nothing is printed and no file is created.
   */
  public static void analyzeFile(String pFileName)
    throws IOException
  {
    FileReader fr = new FileReader(pFileName);
    CharArrayWriter caw = new CharArrayWriter();
    char[] buf = new char[1024];
    int numread;
    while ((numread = fr.read(buf)) >= 0) {
      caw.write(buf, 0, numread);
    }
    fr.close();
    String filestr = new String(caw.toCharArray());
    Tag[] tags = parseTags(filestr);
    if (tags.length > 0)
    {
      // Printout the analysis
      mLogStream.println(pFileName);
      mLogStream.println("  ****");
      for (int i = 0; i < tags.length; i++)
      {
        mLogStream.println("  "+tags[i].name);
        Attribute[] attrs = tags[i].attributes;
        for (int j = 0; j < attrs.length; j++)
        {
          Attribute attr = attrs[j];
          mLogStream.println("    ("+attr.start+","+attr.valuestart+","+attr.end+") "+attr.name+"="+attr.value);
          if (attr.correction != null) {
            mLogStream.println("      correction: "+attr.correction);
          }
          else if (attr.fullcorrection != null) {
            mLogStream.println("      fullcorrection: "+attr.fullcorrection);
          }
          else {
            mLogStream.println("      NO CORRECTION");
          }
        }
      }

      // apply analysis corrections from the end of the file backwards
      String correctedFile = filestr;
      for (int i = tags.length - 1; i >= 0; i--)  // walk backwards through file
      {
        Tag t = tags[i];
        // apply corrections in reverse order
        Attribute[] attrs = t.attributes;
        for (int j = attrs.length - 1; j >= 0; j--)
        {
          Attribute attr = attrs[j];
          if (attr.correction != null) {
            correctedFile =
              replaceRegion(correctedFile, attr.valuestart, attr.end, attr.correction);
          }
          else if (attr.fullcorrection != null) {
            correctedFile =
              replaceRegion(correctedFile, attr.start, attr.end, attr.fullcorrection);
          }
        }
      }
      writeCorrection(pFileName, correctedFile);
    }
  }

  public static boolean isBadTag(Tag pTag)
  {
    // Each isBadAttribute call recomputes and stores the attribute's correction fields as a side
    // effect.
    Attribute[] attrs = pTag.attributes;
    for (int i = 0; i < attrs.length; i++)
      if (isBadAttribute(pTag.name, attrs[i])) return true;
    return false;
  }

  public static String replaceString(String pValue, String pSearch, String pReplace)
  {
    // Replaces every non-overlapping match left to right by recursing on the text after each
    // match; replaceString("a%>b%>", "%>", "+") gives "a+b+". Callers here pass only non-empty
    // literal search strings.
    int ix = pValue.indexOf(pSearch);
    if (ix < 0) {
      return pValue;
    }
    else {
      String pre = pValue.substring(0, ix);
      String post = pValue.substring(ix+pSearch.length());
      return pre + pReplace + replaceString(post, pSearch, pReplace);
    }
  }

  static boolean containsUnescapedCharacter(String pString, char pChar)
  {
    // Returns true at the first pChar not directly preceded by a backslash; for a\'b the only
    // quote is escaped, so searching for ' gives false, while it's gives true.
    for (int startix = 0; true; )
    {
      int ix = pString.indexOf(pChar, startix);
      if (ix < 0) {
        return false;
      }
      else if ((ix == 0) || (pString.charAt(ix-1) != '\\')) {
        return true;
      }
      else {
        startix = ix+1;
      }
    }
  }

  public static String getRequestParameter(String pAttributeValue)
  {
    // Accepts a value of the form <%= request.getParameter("name") %>, ignoring whitespace in the
    // text before the first double quote and after the second, and returns name. For
    // <%=request.getParameter( "id" ) %> it returns "id"; any other shape, including a
    // single-quoted name, gives null.
    int ix = pAttributeValue.indexOf('"');
    if (ix < 0) return null;
    String prefix = removeWhitespace(pAttributeValue.substring(0, ix));
    if (! "<%=request.getParameter(".equals(prefix))
      return null;
    int endix = pAttributeValue.indexOf('"', ix+1);
    if (endix < 0) return null;
    String suffix = removeWhitespace(pAttributeValue.substring(endix + 1));
    if (! ")%>".equals(suffix))
      return null;
    return pAttributeValue.substring(ix + 1, endix);
  }

  public static String removeWhitespace(String pString)
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < pString.length(); i++) {
      char ch = pString.charAt(i);
      if (! Character.isWhitespace(ch)) {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  public static boolean isBadAttribute(String pTagName, Attribute pAttribute)
  {
    // Checks run in order and the first match decides; pAttribute.value must still include its
    // quotes, as parseTag builds it.
    String value = pAttribute.value;
    boolean singleQuote = (value.charAt(0) == '\'');
    boolean doubleQuote = (value.charAt(0) == '"');
    String attrParamName;
    value = value.substring(1, value.length()-1);
    // value now holds only the content between the quotes; quoteChar keeps the original quote
    // style for fullcorrection text.
    char quoteChar = singleQuote ? '\'' : '"';
    // A same-kind quote inside the value forces the other quote style, and escaped quotes become
    // plain: '<%= m.get('k') %>' becomes "<%= m.get('k') %>".
    if (singleQuote && containsUnescapedCharacter(value, '\'')) {
      value = replaceString(value, "\\'", "'");
      pAttribute.correction = '"' + value + '"';
      return true;
    }
    else if (doubleQuote && containsUnescapedCharacter(value, '"')) {
      value = replaceString(value, "\\\"", "\"");
      pAttribute.correction = '\'' + value + '\'';
      return true;
    }
    else if (value.indexOf("<%=") >= 0) {
      // ix is the first "%>"; without one the value is flagged but gets no correction.
      int ix = value.indexOf("%>");
      if (ix < 0)
        return true;                       // <%= without %>
      else if ((ix + 2 != value.length()) // %> not at end
               || (! value.startsWith("<%="))) {  // <%= not at beginning
        // attempt to fix
        String sval = value;
        boolean startsWithExpr = false;
        // These flags record whether the value already begins or ends with an expression, so no
        // empty string literal is added at that end.
        if (sval.startsWith("<%=")) {
          startsWithExpr = true;
          sval = sval.substring(3);
        }
        boolean endsWithExpr = false;
        if (sval.endsWith("%>")) {
          sval = sval.substring(0, sval.length()-2);
          endsWithExpr = true;
        }
        // Mixed literal text and expressions become one concatenation: foo<%= x %>bar turns into
        // foo" +  x  + "bar, and the wrapper yields '<%= "foo" +  x  + "bar" %>'. Single quotes
        // are escaped because the result is wrapped in single quotes.
        sval = replaceString(sval, "%>", " + \"");
        sval = replaceString(sval, "<%=", "\" + ");
        sval = replaceString(sval, "'",  "\\'");
        pAttribute.correction = "'<%=" + (startsWithExpr ? "" : " \"") + sval + (endsWithExpr ? "" : "\" ") + "%>'";
        return true;
      }
      // otherwise fine as is so far, continue with the checks below
    }
    if (value.indexOf("<%=") > 0) {
      return true;
    }
    else if (value.startsWith("param:")) {
      // make full corrections for value attributes
      if ("value".equals(pAttribute.name))
      {
        // For <dsp:input value="param:foo">, this records paramvalue="foo" as a replacement for
        // the whole name=value text.
        value = value.substring("param:".length());
        String newAttrName = "param";
        // These four tag names take the ...value form of the new attribute name; every other tag
        // gets the plain form.
        if ("dsp:a".equals(pTagName) ||
            "dsp:input".equals(pTagName) ||
            "dsp:setvalue".equals(pTagName) ||
            "dsp:postfield".equals(pTagName))
          newAttrName = "paramvalue";
        pAttribute.fullcorrection =
          newAttrName + "=" + quoteChar + value + quoteChar;
      }
      // Returned even when the attribute is not named value, in which case no replacement is
      // recorded.
      return true;
    }
    else if (value.startsWith("bean:")) {
      // make full corrections for value attributes
      if ("value".equals(pAttribute.name))
      {
        value = value.substring("bean:".length());
        String newAttrName = "bean";
        if ("dsp:a".equals(pTagName) ||
            "dsp:input".equals(pTagName) ||
            "dsp:setvalue".equals(pTagName) ||
            "dsp:postfield".equals(pTagName))
          newAttrName = "beanvalue";
        pAttribute.fullcorrection =
          newAttrName + "=" + quoteChar + value + quoteChar;
      }
      return true;
    }
    else if (value.startsWith("property:")) {
      // make full corrections for value attributes
      if ("value".equals(pAttribute.name))
      {
        value = value.substring("property:".length());
        // property: maps to the same bean and beanvalue names as bean:.
        String newAttrName = "bean";
        if ("dsp:a".equals(pTagName) ||
            "dsp:input".equals(pTagName) ||
            "dsp:setvalue".equals(pTagName) ||
            "dsp:postfield".equals(pTagName))
          newAttrName = "beanvalue";
        pAttribute.fullcorrection =
          newAttrName + "=" + quoteChar + value + quoteChar;
      }
      return true;
    }
    else if (((attrParamName = getRequestParameter(value)) != null) &&
              pTagName.startsWith("dsp:") && "value".equals(pAttribute.name)) {
      // value taken directly from a request parameter
      String newAttrName = "param";
      if ("dsp:a".equals(pTagName) ||
          "dsp:input".equals(pTagName) ||
          "dsp:setvalue".equals(pTagName) ||
          "dsp:postfield".equals(pTagName))
        newAttrName = "paramvalue";
      // Unlike the prefix cases, this rewrite always uses double quotes, and it applies only to a
      // value attribute on a dsp: tag; otherwise the value is not flagged.
      pAttribute.fullcorrection =
        newAttrName + "=\"" + attrParamName + "\"";
      return true;
    }
    return false;
  }

  public static String replaceRegion(String pString, int pStart, int pEnd, String pReplace)
  {
    StringBuffer buf = new StringBuffer();
    // pEnd is inclusive: replaceRegion("abcdef", 1, 3, "X") returns "aXef".
    buf.append(pString.substring(0, pStart));
    buf.append(pReplace);
    buf.append(pString.substring(pEnd+1));
    return buf.toString();
  }

  public static void writeCorrection(String pOriginalFilename, String pContents)
    throws IOException
  {
    // The source file is left as is; output goes beside it with a ".corrected" suffix, and
    // FileWriter uses the platform default encoding.
    String newFilename = pOriginalFilename + ".corrected";
    FileWriter out = new FileWriter(newFilename);
    out.write(pContents);
    out.close();
  }

  public static void main(String[] pArgs)
    throws IOException
  {
    // Only the first argument is processed; with no arguments, pArgs[0] throws
    // ArrayIndexOutOfBoundsException.
    analyzeFile(pArgs[0]);
  }

}
