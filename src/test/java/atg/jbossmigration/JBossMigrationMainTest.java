/*
 * Runs JBossMigrationMain end to end, and also calls some of its helpers directly. Each test
 * writes a source tree under "app" with write. migrate then passes the work folder as the first
 * argument, ahead of the command-line arguments, and captures everything printed. Results are read
 * from the destination "app_migration" or from the "jboss" folder named by -j. The helpers
 * findExpressionEnd, getComponentPath and copyStream are called on an instance built with null
 * arguments.
 */
package atg.jbossmigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the migration as bin/migrateToJBoss starts it, from a work folder holding the tree "app",
 * and reads what it wrote.
 */
public class JBossMigrationMainTest {

  /**
   * The temporary root is the work folder, so each test starts from an empty directory that is
   * deleted afterwards.
   */
  @Rule public TemporaryFolder mTemp = new TemporaryFolder();

  private File mWork;
  private File mApp;
  private File mDest;
  private File mJBoss;

  @Before
  public void setUp() throws IOException {
    mWork = mTemp.getRoot();
    mApp = new File(mWork, "app");
    // The default destination is the source folder name with "_migration" appended, next to the
    // source.
    mDest = new File(mWork, "app_migration");
    // The folder is created in advance because "-j jboss" names it relative to the work folder.
    mJBoss = mTemp.newFolder("jboss");
  }

  /**
   * Writes pText to pPath below the source tree.
   */
  private File write(String pPath, String pText) throws IOException {
    File file = new File(mApp, pPath);
    // Parent folders are created so that deep paths such as config trees can be written in one
    // call.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), pText.getBytes("UTF-8"));
    return file;
  }

  private static String read(File pFile) throws IOException {
    return new String(Files.readAllBytes(pFile.toPath()), "UTF-8");
  }

  /**
   * Runs the migration started from the work folder and returns what it printed.
   */
  private String migrate(String[] pArgs) {
    String[] args = new String[pArgs.length + 1];
    // The trailing separator is kept. Relative paths such as "jboss", "app" and "out" resolve
    // against this folder.
    args[0] = mWork.getAbsolutePath() + File.separator;
    System.arraycopy(pArgs, 0, args, 1, pArgs.length);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes sure every println has reached the buffer before it is read.
    System.setOut(new PrintStream(printed, true));
    try {
      new JBossMigrationMain(args).run();
    }
    finally {
      // Restoring in finally keeps a failing run from leaving System.out redirected for the tests
      // that follow.
      System.setOut(out);
    }
    return printed.toString();
  }

  private String migrate() {
    // The usual run migrates the whole tree and sends the data source file to the jboss folder
    // instead of the destination.
    return migrate(new String[]{mApp.getAbsolutePath(), "-j", "jboss"});
  }

  private static Properties load(File pFile) throws IOException {
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(pFile);
    props.load(in);
    in.close();
    return props;
  }

  private static String dataSource(String pUrl) {
    // The driver, URL, user and password keys are the ones the data source checks below expect to
    // find in the generated file.
    return "driver=org.h2.Driver\nURL=" + pUrl + "\nuser=sa\npassword=pw\n";
  }

  // ---------------------------------------------------------------- jobs

  @Test
  public void copiesTreeIntoNewDestinationEachRun() throws IOException {
    // A zero byte and 0xff show that non-text files are copied byte for byte, not decoded as text.
    byte[] bytes = {0, 1, 2, (byte) 0xff, '\n'};
    File plain = write("lib/data.bin", "");
    Files.write(plain.toPath(), bytes);

    migrate(new String[]{mApp.getAbsolutePath()});
    // The second run finds "app_migration" already present and writes to "app_migration0" instead,
    // as checked below.
    migrate(new String[]{mApp.getAbsolutePath()});

    assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(mDest, "lib/data.bin").toPath())));
    assertTrue(new File(mWork, "app_migration0/lib/data.bin").isFile());
    // without -j the data source file goes into the destination
    assertTrue(new File(mDest, "atg-das-datasources-ds.xml").isFile());
    String log = read(new File(mDest, "jboss-migration-log.txt"));
    // The log starts with a bracketed timestamp that includes hh:mm:ss and ends with a total time.
    // (?s) lets .* span lines.
    assertTrue(log, log.matches("(?s)\\[[^\\]]+ \\d\\d:\\d\\d:\\d\\d [^\\]]+\\] .*total time = .*"));
  }

  @Test
  public void migratesJspPages() throws IOException {
    // The page has one line per rewrite rule: the DynamoHttpServletRequest cast, the param:
    // prefix, the getParameter value, and literal text joined to an expression.
    write("web/page.jsp",
          "<% DynamoHttpServletRequest r = (DynamoHttpServletRequest)request.getAttribute(\"x\"); %>\n"
          + "<dsp:a href=\"a.jsp\" value=\"param:x\">a</dsp:a>\n"
          + "<dsp:input type=\"text\" value='<%=request.getParameter(\"n\")%>'/>\n"
          + "<dsp:a href=\"/a?id=<%=x%>\">b</dsp:a>\n");

    migrate();

    String page = read(new File(mDest, "web/page.jsp"));
    assertTrue(page, page.contains("(DynamoHttpServletRequest) "
                                   + "ServletUtil.getDynamoRequest(request.getAttribute(\"x\")); %>"));
    assertTrue(page, page.contains("<dsp:a href=\"a.jsp\" paramvalue=\"x\">"));
    assertTrue(page, page.contains("<dsp:input type=\"text\" paramvalue=\"n\"/>"));
    assertTrue(page, page.contains("<dsp:a href='<%= \"/a?id=\" + x%>'>"));
  }

  @Test
  public void completesWebXmlFiles() throws IOException {
    // This file lacks both PageFilter and NucleusServlet. The assertions below expect the filter
    // after the context-param, its mapping before the listener, the servlet after the listener,
    // and all of these before the existing servlet-mapping.
    write("bare/WEB-INF/web.xml",
          "<web-app><context-param><param-name>p</param-name><param-value>v</param-value></context-param>"
          + "<listener><listener-class>L</listener-class></listener>"
          + "<servlet-mapping><servlet-name>a</servlet-name><url-pattern>/a</url-pattern></servlet-mapping>"
          + "</web-app>");
    write("done/WEB-INF/web.xml",
          "<web-app><filter><filter-name>PF</filter-name><filter-class>atg.filter.dspjsp.PageFilter</filter-class></filter>"
          + "<servlet><servlet-name>N</servlet-name><servlet-class>atg.nucleus.servlet.NucleusServlet</servlet-class></servlet>"
          + "</web-app>");
    String malformed = "<web-app><servlet></web-app>";
    write("bad/WEB-INF/web.xml", malformed);

    migrate();

    String bare = read(new File(mDest, "bare/WEB-INF/web.xml"));
    int filter = bare.indexOf("<filter-class>atg.filter.dspjsp.PageFilter</filter-class>");
    int mapping = bare.indexOf("<filter-mapping>");
    int servlet = bare.indexOf("<servlet-class>atg.nucleus.servlet.NucleusServlet</servlet-class>");
    assertTrue(bare, bare.indexOf("</context-param>") < filter && filter < mapping
               && mapping < bare.indexOf("<listener>") && bare.indexOf("<listener>") < servlet
               && servlet < bare.indexOf("<servlet-mapping>"));
    // The added filter mapping covers every page through the *.jsp pattern.
    assertTrue(bare, bare.contains("<url-pattern>*.jsp</url-pattern>"));
    String done = read(new File(mDest, "done/WEB-INF/web.xml"));
    // The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence. A
    // file that already has the filter and the servlet must not get second copies.
    assertEquals(done, 1, done.split("<filter>", -1).length - 1);
    assertEquals(done, 1, done.split("<servlet>", -1).length - 1);
    // A web.xml that does not parse is copied unchanged rather than rewritten.
    assertEquals(malformed, read(new File(mDest, "bad/WEB-INF/web.xml")));
  }

  @Test
  public void processesJarEntries() throws IOException {
    byte[] other = {'P', 'K', 0, 7};
    String jbossWeb = "<jboss-web><context-root>/shop</context-root></jboss-web>\n";
    String props = dataSource("jdbc:h2:jar");
    File jar = write("lib/web.jar", "");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    // The names and contents arrays run in parallel. web.xml is completed both under WEB-INF and
    // at the jar root, jboss-web.xml and the properties entry stay as they were, and the binary
    // entry must come through intact.
    String[] names = {"WEB-INF/web.xml", "web.xml", "WEB-INF/jboss-web.xml", "page.jsp", "atg/JarDS.properties", "img.bin"};
    byte[][] contents = {"<web-app></web-app>".getBytes("UTF-8"), "<web-app></web-app>".getBytes("UTF-8"), jbossWeb.getBytes("UTF-8"),
                         "<dsp:a value=\"param:x\"/>".getBytes("UTF-8"), props.getBytes("UTF-8"), other};
    for (int i = 0; i < names.length; i++) {
      out.putNextEntry(new ZipEntry(names[i]));
      out.write(contents[i]);
    }
    out.close();

    migrate();

    JarFile migrated = new JarFile(new File(mDest, "lib/web.jar"));
    assertTrue(entry(migrated, "WEB-INF/web.xml").contains("atg.nucleus.servlet.NucleusServlet"));
    assertTrue(entry(migrated, "web.xml").contains("atg.nucleus.servlet.NucleusServlet"));
    assertEquals(jbossWeb, entry(migrated, "WEB-INF/jboss-web.xml"));
    assertEquals("<dsp:a paramvalue=\"x\"/>", entry(migrated, "page.jsp").trim());
    assertEquals(props, entry(migrated, "atg/JarDS.properties"));
    // ISO-8859-1 maps every byte to one char, so comparing the strings compares the raw bytes.
    assertEquals(new String(other, "ISO-8859-1"), entry(migrated, "img.bin"));
    migrated.close();
    // A data source found inside a jar is still registered, under the generalDS prefix followed by
    // its component path.
    assertTrue(read(new File(mJBoss, "atg-das-datasources-ds.xml")).contains("generalDS/atg/JarDS"));
  }

  private static String entry(JarFile pJar, String pName) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // copyStream is an instance method, so an instance built with null arguments is enough to call
    // it.
    new JBossMigrationMain(null).copyStream(pJar.getInputStream(pJar.getEntry(pName)), bytes);
    return bytes.toString("ISO-8859-1");
  }

  @Test
  public void writesJBossDatasourceFile() throws IOException {
    // The component under home/localconfig gets the localconfigDS prefix and the one under config
    // gets generalDS. Each is followed by its component path.
    write("home/localconfig/atg/dynamo/service/jdbc/FakeXADataSource.properties",
          "$class=atg.service.jdbc.FakeXADataSource\n" + dataSource("jdbc:h2:local"));
    write("config/atg/dynamo/service/jdbc/MyDS.properties", dataSource("jdbc:h2:general"));

    migrate();

    String ds = read(new File(mJBoss, "atg-das-datasources-ds.xml"));
    // The two properties files must give exactly two datasource entries.
    assertEquals(ds, 2, ds.split("<local-tx-datasource>", -1).length - 1);
    assertTrue(ds, ds.matches("(?s).*<jndi-name>localconfigDS/atg/dynamo/service/jdbc/FakeXADataSource</jndi-name>"
                              + "\\s*<connection-url>jdbc:h2:local</connection-url>.*"));
    assertTrue(ds, ds.matches("(?s).*<jndi-name>generalDS/atg/dynamo/service/jdbc/MyDS</jndi-name>"
                              + "\\s*<connection-url>jdbc:h2:general</connection-url>.*"));
    assertTrue(ds, ds.contains("<user-name>sa</user-name>"));
    assertTrue(ds, ds.contains("<password>pw</password>"));
  }

  @Test
  public void replacesJTDataSourcesWithJndiReferences() throws IOException {
    write("home/localconfig/atg/dynamo/service/jdbc/FakeXADataSource.properties", dataSource("jdbc:h2:local"));
    // A JTDataSource whose dataSource names a known component is rewritten as a JNDIReference to
    // "java:/" plus that component's JNDI name.
    write("home/localconfig/atg/dynamo/service/jdbc/JTDataSource.properties",
          "dataSource=/atg/dynamo/service/jdbc/FakeXADataSource\n");

    migrate();

    Properties props = load(new File(mDest, "home/localconfig/atg/dynamo/service/jdbc/JTDataSource.properties"));
    assertEquals("atg.nucleus.JNDIReference", props.getProperty("$class"));
    assertEquals("java:/localconfigDS/atg/dynamo/service/jdbc/FakeXADataSource", props.getProperty("JNDIName"));
  }

  @Test
  public void addsContainerApplicationsToModuleManifest() throws IOException {
    // The expected manifest merges old.ear with a.ear on the ATG-EAR-Module line and puts b.war on
    // a new ATG-War-Module line, with the other headers after them.
    write("Mod/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nATG-Required: DAS\nATG-EAR-Module: old.ear\n");
    write("Mod/config/atg/dynamo/service/j2ee/J2EEContainer.properties", "applications=a.ear,b.war\n");

    migrate();

    String[] lines = read(new File(mDest, "Mod/META-INF/MANIFEST.MF")).split("\r?\n");
    assertEquals("Manifest-Version: 1.0", lines[0]);
    // The order of the two ear values is not fixed, so the line is compared as a set of
    // space-separated words.
    assertEquals(new HashSet(Arrays.asList(new String[]{"ATG-EAR-Module:", "a.ear", "old.ear"})),
                 new HashSet(Arrays.asList(lines[1].split(" "))));
    assertEquals("ATG-War-Module: b.war", lines[2]);
    assertEquals("ATG-Required: DAS", lines[3]);
    assertEquals(4, lines.length);
  }

  @Test
  public void refusesBadArguments() throws IOException {
    write("a.txt", "a");
    // The argument lists are: none at all, an unknown option, -d followed by another option, and a
    // source that does not exist. Each must print the usage line.
    String[][] argLists = {
      {},
      {mApp.getAbsolutePath(), "-x"},
      {mApp.getAbsolutePath(), "-d", "-v"},
      {"missing"},
    };
    for (int i = 0; i < argLists.length; i++) {
      assertTrue(migrate(argLists[i]).contains("*** migrateToJBoss dynamoRootDir"));
    }
    assertTrue(migrate(argLists[1]).contains("Error: Invalid argument: -x"));
    assertTrue(migrate(argLists[2]).contains("Error: No destination directory specified"));
    // None of the refused runs may create anything in the work folder.
    assertEquals(new HashSet(Arrays.asList(new String[]{"app", "jboss"})),
                 new HashSet(Arrays.asList(mWork.list())));
  }

  // ---------------------------------------------------------------- rules

  @Test
  public void castAtEndOfLineCarriesOnToNextLine() throws IOException {
    // The cast ends at the line end with "request", and the call is closed where the expression
    // ends on the next line. The line break is dropped but the indentation is kept.
    write("a.jsp", "<%\n  DynamoHttpServletRequest d = (DynamoHttpServletRequest)request\n  ;\n%>\n");
    // The file after the JSP must still be copied, which shows that the run goes on past the
    // multi-line rewrite.
    write("z.txt", "after");

    migrate();

    assertTrue(read(new File(mDest, "a.jsp")).contains(
      "d = (DynamoHttpServletRequest) ServletUtil.getDynamoRequest(request  );"));
    assertEquals("after", read(new File(mDest, "z.txt")));
  }

  @Test
  public void relativeDestinationResolvesAgainstWorkingDirectory() throws IOException {
    write("a.txt", "a");

    // "app/out" resolves inside the source tree, so the run is refused and no folder is created.
    String printed = migrate(new String[]{mApp.getAbsolutePath(), "-d", "app" + File.separator + "out"});
    assertTrue(printed, printed.contains("Error: Destination directory cannot be a child of source directory."));
    assertFalse(new File(mApp, "out").exists());

    // Relative source and destination paths both resolve against the work folder.
    migrate(new String[]{"app", "-d", "out"});
    assertEquals("a", read(new File(mWork, "out/a.txt")));
  }

  @Test
  public void findsDataSourcesInLookupOrder() throws IOException {
    // The references cover each lookup case. A full path found in both localconfig and config
    // picks localconfig. A bare name "B" is matched by file name, with localconfig first. "/y/B"
    // exists only under config, and "C" is found in config by name.
    write("home/localconfig/jdbc/A.properties", dataSource("jdbc:h2:a"));
    write("config/jdbc/A.properties", dataSource("jdbc:h2:a"));
    write("home/localconfig/x/B.properties", dataSource("jdbc:h2:b"));
    write("config/y/B.properties", dataSource("jdbc:h2:b"));
    write("config/y/C.properties", dataSource("jdbc:h2:c"));
    String[] refs = {"/jdbc/A", "B", "/y/B", "C"};
    String[] expected = {"localconfigDS/jdbc/A", "localconfigDS/x/B", "generalDS/y/B", "generalDS/y/C"};
    for (int i = 0; i < refs.length; i++) {
      write("config/jt/JT" + i + ".properties", "$class=atg.service.jdbc.MonitoredDataSource\ndataSource=" + refs[i] + "\n");
    }

    migrate();

    for (int i = 0; i < refs.length; i++) {
      // The rewritten JT components are read from home/localconfig in the destination, even though
      // they were written under config.
      assertEquals(refs[i], "java:/" + expected[i],
                   load(new File(mDest, "home/localconfig/jt/JT" + i + ".properties")).getProperty("JNDIName"));
    }
  }

  @Test
  public void findsExpressionEnd() {
    JBossMigrationMain main = new JBossMigrationMain(null);
    // A balanced call gives 13, the string length, and "x) + 1;" gives 2, the position just past
    // the ')'. An unclosed '(' gives -1, and a plain word gives 0.
    assertEquals(13, main.findExpressionEnd("foo.get(a,b);", 0));
    assertEquals(2, main.findExpressionEnd("x) + 1;", 0));
    assertEquals(-1, main.findExpressionEnd("foo.get(a", 0));
    assertEquals(0, main.findExpressionEnd("request", 0));
    assertEquals(3, main.findExpressionEnd("b);", -1));
  }

  @Test
  public void getsComponentPath() {
    JBossMigrationMain main = new JBossMigrationMain(null);
    // The expected paths show the part after "::" or after a config or localconfig folder being
    // kept. Backslashes become slashes, ".properties" is dropped, and a leading slash is added.
    assertEquals("/com/foo/MyComp", main.getComponentPath("/d/localconfig/server.jar::com/foo/MyComp.properties"));
    assertEquals("/mypath/component", main.getComponentPath("/home/dynamo/server/localconfig/mypath/component.properties"));
    assertEquals("/atg/X", main.getComponentPath("C:\\atg\\config\\atg\\X.properties"));
    assertEquals("/plain/X", main.getComponentPath("plain/X.properties"));
  }
}
