package atg.jbossmigration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class JBossMigrationMain
{
  public static String CLASS_VERSION = 
    "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/JBossMigrationMain.java#2 $$Change: 651448 $";

  //------------------------------------
  protected static final String DEFAULT_DESTINATION_DIR_NAME = "_migration";
  protected static final String FAKE_XA_CLASS_NAME = "atg.service.jdbc.FakeXADataSource";
  protected static final String JT_DATASOURCE_CLASS_NAME = "atg.service.jdbc.MonitoredDataSource";
  /**
   * This is compared with startsWith against the ZipException message.
   */
  protected static final String IGNORABLE_ZIP_EXCEPTION_MESSAGE = "duplicate entry";
  protected static final String WEB_APP_PUBLIC_DOCTYPE = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
  protected static final String WEB_APP_SYSTEM_DOCTYPE = "http://java.sun.com/dtd/web-app_2_3.dtd";
  
  /**
   * The order matters. findFirstAfterNode treats each entry as coming before all later ones,
   * following the element order of the web-app 2.3 DTD.
   */
  private static final String[] mWebAppElements = {
    "filter", "filter-mapping", "listener", "servlet", "servlet-mapping", 
    "session-config", "mime-mapping", "welcome-file-list", "error-page", "taglib",
    "resource-env-ref", "resource-ref", "security-constraint", "login-config",
    "security-role", "env-entry", "ejb-ref", "ejb-local-ref"
  };
  
  //------------------------------------
  private HashMap mLocalconfigDSMap;
  /**
   * The DS maps are keyed by full component path and hold DatasourceConfig, the NoPath maps are
   * keyed by the last path segment, and the JT maps hold MonitoredDatasourceConfig. The
   * localconfig maps take components found below a localconfig directory.
   */
  private HashMap mGeneralDSMap;
  private HashMap mLocalconfigDSMapNoPath;
  private HashMap mGeneralDSMapNoPath;
  private HashMap mLocalconfigJTDSMap;
  private HashMap mGeneralJTDSMap;
  private File mCurrentFile;
  private boolean mCurrentFileIsJar;
  private String mCurrentJarEntry;
  /**
   * This is true while the scan is inside a directory whose path ends in "localconfig".
   */
  private boolean mScanningLocalconfig;
  private PrintStream mLogStream;
  private File mLogFile;
  private FileOutputStream mLogOutputStream;
  private boolean mVerboseOutput;
  // JBoss-specific
  private Stack mManifestStack;
  /**
   * mManifestMap maps a canonical manifest path to the set of application strings found under it,
   * and mManifestPathMap maps a canonical source manifest path to its destination path.
   */
  private Map mManifestMap;
  private Map mManifestPathMap;
  
  //------------------------------------
  /**
   * The command line arguments that were passed into this
   * object.
   */
  private String[] mArgs;

  public void setArgs(String[] pArgs) {mArgs = pArgs;}
  public String[] getArgs() {return mArgs;}

  //------------------------------------
  private File mRootDirectory;

  /**
   * Set the name of the ATG root directory
   *
   * @param pRootDirectory The name of the root directory to set
   */
  public void setRootDirectory(File pRootDirectory) {mRootDirectory = pRootDirectory;}

  /**
   * Returns the name of the ATG root directory
   *
   * @return The name of the file system directory at the root
   * of the ATG application.
   */
  public File getRootDirectory() {return mRootDirectory;}

  //------------------------------------
  private File mNewRootDirectory;

  /**
   * Set the name of the new destination directory
   *
   * @param pNewRootDirectory The name of the new destination directory
   * to set.
   */
  public void setNewRootDirectory(File pNewRootDirectory) {mNewRootDirectory = pNewRootDirectory;}

  /**
   * Returns the name of the new destination directory
   *
   * @return The name of the new destination directory
   */
  public File getNewRootDirectory() {return mNewRootDirectory;}
  
  //------------------------------------
  private String mNewRootDirectoryName;

  /**
   * Set the name of the new destination root directory.
   *
   * @param pNewRootDirectoryName The name of the new destination root
   * directory.
   */
  public void setNewRootDirectoryName(String pNewRootDirectoryName) {mNewRootDirectoryName = pNewRootDirectoryName;}

  /**
   * Returns the name of the new destination root directory.
   *
   * @return The name of the new destination root
   * directory.
   */
  public String getNewRootDirectoryName() {return mNewRootDirectoryName;}
  
  //------------------------------------
  private String mWorkingDirectory;

  /**
   * Set the directory where the program was run from
   *
   * @param pWorkingDirectory The directory from which the program
   * was run
   */
  public void setWorkingDirectory(String pWorkingDirectory) {mWorkingDirectory = pWorkingDirectory;}

  /**
   * Returns the directory from which the program was run.
   *
   * @return The directory from which the program was run
   */
  public String getWorkingDirectory() {return mWorkingDirectory;}

  //------------------------------------
  private String mSelectedDirectoryName;

  /**
   * Set the name of the ATG directory that was passed in
   * on the command-line.
   *
   * @param pSelectedDirectoryName The name of the selected directory
   */
  public void setSelectedDirectoryName(String pSelectedDirectoryName) {mSelectedDirectoryName = pSelectedDirectoryName;}

  /**
   * Returns the name of the ATG directory that was passed in
   * on the command-line.
   *
   * @return The name of the selected directory
   */
  public String getSelectedDirectoryName() {return mSelectedDirectoryName;}
  
  //------------------------------------
  /**
   * The file system location of the JBoss server directory, e.g.
   * "jboss-4.0.0RC1/server/default"
   */
  private File mJBossServerDirectory;

  /**
   * Set the JBoss server directory, which is used to help locate
   * the JBoss DataSource files.
   *
   * @param pJBossServerDirectory The JBoss server directory, e.g.
   * "jboss-4.0.0RC1/server/default"
   */
  public void setJBossServerDirectory(File pJBossServerDirectory) {mJBossServerDirectory = pJBossServerDirectory;}

  /**
   * Returns the JBoss server directory, which is used to help locate
   * the JBoss DataSource files.
   *
   * @return The JBoss server directory, e.g.
   * "jboss-4.0.0RC1/server/default"
   */
  public File getJBossServerDirectory() {return mJBossServerDirectory;}
  
  //========================================================
  /**
   * Constructor
   */
  public JBossMigrationMain(String[] pArgs) {
    /*** set the arguments */
    setArgs(pArgs);

    mLocalconfigDSMap = new HashMap();
    mGeneralDSMap = new HashMap();
    mLocalconfigDSMapNoPath = new HashMap();
    mGeneralDSMapNoPath = new HashMap();
    mLocalconfigJTDSMap = new HashMap();
    mGeneralJTDSMap = new HashMap();
    // Messages go to System.out until createLogFile replaces the stream.
    mLogStream = System.out;
    mVerboseOutput = false;
    // JBoss-specific
    mManifestStack = new Stack();
    mManifestMap = new HashMap();
    mManifestPathMap = new HashMap();
  
  }

  
  //========================================================
  /**
   * Makes a copy of a file in the destination directory
   *
   * @param pSourceFile The file that was found in the source
   * directory
   */
  protected void copyFile(File pSourceFile, String pSubpath)
    throws IOException {

    if (pSourceFile == null){
      return;
    }

    // The destination directory must already exist; iterateOverFiles creates it before copying
    // children.
    String fileName = getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName();

    // JBoss - record manifest file path
    if (pSourceFile.getName().toLowerCase().equals("manifest.mf")) {
      // Any letter case of "manifest.mf" is recorded, keyed by its canonical source path, for
      // writeManifestFiles.
      mManifestPathMap.put(pSourceFile.getCanonicalPath(), fileName);
    }
    
    File destinationFile = new File(fileName);
    FileOutputStream fileOut = null;
    FileInputStream fileIn = null;

    try {
      // create the file in the destination directory
      destinationFile.createNewFile();
      fileOut = new FileOutputStream(destinationFile);
      fileIn = new FileInputStream(pSourceFile);

      // write the contents of the source file to the file
      // in the destination directory
      byte [] buffer = new byte[4096];
      int bytesRead = 0;
      while ((bytesRead = fileIn.read(buffer)) >= 0){
        fileOut.write(buffer, 0, bytesRead);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    finally {
      try {
        // close the output file
        fileOut.flush();
        fileOut.close();
        // close input file
        fileIn.close();
      }
      catch (IOException e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Creates a directory in the destination root directory
   *
   * @param pSourceFile The directory in the source tree
   */
  protected void copyDirectory(File pSourceFile, String pSubpath) {

    String dirName = getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName();
    File destinationFile = new File(dirName);
    // create the directory in the destination directory
    destinationFile.mkdirs();
  }

  /**
   * Copies the contents of <code>pInputStream</code> to <code>pOutputStream</code>.
   *
   * @param pInputStream Input data
   * @param pOutputStream Output data
   * @throws IOException Problem getting data from input stream or sending data
   * to output stream
   */
  protected void copyStream(InputStream pInputStream, OutputStream pOutputStream)
    throws IOException {

    // Neither stream is closed here; callers own them. A null on either side makes this a no-op.
    if (pInputStream == null || pOutputStream == null){
      return;
    }

    byte [] buffer = new byte[1024];
    int bytesRead = 0;
    while ((bytesRead = pInputStream.read(buffer)) >= 0){
      pOutputStream.write(buffer, 0, bytesRead);
    }
  }

  /**
   * Creates a data source object using the information given.
   *
   * @param pProps The information about the data source
   * @return null if data cannot be created, otherwise, a properly
   * initialized DatasourceConfig object
   */
  protected DatasourceConfig createDataSource(Properties pProps) {

    String driver = pProps.getProperty ("driver");
    String url = pProps.getProperty("URL");
    String user = pProps.getProperty("user");
    String password = pProps.getProperty("password");

    DatasourceConfig config = null;
    // Any missing key yields null, while an empty value counts as present. The key "URL" is
    // matched case-sensitively.
    if (driver != null && url != null && user != null && password != null){
      // The constructor takes url, driver, user and password, stored as url, classname, login and
      // password.
      config = new DatasourceConfig(url, driver, user, password);
    }
    return config;
  }

  /**
   * Creates the migration directory.
   * <p>
   * If no destination was named on the command-line, the name of the
   * migration directory will be the same as the name of the selected
   * directory and the string "_migration".  If a directory of that name
   * exists, a sequence number will be added to the name of the directory.
   *
   * @return true if the directory was created, false if not.
   */
  protected boolean createDestinationDir() {

    String destinationDirName = null;

    if (getNewRootDirectoryName() != null){
      destinationDirName = getNewRootDirectoryName();
    }
    else {
      // A trailing separator was stripped from the selected name, so "ATG/" gives "ATG_migration".
      destinationDirName =
        getSelectedDirectoryName() + DEFAULT_DESTINATION_DIR_NAME;
    }

    // avoid naming conflicts in creating the destination dir
    boolean goodFile = false;
    File destinationFile = null;
    String newDestinationDirName = destinationDirName;
    // Candidates are tried in the order name, name0, name1, and so on. With "ATG_migration" and
    // "ATG_migration0" taken, "ATG_migration1" is used.
    for (int i = 0; goodFile == false; i++){
      destinationFile = new File(newDestinationDirName);
      if (destinationFile.exists()){
        newDestinationDirName = destinationDirName + i;
      }
      else {
        goodFile = true;
      }
    }

    // make sure source dir and dest dir aren't the same
    if (getRootDirectory().equals(destinationFile)){
      System.out.println("Error: Source directory and destination directory cannot be the same.");
      return false;
    }

    // make sure dest dir isn't a child of source dir
    if (isAChildOf(destinationFile, getRootDirectory())){
      System.out.println("Error: Destination directory cannot be a child of source directory.");
      return false;
    }

    // create the destination directory
    destinationFile.mkdirs();

    // make note of the new root directory
    setNewRootDirectory(destinationFile);

    // without a JBoss server directory, the destination directory is used
    if (getJBossServerDirectory() == null){
      // The datasource file is then written into the destination directory.
      setJBossServerDirectory(getNewRootDirectory());
    }
    
    mLogStream.println("new destination = " + destinationFile.getAbsolutePath());
    return true;
  }

  /**
   * This method creates the JBoss datasource file that will
   * be used by the JBoss application server for connections
   * to databases.
   * <p>
   * The datasource file will be created in the JBoss server
   * directory.
   *
   * @throws IOException Couldn't write or create datasource file
   * @throws Exception Couldn't write or create datasource file
   */
  protected void createJBossDatasourceFile()
    throws IOException, Exception {
    
    // Without an existing server directory, no datasource file is written and no error is raised.
    if (getJBossServerDirectory() == null || !getJBossServerDirectory().exists()) {
      return;
    }
    
    String dsFileName = "atg-das-datasources";
    int counter = 0;
    // Look for filename that doesn't already exist
    boolean exists = true;
    File dsFile = null;
    String newDSFileName = dsFileName;
    // Candidate names are atg-das-datasources-ds.xml, then atg-das-datasources0-ds.xml, then
    // atg-das-datasources1-ds.xml. An existing file is never overwritten. The counter advances on
    // every pass but is used only after a clash, so the first numbered name uses 0.
    while (exists) {
      dsFile = new File(getJBossServerDirectory().getAbsolutePath() +
        File.separator + newDSFileName + "-ds.xml");
      if (dsFile.exists()) {
        newDSFileName = dsFileName + counter;
      }
      else {
        exists = false;
      }
      counter++;
    }
    
    FileOutputStream out = null;

    try {
      mLogStream.println("creating DataSource file: " + dsFile.getAbsolutePath());
      dsFile.createNewFile();

      out = new FileOutputStream(dsFile);
      writeDatasourcesToFile(out);
    }
    catch (IOException e){
      throw e;
    }
    catch (Exception e){
      throw e;
    }
    finally {
      try {
        out.flush();
        out.close();
      }
      catch (IOException e){
        throw e;
      }
    }
  }
  
  /**
   * Used to create the JNDI name for an ATG component
   * that uses a DataSource.  The JNDI name is created
   * automatically to avoid naming conflicts.
   * @param pComponentName The name of the atg component that uses
   * a DataSource
   * @return The JNDI name of the DataSource that is generated
   */
  protected String createDatasourceJNDIName(String pComponentName){
    String jndiName = null;
    // The prefix follows the scan state when this is called, not the path text.
    if (mScanningLocalconfig){
      jndiName = "localconfigDS" + pComponentName;
    }
    else {
      jndiName = "generalDS" + pComponentName;
    }
    return jndiName;
  }

  /**
   * Creates a logging file in the migration directory.  All
   * errors, warnings, task completion messages will
   * be recorded in the file.
   *
   * @throws IOException The log file couldn't be created
   */
  protected void createLogFile()
    throws IOException {
    String filename = 
      getNewRootDirectory().getAbsolutePath()
      + File.separator + "jboss-migration-log.txt";
    File logFile = new File(filename);

    if (logFile.exists()){
      // An existing log is kept under the ".backup" name before the new one is created.
      logFile.renameTo(new File(filename + ".backup"));
      logFile = new File(filename);
    }

    logFile.createNewFile();
    mLogOutputStream = new FileOutputStream(logFile);
    mLogStream = new JBossMigrationPrintStream(mLogOutputStream);
    // FindJspErrors writes through a static stream, which is pointed at this log so its messages
    // are timestamped and kept together with these.
    FindJspErrors.mLogStream = mLogStream;
  }
  
  /**
   * This method creates a bunch of new data sources
   * that are used specifically for migrating JTA
   * data sources.
   * <p>
   * The newly created data sources are placed in localconfig
   * with the same name as the original data source.
   *
   * @throws IOException A properties file couldn't be written
   */
  protected void createNewJTDataSources()
    throws IOException {
   // The generated components go under home/localconfig in the new root, wherever the JT data
   // source was found.
   File localconfigDir =
     new File(getNewRootDirectory().getAbsolutePath()
              + File.separator + "home" + File.separator
              + "localconfig"
              );

   if (!localconfigDir.exists()){
     localconfigDir.mkdirs();
   }

   Iterator locals = mLocalconfigJTDSMap.keySet().iterator();
   while (locals.hasNext()){
     String componentName = (String)locals.next();
     MonitoredDatasourceConfig config =
       (MonitoredDatasourceConfig)mLocalconfigJTDSMap.get(componentName);
     if (config != null){
       writeJTDataSourceToFile(localconfigDir, componentName, config);
     }
   }

   Iterator generals = mGeneralJTDSMap.keySet().iterator();
   while (generals.hasNext()){
     String componentName = (String)generals.next();
     // A general JT data source is written only when localconfig defines neither a data source nor
     // a JT data source at the same component path. The localconfig entries written above take
     // precedence.
     if (mLocalconfigDSMap.get(componentName) == null
         && mLocalconfigJTDSMap.get(componentName) == null){
       MonitoredDatasourceConfig config = (MonitoredDatasourceConfig)mGeneralJTDSMap.get(componentName);
       if (config != null){
         writeJTDataSourceToFile(localconfigDir, componentName, config);
       }
     }
   }
 }

  /**
   * Flushes the log stream and closes all file streams.
   *
   * @throws IOException There was a problem closing a file input stream
   * or an output stream.
   */
  protected void closeLogFile()
    throws IOException {

    try {
      if (mLogStream != null){
        mLogStream.flush();
        mLogStream.close();
      }
      if (mLogOutputStream != null){
        mLogOutputStream.close();
      }
    }
    catch (IOException e){
      throw e;
    }
  }

  /**
   * For debugging: displays information about all data sources
   * that were found.
   */
  protected void displayDataSources(){

    mLogStream.println(">>> Local datasources");
    Iterator locals = mLocalconfigDSMap.keySet().iterator();
    while (locals.hasNext()){
      String componentName = (String)locals.next();
      DatasourceConfig config = (DatasourceConfig)mLocalconfigDSMap.get(componentName);
      mLogStream.println("-----------------");
      mLogStream.println(componentName);
      mLogStream.println(config);
      mLogStream.println("");
    }

    mLogStream.println(">>> General datasources");
    Iterator generals = mGeneralDSMap.keySet().iterator();
    while (generals.hasNext()){
      String componentName = (String)generals.next();
      DatasourceConfig config = (DatasourceConfig)mGeneralDSMap.get(componentName);
      mLogStream.println("-----------------");
      mLogStream.println(componentName);
      mLogStream.println(config);
      mLogStream.println("");
    }
  }

  /**
   * For debugging: displays information about all JTA data sources
   * that were found.
   */
  protected void displayJTDataSources(){

    mLogStream.println(">>> Local JT datasources");
    Iterator locals = mLocalconfigJTDSMap.keySet().iterator();
    while (locals.hasNext()){
      String componentName = (String)locals.next();
      MonitoredDatasourceConfig config = (MonitoredDatasourceConfig)mLocalconfigJTDSMap.get(componentName);
      mLogStream.println("-----------------");
      mLogStream.println(componentName);
      mLogStream.println(config);
      mLogStream.println("");
    }

    mLogStream.println(">>> General JT datasources");
    Iterator generals = mGeneralJTDSMap.keySet().iterator();
    while (generals.hasNext()){
      String componentName = (String)generals.next();
      MonitoredDatasourceConfig config = (MonitoredDatasourceConfig)mGeneralJTDSMap.get(componentName);
      mLogStream.println("-----------------");
      mLogStream.println(componentName);
      mLogStream.println(config);
      mLogStream.println("");
    }
  }

  /**
   * As part of the JspMigration, this method reads through a String
   * expression until it hits the end of the expression (marked by a ";"
   * or a ",", or by an unmatched ")"), then returns the location in the
   * string just past the end of the expression.
   * <p>
   * If no end was found, then the method returns zero or a negative number
   * which indicates the number of parens that must be found in subsequent
   * text before the end of the expression will be found.
   * <p>
   * @param pString The text to read through
   * @param pParenCount The paren count carried over from previous text
   * @return A positive number indicating the location of the end of the
   * expression if found, else zero or a negative number indicating the
   * number of parens that are to be found in subsequent lines.
   */
  protected int findExpressionEnd(String pString, int pParenCount){
    // Parens are counted in reverse: "(" lowers the count and ")" raises it, so a count above zero
    // means a ")" closed something opened before the scan began. A ";" or "," ends the expression
    // only at count zero. For "foo.get(a,b);" at count 0, the "," is at count -1 and is passed
    // over, the ";" at index 12 ends it, and 13 is returned. When no end is found, the running
    // count is returned so the caller can pass it back in with the next line.
    int i = 0;
    int parenCount = pParenCount;
    boolean foundEndOfExpression = false;

    for (i = 0; i < pString.length() && foundEndOfExpression == false; i++){
      char c = pString.charAt(i);
      if (c == '('){
        parenCount--;
      }
      else if (c == ')'){
        parenCount++;
      }

      /* If parenCount is set to a positive number, it means that we ran
         into more ")"'s than "("'s, which indicates that we ran into the
         end of the expression.
         Set the foundEndOfExpression to true to indicate we found the end
         of the expression.
      */
      if (parenCount > 0){
        foundEndOfExpression = true;
      }
      /* If the parenCount is zero AND we found a ";" or ",", then
         we have found the end of the expression.
      */
      else if ((c == ';' || c == ',') && parenCount == 0) {
        foundEndOfExpression = true;
      }
    }

    // If we actually found the end of the expression,
    // then return where it is located in the String, otherwise return
    // the number of outstanding parens we need to find to fill the
    // expression.
    //
    if (foundEndOfExpression == false){
      return parenCount;
    }
    else {
      // The loop's increment has already moved i past the terminator, so callers drop the
      // terminator with i - 1.
      return i;
    }
  }

  /**
   * In creating/updating the web.xml file, we need to locate
   * the type of node that will appear after the node that we're
   * going to add.
   *
   * @param pDoc The XML document that we're analyzing
   * @param pNodeName The node that we're looking for the type of that
   * will appear after the node that we'll add.
   *
   * @return The node that will appear after the new node
   */
  protected Node findFirstAfterNode(Document pDoc, String pNodeName){
    // This skips to the entry after pNodeName in mWebAppElements and returns the first existing
    // element of any later type. For example, adding "filter" to a file that has no filter-mapping
    // but has a listener returns the first listener. Null means no later element exists, or
    // pNodeName is not listed, and the caller appends at the end.
    int index = 0;
    boolean findType = true;
    boolean foundNode = false;
    Node lNode = null;
    while (index < mWebAppElements.length && foundNode == false){
      if (findType){
        if (mWebAppElements[index].equals(pNodeName)){
          findType = false;
        }
      }
      else {
        NodeList nodes = pDoc.getElementsByTagName(mWebAppElements[index]);
        if (nodes != null && nodes.getLength() > 0){
          lNode = nodes.item(0);
          foundNode = true;
        }
      }
      index++;
    }
    return lNode;
  }

  /**
   * For JTDataSources in the ATG framework, they always need
   * to be migrated to an actual DataSource.  This method will
   * tell you the JNDI name of that DataSource, given the data source
   * that the JTDataSource refers to.
   * 
   * @param pDataSource The data source referenced by the JTDataSource
   * @return The JNDI name of the data source to use in the new JT data
   * source, or null if none was found
   */
  protected String findDataSourceForJTDataSource(String pDataSource){
    
    // The lookup order is localconfig by full path, then localconfig by short name, then general
    // by full path, then general by short name. The first hit wins, so localconfig definitions
    // override general ones.
    Object dsObj = mLocalconfigDSMap.get(pDataSource);
    if (dsObj != null){
      return ((DatasourceConfig)dsObj).getJNDIName();
    }    

    dsObj = mLocalconfigDSMapNoPath.get(pDataSource);
    if (dsObj != null){
      return ((DatasourceConfig)dsObj).getJNDIName();
    }    
    
    dsObj = mGeneralDSMap.get(pDataSource);
    if (dsObj != null){
      return ((DatasourceConfig)dsObj).getJNDIName();
    }

    dsObj = mGeneralDSMapNoPath.get(pDataSource);
    if (dsObj != null){
      return ((DatasourceConfig)dsObj).getJNDIName();
    }

    return null;
  }  

  /**
   * Tests whether the first file passed in is a child of the second file
   * passed in.
   *
   * @param pPotentialChild The file that should or shouldn't be a child of
   * <code>pPotentialParent</code>
   * @param pPotentialParent The file that should or shouldn't be the parent
   * of <code>pPotentialChild</code>
   *
   * @return true if <code>pPotentialChild</code> is a child of 
   * <code>pPotentialParent</code>, false if not
   */
  protected boolean isAChildOf(File pPotentialChild, File pPotentialParent){

    // This walks up the parent chain of the path as written. A relative path stops at its first
    // segment and never reaches an absolute parent.
    if (pPotentialChild.getParentFile() == null){
      return false;
    }
    else if (pPotentialChild.getParentFile().equals(pPotentialParent)){
      return true;
    }
    else {
      return isAChildOf(pPotentialChild.getParentFile(), pPotentialParent);
    }
  }

  /**
   * Test whether the passed in file is the "localconfig" directory.
   * This is done by checking whether the files absolute path ends
   * with the String "localconfig".
   *
   * @param pDir The file to test
   *
   * @return true if the file's absolute path ends with "localconfig"
   * false if not.
   */
  protected boolean isLocalconfig(File pDir){
    if (pDir == null){
      return false;
    }

    String path = pDir.getAbsolutePath();
    // Any name ending in "localconfig" matches, "mylocalconfig" included.
    if (path.endsWith("localconfig")){
      return true;
    }
    else {
      return false;
    }
  }

/**
 * JBoss-specific
 * Internal method called to iterate over the files in a
 * source directory and migrate them to the destination directory
 */
protected void iterateOverFiles
    ( File pDirectory, 
      int pLevel,
      String pSubpath )
    throws Exception {
    // Each file is dispatched by name and each directory is copied, then recursed into. pSubpath
    // is the path below the root and starts and ends with a separator: "/" at the root, "/home/"
    // one level down.
    if (pDirectory.exists()) {
      File[] children = pDirectory.listFiles();
      for (int i = 0; i < children.length; i++) {
        if (children[i].isFile()) {
          // These are set first because the processors read them for log text and component paths.
          mCurrentFile = children[i];
          mCurrentFileIsJar = false;
          mCurrentJarEntry = null;
          if (children[i].getName().endsWith(".jsp") || 
              children[i].getName().endsWith(".jspf")) {
            processJspFile(children[i], pSubpath);
          }
          else if (children[i].getName().endsWith(".jar")) {
            mCurrentFileIsJar = true;
            processJarFile(children[i], pSubpath);
          }
          else if (children[i].getName().equals("web.xml")) {
            processWebXMLFile(children[i], pSubpath);
          }
          else if (children[i].getName().endsWith("J2EEContainer.properties")) {
              // This branch must stay ahead of the ".properties" test. Otherwise container files
              // would be scanned as data sources and their applications never recorded.
              processJ2EEContainerFile(children[i], pSubpath);
          }
          else if (children[i].getName().endsWith(".properties")) {
            processDataSourceFile(children[i], pSubpath);
          }
          else {
            copyFile(children[i], pSubpath);
          }
        }
        if (children[i].isDirectory()) {
          if (mVerboseOutput) System.out.println("" + children[i].getCanonicalPath());
          // This is a flag, not a depth. It is set on entering a directory whose path ends in
          // "localconfig" and cleared on leaving it, so every component found below is filed in
          // the localconfig tables.
          if (isLocalconfig(children[i])){
            mScanningLocalconfig = true;
          }
          // MANIFEST.MF TAGGING
          // Check whether MANIFEST.MF exists
          String manifestPath = children[i].getCanonicalPath().concat(
              File.separator + "META-INF" + File.separator + "MANIFEST.MF");
          // The key is the directory's canonical path plus META-INF/MANIFEST.MF. It must equal the
          // canonical path that copyFile records for that same file, or writeManifestFiles finds
          // no destination.
          if ((new File(manifestPath)).exists()) {
            // The top of the stack is the innermost enclosing manifest, and
            // J2EEContainer.properties files found during the descent are attached to it.
            mManifestStack.push(manifestPath);
          }
          String subpath = pSubpath + children[i].getName() + File.separator;
          // The destination directory is made before descending, so the children's copies have
          // somewhere to go.
          copyDirectory(children[i], pSubpath);
          iterateOverFiles(children[i], pLevel+1, subpath);
          // The entry is popped only when the top is this directory's own entry, so a directory
          // without a manifest leaves its parent's entry in place.
          if (!mManifestStack.empty() && manifestPath.equals(mManifestStack.peek())) {
            mManifestStack.pop();
          }
          if (isLocalconfig(children[i])){
            mScanningLocalconfig = false;
          }
        }
      }
    }
  }

/**
 * JBoss-specific
 */
protected void iterateOverRootDir()
    throws Exception {

    try {
      // MANIFEST.MF TAGGING
      // Check whether MANIFEST.MF exists
      String manifestPath = getRootDirectory().getCanonicalPath().concat(
          File.separator + "META-INF" + File.separator + "MANIFEST.MF");
      // The root's own manifest is pushed so that files directly under the root attach to it.
      if ((new File(manifestPath)).exists()) {
        mManifestStack.push(manifestPath);
      }
      
      // The root subpath is a lone separator, so destinations become the new root, then "/", then
      // the name.
      iterateOverFiles(getRootDirectory(), 0, File.separator);
      
      if (!mManifestStack.empty() && manifestPath.equals(mManifestStack.peek())) {
        mManifestStack.pop();
      }
    }
    catch (Exception e){
      throw e;
    }
  }
  
/**
 * Takes in a String in the form:
 *  "/home/dynamo/server/localconfig/mypath/component.properties"
 *   or
 *   "jar:/home/dynamo/server/localconfig/server.jar::com/foo/MyComp.properties"
 * and transforms it into
 *  "/mypath/component"
 *
 * @param pPath The String to transform
 * @return The transformed String
 */
  protected String getComponentPath(String pPath)
  {
    // Backslashes are turned into "/" first so Windows paths match. A "::" marks a jar entry, and
    // everything after it is kept. Otherwise the text after the last "config/" is kept; that also
    // matches "localconfig/". If neither is found, the whole path is kept. For example,
    // ".../server.jar::com/foo/MyComp.properties" gives "/com/foo/MyComp".
    if (pPath == null){
      return null;
    }

    String componentPath = null;
    // fix the path
    componentPath = pPath.replace('\\', '/');

    // find the "config" directory so we can slice out the component
    // portion of the path
    int configIndex = componentPath.lastIndexOf("::");
    if (configIndex >= 0 ){
      configIndex += 2;
    }
    else {
      configIndex = componentPath.lastIndexOf("config/");
      if (configIndex >= 0){
        configIndex += 7;
      }
    }
    if (configIndex == -1){
      configIndex = 0;
    }

    componentPath = componentPath.substring(configIndex);
    // replaceAll takes a regular expression, so the dot matches any character, and every
    // occurrence is removed, not only the suffix.
    componentPath = componentPath.replaceAll(".properties", "");

    // need to add "/" to front if it's not there
    if (!componentPath.startsWith("/")){
      componentPath = "/" + componentPath;
    }

    return componentPath;
  }
  
  /**
   * Converts the path using the system's directory separator
   * @param pPath The path to convert
   * @return The converted path
   */
  protected String normalizePath(String pPath){
    String path = pPath;
    // For example, on Windows "C:/x/home/localconfig/Foo.properties" becomes
    // "C:\x\home\localconfig\Foo.properties".
    if (File.separator.equals("/")){
      path = pPath.replace('\\', '/');
    }
    else {
      path = pPath.replace('/', '\\');
    }
    return path;
  }  

  /**
   * This method parses the command-line args for valid inputs.
   * The arguments and their meanings are as follows:
   * <p>
   * <ul>
   * <li>a single path argument that represents the directory
   * that the program was run from</li>
   * <li>a single path argument that represents the selected directory
   * to migrate, e.g.
   * "/home/dynamo/ATG/ATG2004.3"</li>
   * <li>"-d" followed by a single path argument that represents the
   * path of the directory where the results of the migration will be
   * placed</li>
   * <li>"-j" followed by a single path argument that represents the
   * path of the JBoss server directory</li>
   * <li>"-v" to set error messages to verbose</li>
   * </ul>
   * <p>
   *
   * @param pArgs The command-line arguments that were entered to call this main()
   *
   * @return true if the command-line was successfully parsed, or false if it wasn't.
   */
  protected boolean parseCommandLineArgs(String[] pArgs){

    // The first two arguments are positional whatever they contain, so options are accepted only
    // from the third onward.
    for (int i = 0; i < pArgs.length; i++){
      if (i == 0){
        setWorkingDirectory(pArgs[i]);
      }
      else if (i == 1){
        String rootDirName = null;
        setSelectedDirectoryName(pArgs[i]);
        if (getSelectedDirectoryName().endsWith(File.separator)){
          setSelectedDirectoryName(getSelectedDirectoryName().substring(0, getSelectedDirectoryName().length() - 1));
        }
        // A name is absolute if it starts with the separator or has a drive colon at index 1, as
        // in "C:\...". Relative names are appended to the working directory with no separator
        // inserted, so the working directory must end with one: "/home/me/" + "ATG" gives
        // "/home/me/ATG".
        if (!getSelectedDirectoryName().startsWith(File.separator) &&
            !(getSelectedDirectoryName().indexOf(':') == 1)){
          rootDirName = "" + getWorkingDirectory() + getSelectedDirectoryName();
        }
        else {
          rootDirName = getSelectedDirectoryName();
        }
        setRootDirectory(new File(rootDirName));

        if (!getRootDirectory().exists()){
          return false;
        }
      }
      else if (pArgs[i].equals("-d") && i + 1 < pArgs.length){
        // A following value that starts with "-" is taken to mean the value is missing.
        if (pArgs[i + 1].startsWith("-")){
          System.out.println("Error: No destination directory specified");
          return false;
        }
        String destinationName = pArgs[i + 1];
        if (!destinationName.startsWith(File.separator) &&
            !(destinationName.indexOf(":") == 1)){
          destinationName = "" + getWorkingDirectory() + destinationName;
        }
        setNewRootDirectoryName(destinationName);
        i++;
      }
      else if (pArgs[i].equals("-j") && i + 1 < pArgs.length){
        if (pArgs[i + 1].startsWith("-")){
          System.out.println("Error: No JBoss server directory specified");
          return false;
        }
        String jbossDirName = pArgs[i + 1];
        if (!jbossDirName.startsWith(File.separator) &&
            !(jbossDirName.indexOf(":") == 1)){
          jbossDirName = "" + getWorkingDirectory() + jbossDirName;
        }
        setJBossServerDirectory(new File(jbossDirName));
        if (!getJBossServerDirectory().exists()){
          return false;
        }
        i++;
      }
      else if (pArgs[i].equals("-v")){
        mVerboseOutput = true;
      }
      else {
        // A trailing "-d" or "-j" with no value also lands here.
        System.out.println("Error: Invalid argument: " + pArgs[i]);
        return false;
      }
    }

    return true;
  }

  /**
   * Prints out the entire DOM tree that is passed in
   *
   * @param pDoc The DOM document to print out
   */
  protected void printDocument(Document pDoc){
    Element docElem = pDoc.getDocumentElement();
    printElement(docElem, 0);
  }

  protected void printElement(Node pNode, int pIndent){
    String indent = "";
    for (int i = 0; i < pIndent; i++){
      indent += "  ";
    }
    mLogStream.println("" + indent + "<" + pNode.getNodeName() + ">");
    NodeList childNodes = pNode.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++){
      // Each level adds 2 to pIndent, and each unit is two spaces, so each nesting level adds four
      // spaces. Text nodes print as "<#text>".
      printElement(childNodes.item(i), pIndent + 2);
    }
    mLogStream.println(""+ indent + "</" + pNode.getNodeName() + ">");
  }

  /**
   * This function copies the source File passed in to the new destination
   * directory and inspects it for data source configurations, which are
   * recorded in the data source tables.
   *
   * @param pSourceFile File to scan
   * @param pSubpath Subpath where file was located in original ATG directory
   *
   * @exception IOException A problem occurred which prevented reading of the
   * source file or writing of changes to the destination file
   */
  protected void processDataSourceFile(File pSourceFile, String pSubpath)
    throws IOException {
    if (pSourceFile == null){
      return;
    }

    String fileName = getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName();

    InputStream inStream = null;
    FileOutputStream fileOutStream = null;

    try {
      // make sure file exists and access the file
      inStream = new FileInputStream(pSourceFile);
      fileOutStream = new FileOutputStream(fileName);

      // need to make two passes over this input stream
      // this one processes the datasource file
      processDataSourceFile(inStream, fileOutStream);

      // copy the input stream
      inStream.close();
      inStream = new FileInputStream(pSourceFile);
      // Properties.load consumed the first stream, so the bytes are copied from a fresh one. The
      // destination keeps the file byte for byte, comments and order included.
      copyStream(inStream, fileOutStream);
    }
    catch (IOException e) {
      throw e;
    }
    finally {
      try {
        fileOutStream.close();
        inStream.close();
      }
      catch (IOException e) {
        throw e;
      }
    }
  }

  /**
   * Scans the InputStream for data sources and JT data sources
   * and records them in the data source tables.
   *
   * @param pInputStream InputStream to "inspect"
   * @param pOutputStream OutputStream to write changed data to
   */
  protected void processDataSourceFile(InputStream pInputStream, OutputStream pOutputStream)
    throws IOException {

    if (pInputStream == null){
      return;
    }

    // Checks below run in order and the first match wins: FakeXA by file name or $class, then any
    // file with all four of driver, URL, user and password, then a JT data source by name or
    // $class. A JT file that also has all four keys is therefore recorded as a plain data source.
    Properties props = new Properties();
    // load the file into a Properties object
    props.load(pInputStream);

    String fileName = null;
    String displayName = null;
    // Jar entries are named "jarPath::entry" so that getComponentPath keeps only the entry path.
    if (mCurrentFileIsJar) {
      fileName = mCurrentJarEntry;
      displayName = mCurrentFile.getAbsolutePath() + "::" + fileName;
    }
    else {
      fileName = mCurrentFile.getAbsolutePath();
      displayName = fileName;
    }
    // use properties file to determine the type (XA or Non-XA)
    // NOTE:  still have to check file name to determine JTA
    if (fileName.endsWith("FakeXADataSource.properties") ||
        FAKE_XA_CLASS_NAME.equals(props.getProperty("$class"))) {
      mLogStream.println("found datasource " + displayName);
      mLogStream.println("  " + getComponentPath(displayName));
        // createDataSource returns null when any of the four keys is missing, and
        // sortDatasourceConfig then drops the config, so such a file is logged but not recorded.
        DatasourceConfig config = createDataSource(props);
        // update or add the datasource reference in the appropriate part of the table
        sortDatasourceConfig(getComponentPath(displayName), config);
      }
    else if (props.getProperty("driver") != null &&
        props.getProperty("URL") != null &&
        props.getProperty("user") != null &&
        props.getProperty("password") != null ){
      mLogStream.println("found datasource " + displayName);
      mLogStream.println("  " + getComponentPath(displayName));
        DatasourceConfig config = createDataSource(props);
      // update or add the datasource reference in the appropriate part of the table
      sortDatasourceConfig(getComponentPath(displayName), config);
    }
    // check if it's a JTA data source
    else if (fileName.endsWith("JTDataSource.properties") ||
        JT_DATASOURCE_CLASS_NAME.equals(props.getProperty("$class"))) {
      mLogStream.println("found jt datasource " + displayName);
      mLogStream.println("  " + getComponentPath(displayName));
      MonitoredDatasourceConfig config = new MonitoredDatasourceConfig();
      config.setDataSource(props.getProperty("dataSource"));
      // update or add the datasource reference in the appropriate part of the table
      if (config.getDataSource() != null){
        // A JT data source without a dataSource property is logged but not recorded.
        sortMonitoredDatasourceConfig(getComponentPath(displayName), config);
      }
    }
  }
  
  /**
   * JBoss-specific method
   * Records the applications named in the file for the
   * current MANIFEST.MF
   * 
   * @param pInputStream InputStream to "inspect"
   * @param pOutputStream OutputStream to write changed data to
   */
  protected void processJ2EEContainerFile(InputStream pInputStream, OutputStream pOutputStream)
    throws IOException {

    if (pInputStream == null){
      return;
    }

    Properties props = new Properties();
    // load the file into a Properties object
    props.load(pInputStream);
    
    // "applications+" takes precedence over "applications". The whole value is stored as one
    // string, not split into names.
    String appsString = props.getProperty("applications+");
    if (appsString == null) {
      appsString = props.getProperty("applications");
    }
    // Get stack of current MANIFEST.MF
    String manifestPath = null;
    if (!mManifestStack.empty()) {
      manifestPath = (String)mManifestStack.peek();      
    }
    // Without an enclosing manifest there is nowhere to attach the applications, so nothing is
    // recorded.
    if ((appsString != null) && (manifestPath != null)) {
      String fileName = null;
      String displayName = null;
      if (mCurrentFileIsJar) {
        fileName = mCurrentJarEntry;
        displayName = mCurrentFile.getAbsolutePath() + "::" + fileName;
      }
      else {
        fileName = mCurrentFile.getAbsolutePath();
        displayName = fileName;
      }
      mLogStream.println("found J2EE application : " + fileName + " = " + appsString + 
          " for current MANIFEST.MF located at: " + manifestPath);
      // Add to ApplicationNamespace list
      Set appSet = (Set)mManifestMap.get(manifestPath);
      if (appSet == null) {
        appSet = new HashSet();
        mManifestMap.put(manifestPath, appSet);
      }
      // Identical strings found under the same manifest collapse into one set entry.
      appSet.add(appsString);
    }
  }

  /**
   * This function copies a J2EEContainer properties file to the
   * destination directory and records the applications it names.
   *
   * @param pSourceFile File to scan
   * @param pSubpath Subpath where file was located in original ATG directory
   *
   * @exception IOException A problem occurred which prevented reading of the
   * source file or writing of changes to the destination file
   */
  protected void processJ2EEContainerFile(File pSourceFile, String pSubpath)
    throws IOException {
    
    if (pSourceFile == null){
      return;
    }

    String fileName = getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName();

    InputStream inStream = null;
    FileOutputStream fileOutStream = null;

    try {
      // make sure file exists and access the file
      inStream = new FileInputStream(pSourceFile);
      fileOutStream = new FileOutputStream(fileName);

      // need to make two passes over this input stream
      // this one processes the container file
      processJ2EEContainerFile(inStream, fileOutStream);

      // copy the input stream
      inStream.close();
      inStream = new FileInputStream(pSourceFile);
      // As with data source files, a fresh stream is needed here because the first was consumed by
      // Properties.load.
      copyStream(inStream, fileOutStream);
    }
    catch (IOException e) {
      throw e;
    }
    finally {
      try {
        fileOutStream.close();
        inStream.close();
      }
      catch (IOException e) {
        throw e;
      }
    }
    
  }

  /**
   * This function copies the source jar file passed in to the destination
   * directory and iterates over the contents of all the files in
   * the jar file.  JSP files are migrated, properties files are
   * checked for data source and J2EE container configurations and
   * web.xml files are checked for the page filter and Nucleus servlet.
   * All other entries are copied without changes.
   *
   * @param pSourceFile File to scan
   * @param pSubpath Subpath where file was located in original ATG directory
   *
   * @exception IOException A problem occurred which prevented reading of the
   * source file or writing of changes to the destination file
   * @exception ZipException The file entry couldn't be copied
   * @exception Exception Any general exception occurred during parsing of the
   * source file or writing of the destination file.
   */
  protected void processJarFile(File pSourceFile, String pSubpath)
    throws IOException, ZipException, Exception {

    if (pSourceFile == null){
      return;
    }

    // create the new, modified Jar file in the destination dir
    File outJar = new File(getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName());
    // The destination is created before the length check, so a zero-length source jar still yields
    // a zero-length copy.
    outJar.createNewFile();

    // JBoss-specific
    // Check if file is empty, skip if true
    if (pSourceFile.length() < 1) {
      // JarFile rejects a zero-length file with a ZipException. Skipping it keeps one empty jar
      // from ending the run.
      return;
    }

    // find all child files and parse them, if necessary
    JarFile jar = new JarFile(pSourceFile);
    Enumeration entries = null;
    FileOutputStream outFileStream = null;
    JarOutputStream jarOutStream = null;

    try {
      outFileStream = new FileOutputStream(outJar);
      jarOutStream = new JarOutputStream(outFileStream);
      for(entries = jar.entries(); entries.hasMoreElements();) {
        // get the next child entry
        JarEntry entry = (JarEntry)entries.nextElement();
        // This is set per entry so that log messages and component paths name the entry being
        // processed.
        mCurrentJarEntry = entry.getName();

          // properties, JSP and web.xml entries are processed before
          // being written to the new jar
          if (entry.getName().endsWith(".properties") ||
              entry.getName().endsWith(".jsp") ||
              entry.getName().endsWith(".jspf") ||
              entry.getName().equals("web.xml") ||
              entry.getName().endsWith("/web.xml")){
          InputStream inStream = null;
          InputStreamReader inReader = null;
          BufferedReader zipReader = null;
          ByteArrayOutputStream byteStream = null;
          OutputStreamWriter byteWriter = null;
          BufferedWriter writer = null;

          try {
            inStream = jar.getInputStream(entry);
            inReader = new InputStreamReader(inStream);
            zipReader = new BufferedReader(inReader);

            byteStream = new ByteArrayOutputStream();
            byteWriter = new OutputStreamWriter(byteStream);
            writer = new BufferedWriter(byteWriter);

            if (entry.getName().endsWith(".jsp") ||
                entry.getName().endsWith(".jspf")){
              replaceStringsInJsp(zipReader, writer, pSourceFile.getAbsolutePath() + ":" + entry.getName());
            }
            else if (entry.getName().endsWith("J2EEContainer.properties")) {
              // Properties.load consumes the entry stream, so the stream is reopened and the raw
              // bytes are copied into the new entry unchanged.
              processJ2EEContainerFile(inStream, byteStream);
              // reload input stream after analysis and copy to ByteArray
              inStream = jar.getInputStream(entry);
              inReader = new InputStreamReader(inStream);
              zipReader = new BufferedReader(inReader);
              copyStream(inStream, byteStream);
            }
            // JBoss-properties
            else if (entry.getName().endsWith(".properties")){
              processDataSourceFile(inStream, byteStream);
              // reload input stream after analysis and copy to ByteArray
              inStream = jar.getInputStream(entry);
              inReader = new InputStreamReader(inStream);
              zipReader = new BufferedReader(inReader);
              copyStream(inStream, byteStream);
            }
            else {
              processWebXMLFile(inStream, byteStream);
            }
            
            // JSP output arrives through the writer chain and must be flushed into byteStream
            // before its bytes are read. The other branches write to byteStream directly.
            writer.flush();
            // get the bytes from the byte array, put them in the zip
            byte[] zipBytes = byteStream.toByteArray();
            // create the new entry for the output file
            jarOutStream.putNextEntry(new ZipEntry(entry.getName()));
            // Only the name is carried over from the source entry. Time and compression method
            // take the output stream's defaults.
            jarOutStream.write(zipBytes);
            jarOutStream.closeEntry();
          }
          catch (ZipException e){
            boolean ignoreZipException = false;
            if (e != null && e.getMessage() != null){
              // JarOutputStream rejects a second entry with an already written name, with a
              // message starting "duplicate entry". That entry is skipped and the first copy is
              // kept. Any other ZipException ends the run.
              if (e.getMessage().startsWith(IGNORABLE_ZIP_EXCEPTION_MESSAGE)){
                ignoreZipException = true;
              }
            }

            if (!ignoreZipException){
              throw e;
            }
          }
          catch (IOException e){
            throw e;

          }
          catch (Exception e){
            throw e;
          }
          finally {
            try {
              writer.close();
              byteWriter.close();
              byteStream.close();
              zipReader.close();
              inReader.close();
              inStream.close();
            }
            catch (IOException e){
              throw e;
            }
          }
        }
        // else copy the file without changes
        else {
          InputStream inStream = null;

          try {
            inStream = jar.getInputStream(entry);
            jarOutStream.putNextEntry(new ZipEntry(entry.getName()));
            byte [] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = inStream.read(buffer)) >= 0){
              jarOutStream.write(buffer, 0, bytesRead);
            }
            jarOutStream.closeEntry();
          }
          catch (ZipException e){
            boolean ignoreZipException = false;
            if (e != null && e.getMessage() != null){
              if (e.getMessage().startsWith(IGNORABLE_ZIP_EXCEPTION_MESSAGE)){
                ignoreZipException = true;
              }
            }

            if (!ignoreZipException){
              throw e;
            }
          }
          catch (IOException e) {
            throw e;
          }
          finally {
            try {
              inStream.close();
            }
            catch (IOException e){
              throw e;
            }
          }
        }
      }
    }
    catch (ZipException e){
      throw e;
    }
    catch (IOException e) {
      throw e;
    }
    finally {
      try {
        jarOutStream.close();
        outFileStream.close();
        jar.close();
      }
      catch (IOException e){
        throw e;
      }
    }
  }

  /**
   * This function copies a JSP file to the destination directory,
   * migrating its contents with <code>replaceStringsInJsp()</code>.
   *
   * @param pSourceFile File to scan
   * @param pSubpath Subpath where file was located in original ATG directory
   *
   * @exception IOException A problem occurred which prevented reading of the
   * source file or writing of changes to the destination file
   */
  protected void processJspFile(File pSourceFile, String pSubpath)
    throws IOException {

    if (pSourceFile == null){
      return;
    }

    String fileName = getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName();
    File destinationFile = new File(fileName);
    FileWriter fileOut = null;
    FileReader fileIn = null;
    BufferedReader reader = null;
    BufferedWriter writer = null;

    try {
      // create the file in the destination directory
      destinationFile.createNewFile();

      // FileReader and FileWriter use the platform default charset for both sides.
      fileOut = new FileWriter(destinationFile);
      fileIn = new FileReader(pSourceFile);
      reader = new BufferedReader(fileIn);
      writer = new BufferedWriter(fileOut);
      replaceStringsInJsp(reader, writer, pSourceFile.getAbsolutePath());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    finally {
      try {
        // close the output file
        writer.flush();
        fileOut.flush();
        fileOut.close();
        reader.close();
        fileIn.close();
      }
      catch (IOException e){
        e.printStackTrace();
      }
    }
  }
  
  /**
   * This method checks the web.xml file for a "Page Filter"
   * and a "Nucleus" servlet.  Whichever of these is not found
   * will be added to the XML file.
   *
   * @param pInputStream The web.xml file to check
   * @param pOutputStream Where the updated web.xml file will be written
   *
   * @exception Exception Couldn't parse the file
   */
  public void processWebXMLFile(InputStream pInputStream, OutputStream pOutputStream)
    throws IOException, Exception {

    // setFeature throws ParserConfigurationException when the parser lacks a feature. The File
    // overload then copies the file unchanged.
    DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
    // don't resolve external entities or load external DTDs
    dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

    boolean hasPageFilter = false;
    boolean hasNucleusServlet = false;
    // The handler only logs. A fatal error still makes parse throw.
    docBuilder.setErrorHandler(new MigrationErrorHandler(mLogStream));
    Document doc = docBuilder.parse(pInputStream);
    Element docElement = doc.getDocumentElement();

    // first, loop through the filters until we find a page filter
    // this is not optimal, but we don't expect a lot of web.xml files to
    // have large numbers of filters, so it's not egregious.
    NodeList filterNodes = doc.getElementsByTagName("filter");
    for (int i = 0; i < filterNodes.getLength() && hasPageFilter == false; i++){
      Node filterNode = filterNodes.item(i);
      // loop through the array looking for the one whose filter-class
      // is atg.filter.dspjsp.PageFilter
      if (filterNode.hasChildNodes()){
        NodeList childNodes = filterNode.getChildNodes();
        boolean filterClassMatch = false;
        for (int j = 0; j < childNodes.getLength() && hasPageFilter == false; j++){
          Node childNode = childNodes.item(j);
          if (childNode.getNodeName().equals("filter-class")){
            // The class name must be the exact text of the first child. Whitespace around it, or a
            // comment before it, makes it not match, and the filter then counts as missing.
            if (childNode.hasChildNodes() &&
                childNode.getFirstChild().getNodeValue().equals("atg.filter.dspjsp.PageFilter")){
              filterClassMatch = true;
            }
          }
        }

        if (filterClassMatch){
          hasPageFilter = true;
        }
      }
    }

    // next, loop through the servlets until we find a nucleus servlet
    // this is not optimal, but we don't expect a lot of web.xml files to
    // have large numbers of servlets, so it's not egregious.
    NodeList servletNodes = doc.getElementsByTagName("servlet");
    for (int i = 0; i < servletNodes.getLength() && hasNucleusServlet == false; i++){
      Node servletNode = servletNodes.item(i);
      // loop through the array looking for the one whose servlet-class
      // is atg.nucleus.servlet.NucleusServlet
      if (servletNode.hasChildNodes()){
        NodeList childNodes = servletNode.getChildNodes();
        boolean servletClassMatch = false;
        for (int j = 0; j < childNodes.getLength() && hasNucleusServlet == false; j++){
          Node childNode = childNodes.item(j);
          if (childNode.getNodeName().equals("servlet-class")){
            // The same exact-text rule as filter-class applies here.
            if (childNode.hasChildNodes() &&
                childNode.getFirstChild().getNodeValue().equals("atg.nucleus.servlet.NucleusServlet")){
              servletClassMatch = true;
            }
          }
        }

        if (servletClassMatch){
          hasNucleusServlet = true;
        }
      }
    }

    Element filterElem = null;
    Node insertBeforeNode = null;
    if (hasPageFilter == false){
      filterElem = doc.createElement("filter");
      Element filterNameElem = doc.createElement("filter-name");
      Text filterNameText = doc.createTextNode("PageFilter");
      filterNameElem.appendChild(filterNameText);
      filterElem.appendChild(filterNameElem);

      Element filterClassElem = doc.createElement("filter-class");
      Text filterClassText = doc.createTextNode("atg.filter.dspjsp.PageFilter");
      filterClassElem.appendChild(filterClassText);
      filterElem.appendChild(filterClassElem);

      // find the proper area to place this <filter> element (according to the web-app DTD)
      insertBeforeNode = findFirstAfterNode(doc, "filter");
      if (insertBeforeNode != null){
        docElement.insertBefore(filterElem, insertBeforeNode);
      }
      else {
        docElement.appendChild(filterElem);
      }

      Element filterMappingElem = doc.createElement("filter-mapping");
      Element filterMappingNameElem = doc.createElement("filter-name");
      Text filterMappingNameText = doc.createTextNode("PageFilter");
      filterMappingNameElem.appendChild(filterMappingNameText);
      filterMappingElem.appendChild(filterMappingNameElem);

      Element urlPatternElem = doc.createElement("url-pattern");
      Text urlPatternText = doc.createTextNode("*.jsp");
      urlPatternElem.appendChild(urlPatternText);
      filterMappingElem.appendChild(urlPatternElem);

      // find the proper area to place this <filter-mapping> element (according to the web-app DTD)
      insertBeforeNode = findFirstAfterNode(doc, "filter-mapping");
      // This runs after the new filter was inserted. The search starts past "filter-mapping", so
      // the new filter is never chosen and the mapping lands after it.
      if (insertBeforeNode != null){
        docElement.insertBefore(filterMappingElem, insertBeforeNode);
      }
      else {
        docElement.appendChild(filterMappingElem);
      }
    }

    Element servletElem = null;
    insertBeforeNode = null;
    if (hasNucleusServlet == false){
      servletElem = doc.createElement("servlet");
      Element servletNameElem = doc.createElement("servlet-name");
      Text servletNameText = doc.createTextNode("Nucleus");
      servletNameElem.appendChild(servletNameText);
      servletElem.appendChild(servletNameElem);

      Element servletClassElem = doc.createElement("servlet-class");
      Text servletClassText = doc.createTextNode("atg.nucleus.servlet.NucleusServlet");
      servletClassElem.appendChild(servletClassText);
      servletElem.appendChild(servletClassElem);

      Element loadOnStartupElem = doc.createElement("load-on-startup");
      Text loadOnStartupText = doc.createTextNode("1");
      loadOnStartupElem.appendChild(loadOnStartupText);
      servletElem.appendChild(loadOnStartupElem);

      // find the proper area to place this <servlet> element (according to the web-app DTD)
      insertBeforeNode = findFirstAfterNode(doc, "servlet");
      if (insertBeforeNode != null){
        docElement.insertBefore(servletElem, insertBeforeNode);
      }
      else {
        docElement.appendChild(servletElem);
      }
    }

    String currentFileName = mCurrentFile.getAbsolutePath()
      + (mCurrentFileIsJar ? (":" + mCurrentJarEntry) : "");
    if (hasPageFilter && hasNucleusServlet)
      mLogStream.println("" + currentFileName + " has page filter etc.");
    else
      mLogStream.println("" + currentFileName + " DOES NOT HAVE page filter etc.");

    // Write the tree back out to the destination file - need to preserve the DOCTYPE
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer serializer = tFactory.newTransformer();
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
    serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    // The DOCTYPE is always written with the 2.3 identifiers, whatever the input declared, so the
    // document matches the element order used above.
    serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, WEB_APP_PUBLIC_DOCTYPE);
    serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, WEB_APP_SYSTEM_DOCTYPE);
    serializer.transform(new DOMSource(doc), new StreamResult(pOutputStream));
  }

  /**
   * This method checks the web.xml file for a "Page Filter"
   * and a "Nucleus" servlet.  Whichever of these is not found
   * will be added to the XML file.  If the file can't be processed,
   * it is copied unchanged.
   *
   * @param pSourceFile The web.xml file to check
   * @param pSubpath The subpath for the web.xml file in the destination directory
   *
   * @exception Exception Couldn't parse the file
   */
  public void processWebXMLFile(File pSourceFile, String pSubpath)
    throws IOException, Exception {

    FileInputStream fileIn = null;
    FileOutputStream fileOut = null;

    String fileName = getNewRootDirectory().getAbsolutePath() + pSubpath + pSourceFile.getName();
    try{
      File destinationFile = new File(fileName);
      destinationFile.createNewFile();
      fileIn = new FileInputStream(pSourceFile);
      fileOut = new FileOutputStream(destinationFile);
      processWebXMLFile(fileIn, fileOut);
    }
    catch (Exception e){
      mLogStream.println("ERROR processing web.xml file: " + pSourceFile.getAbsolutePath()
        + ". File will be copied and not modified.");
      // copyFile opens a new stream on the same destination path. That truncates whatever the
      // failed attempt had written before the unchanged copy goes in.
      copyFile(pSourceFile, pSubpath);
    }
    finally {
      try {
        fileOut.flush();
        fileOut.close();
        fileIn.close();
      }
      catch (IOException e) {
        throw e;
      }
    }
  }
  
  /**
   * This method wraps the expressions cast to
   * <code>(DynamoHttpServletRequest)</code> in calls to
   * <code>ServletUtil.getDynamoRequest()</code>, then passes the result
   * through <code>FindJspErrors</code> to the writer.
   *
   * @param pReader File to read from
   * @param pWriter File to write to
   * @param pSourceFilePath Path of the file being migrated
   *
   * @exception IOException A problem occurred while reading from or writing to
   * a file
   */
  public void replaceStringsInJsp(BufferedReader pReader, BufferedWriter pWriter, String pSourceFilePath)
    throws IOException {

    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    OutputStreamWriter outWriter = new OutputStreamWriter(byteOut);
    BufferedWriter buffOutWriter = new BufferedWriter(outWriter);
    
    // write each line in the input reader to the writer while scanning for
    // DynamoHttpServletRequest casts
    String currentLine = null;
    while ((currentLine = pReader.readLine()) != null){

      // find "DynamoHttpServletRequest", then try to make sure matching parenthesis are found
      // (might find them in a different line) then strip out the following parenthesis area.
      // do find-and-replace
      // create a new Reader w/the data to use the findJspErrors code
      int index = 0;
      String match1 = "(DynamoHttpServletRequest)";

      // Each cast found is kept, and a wrapped copy of its operand is written after it. For
      // example, "(DynamoHttpServletRequest)foo.get(a,b);" becomes "(DynamoHttpServletRequest)
      // ServletUtil.getDynamoRequest(foo.get(a,b));".
      while ((index = currentLine.indexOf(match1, index)) != -1){

        String preLine = currentLine.substring(0, index);
        buffOutWriter.write(preLine);
        buffOutWriter.write(match1 + " ");
        // find the end of the cast expression by scanning for the parentheses
        // that correspond to the method invocation
        String postLine = currentLine.substring(index + match1.length());
        String expression = "";
        // need to find an occurrence of ";" or "," or more parenthesis
        boolean expressionComplete = false;
        int expEnd = 0;
        // Zero or a negative result means no end was found in postLine, and a negative one that
        // some "(" are still open. That text is kept and the next input line is scanned with the
        // carried count, so one expression can span and consume several lines.
        while (expressionComplete == false){
          expEnd = findExpressionEnd(postLine, expEnd);

          // scan the rest of the line and the next one to find the end of the expression
          if (expEnd <= 0){
            expression = expression.concat(postLine);
            postLine = pReader.readLine();
            // At the end of the input the expression ends with the text read so far.
            if (postLine == null){
              postLine = "";
              expEnd = 1;
              expressionComplete = true;
            }
          }
          else {
            // Using expEnd - 1 leaves the terminator out of the expression; it stays in postLine
            // and is written after the wrapped call.
            expression = expression.concat(postLine.substring(0, expEnd - 1));
            expressionComplete = true;
          }
        }

        buffOutWriter.write("ServletUtil.getDynamoRequest(" + expression + ")");

        // back where we started, reinitialize variables
        currentLine = postLine.substring(expEnd - 1);
        // Scanning restarts on the remainder from position 0, so a second cast on the same line is
        // handled on the next turn of the loop.
        index = 0;
      }

      buffOutWriter.write(currentLine);
      // newLine() writes the platform separator, so output lines end with it whatever the input
      // used, and the last line always gets one.
      buffOutWriter.newLine();
    }

    buffOutWriter.flush();
    outWriter.flush();
    byteOut.flush();
    
    // The rewritten text is buffered in full and re-read with the default charset, the same one
    // used to encode it. FindJspErrors then writes the final text to pWriter.
    ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
    InputStreamReader inReader = new InputStreamReader(byteIn);
    FindJspErrors.analyzeReader(pSourceFilePath, inReader, pWriter);
    
    buffOutWriter.close();
    outWriter.close();
    byteOut.close();
    inReader.close();
    byteIn.close();
  }

  /**
   * Used to drive the migration process.
   */
  public void run() {

    long startTime = System.currentTimeMillis();
    // Both the working directory and the selected directory must be given.
    if (getArgs() == null || getArgs().length < 2) {
      usage();
      return;
    }
    else if (getArgs()[0] == null || getArgs()[1] == null) {
      usage();
      return;
    }

    // parse command-line arguments
    if (!parseCommandLineArgs(getArgs())) {
      usage();
      return;
    }

    // The order matters. The log lives in the destination directory, so it comes after that
    // directory. The manifests, the datasource file and the JT components all read the tables the
    // iteration fills, and the JT components need the JNDI names assigned during it.
    try {
      // create new destination directory
      if (!createDestinationDir()) {
        usage();
        return;
      }

      // set up the log file
      createLogFile();

      // iterate over all source files
      iterateOverRootDir();
      
      // JBoss-specific
      // Write application namespace MANIFEST.MF files
      writeManifestFiles();
      
      // create the datasource file in the JBoss server directory
      createJBossDatasourceFile();

      // create new JT datasource components in localconfig
      createNewJTDataSources();

    }
    catch (Exception e) {
      // Any failure skips the remaining steps, but the tables are still shown and the log is still
      // closed.
      System.out.println("ERROR: " + (mCurrentFile == null ?
                                      "no current file "
                                      : mCurrentFile.getAbsolutePath())
                         + " : " + mCurrentJarEntry);
      e.printStackTrace();
    }


    // print out contents of the data source tables	
    displayDataSources();
    displayJTDataSources();

    /* Print total time spent processing
    */
    long stopTime = System.currentTimeMillis();
    mLogStream.println("total time = " + (stopTime - startTime) + " ms");

    // Close the log file down
    try {
      closeLogFile();
    }
    catch (IOException e){
      e.printStackTrace();
    }
  }

  /**
   * This is the method that searches through the files of a directory
   * tree, including jar files, for data source references.
   *
   * @param pDirectory The directory containing files that we're searching for
   * data sources in.
   *
   * @throws Exception The database configuration couldn't be
   * retrieved from a file.
   */
  protected void searchForDatasources(File pDirectory)
    throws Exception {

    if (pDirectory == null || pDirectory.isDirectory() == false){
      return;
    }

    File[] children = pDirectory.listFiles();

    for (int i = 0; i < children.length; i++) {

      // only search in correct types of files
      if (children[i].isFile() || children[i].isHidden()) {
        // Hidden entries take this branch too, so a hidden directory passes through both this
        // branch and the directory branch below.
        mCurrentFile = children[i];
        mCurrentFileIsJar = false;
        mCurrentJarEntry = null;

        try {
          // if it's a jar file, iterate over all of the children
          if (children[i].getName().endsWith(".jar")){
            mCurrentFileIsJar = true;
            searchForDatasourcesInJar(children[i]);
          }
          // if it's a properties file, look for data sources
          else if (children[i].getName().endsWith(".properties")){
            FileInputStream inStream = null;
            try {
              inStream = new FileInputStream(children[i]);
              searchForDatasourcesInProps(inStream);
            }
            catch (IOException e) {
              throw e;
            }
            finally {
              try {
                // make sure everything gets closed down
                inStream.close();
              }
              catch (IOException e){
                throw e;
              }
            }
          }
        }
        catch (Exception e){
          throw e;
        }
      }

      if (children[i].isDirectory()) {
        if (mVerboseOutput) System.out.println("" + children[i].getCanonicalPath());
        // This uses the same entry and exit flag as iterateOverFiles, so components below are
        // filed as localconfig.
        if (isLocalconfig(children[i])){
          mScanningLocalconfig = true;
        }
        // iterate over the contents of this file system directory
        searchForDatasources(children[i]);
        if (isLocalconfig(children[i])){
          mScanningLocalconfig = false;
        }
      }
    }
  }

  /**
   * This is the method that searches through the properties files
   * in a jar file for data source references.
   *
   * @param pJarfile The jar file to scan
   *
   * @exception IOException An error occurred while reading properties file
   * that was contained in the jar file
   * @exception ZipException An error occurred while accessing
   * the file entry
   */
  public void searchForDatasourcesInJar(File pJarfile)
    throws IOException, ZipException {

    // JarFile rejects a zero-length file with a ZipException, so such files are skipped.
    if (pJarfile == null || pJarfile.length() < 1){
      return;
    }

    // find all child files and parse them, if necessary
    JarFile jar = new JarFile(pJarfile);
    Enumeration entries = null;
    for (entries = jar.entries(); entries.hasMoreElements();) {
      // get the next child entry
      JarEntry entry = (JarEntry)entries.nextElement();
      mCurrentJarEntry = entry.getName();

      // if it's a properties file, look for data sources in it
      if (entry.getName().endsWith(".properties")){
        InputStream inStream = null;
        try {
          inStream = jar.getInputStream(entry);
          searchForDatasourcesInProps(inStream);
        }
        catch (ZipException e){
          throw e;
        }
        catch (IOException e) {
          throw e;
        }
        finally {
          try {
            // make sure everything gets closed down
            inStream.close();
          }
          catch (IOException e){
            throw e;
          }
        }
      }
    }
  }

  /**
   * Scans a properties file InputStream for database configuration
   * references.  If a match is found, the information is retrieved
   * from the Properties object and recorded in the data source tables.
   *
   * @param pStream InputStream to a form of the properties file
   *
   * @throws IOException An error occurred while reading the file.
   */
  public void searchForDatasourcesInProps(InputStream pStream)
    throws IOException{

    if (pStream == null){
      return;
    }

    // The classification order is the same as in processDataSourceFile, but only JT data sources
    // are logged here.
    Properties props = new Properties();
    // load the file into a Properties object
    props.load(pStream);

    String fileName = null;
    String displayName = null;
    if (mCurrentFileIsJar) {
      fileName = mCurrentJarEntry;
      displayName = mCurrentFile.getAbsolutePath() + "::" + fileName;
    }
    else {
      fileName = mCurrentFile.getAbsolutePath();
      displayName = fileName;
    }
    // use properties file to determine the type (XA or Non-XA)
    // NOTE:  still have to check file name to determine JTA
    if (fileName.endsWith("FakeXADataSource.properties") ||
        FAKE_XA_CLASS_NAME.equals(props.getProperty("$class"))) {
        DatasourceConfig config = createDataSource(props);
        // update or add the datasource reference in the appropriate part of the table
        sortDatasourceConfig(getComponentPath(displayName), config);
      }
    else if (props.getProperty("driver") != null &&
        props.getProperty("URL") != null &&
        props.getProperty("user") != null &&
        props.getProperty("password") != null ){
        DatasourceConfig config = createDataSource(props);
      // update or add the datasource reference in the appropriate part of the table
      sortDatasourceConfig(getComponentPath(displayName), config);
    }
    // check if it's a JTA data source
    else if (fileName.endsWith("JTDataSource.properties") ||
        JT_DATASOURCE_CLASS_NAME.equals(props.getProperty("$class"))) {
      mLogStream.println("found jt datasource " + displayName);
      mLogStream.println("  " + getComponentPath(displayName));
      MonitoredDatasourceConfig config = new MonitoredDatasourceConfig();
      config.setDataSource(props.getProperty("dataSource"));
      // update or add the datasource reference in the appropriate part of the table
      if (config.getDataSource() != null){
        sortMonitoredDatasourceConfig(getComponentPath(displayName), config);
      }
    }
  }

  /**
   * This method puts the DatasourceConfig object into the
   * datasource map table and the datasource map table
   * without "paths".
   *
   * @param pComponentPath String representation of the component path
   * @param pConfig DatasourceConfig that was built for this component
   */
  protected void sortDatasourceConfig(String pComponentPath, DatasourceConfig pConfig){
    // A null config comes from createDataSource when a key was missing. Such files are logged but
    // not recorded.
    if (pComponentPath == null || pConfig == null){
      return;
    }
    else {
      // The relative path is the last segment: "/atg/dynamo/service/jdbc/FakeXADataSource" gives
      // "FakeXADataSource".
      String relativePath = pComponentPath.substring(pComponentPath.lastIndexOf("/") + 1);
      pConfig.setRelativePath(relativePath);

      // The JNDI name depends on mScanningLocalconfig at this moment, e.g.
      // "localconfigDS/atg/dynamo/service/jdbc/FakeXADataSource".
      pConfig.setJNDIName(createDatasourceJNDIName(pComponentPath));

      if (mScanningLocalconfig){
        mLocalconfigDSMap.put(pComponentPath, pConfig);
        // This map is keyed by the short name only, so two components with the same last segment
        // share a key and the later one replaces the earlier. In the full-path map, a duplicate
        // path also keeps the later file.
        mLocalconfigDSMapNoPath.put(relativePath, pConfig);
      }
      else {
        mGeneralDSMap.put(pComponentPath, pConfig);
        mGeneralDSMapNoPath.put(relativePath, pConfig);
      }
    }
  }

  /**
   * This method puts the MonitoredDatasourceConfig object into the
   * data source tables.
   *
   * @param pComponentPath String representation of the component path
   * @param pConfig MonitoredDatasourceConfig that was built for this component
   */
  protected void sortMonitoredDatasourceConfig(String pComponentPath, MonitoredDatasourceConfig pConfig){
    if (pConfig == null){
      return;
    }
    else {
      if (mScanningLocalconfig){
        mLocalconfigJTDSMap.put(pComponentPath, pConfig);
      }
      else {
        mGeneralJTDSMap.put(pComponentPath, pConfig);
      }
    }
  }

  /**
   * Given an appropriate number of tabs, this method
   * prepends the number of tabs onto the text passed in.
   *
   * @param pText The text to indent
   * @param pTabs The number of tabs to indent
   */
  protected String tabify(String pText, int pTabs) {
    StringBuffer buffer = new StringBuffer();

    // tabify("x", 2) returns "\t\tx". Zero or negative counts add no tabs.
    for (int i = 0; i < pTabs; i++){
      buffer = buffer.append("\t");
    }

    buffer = buffer.append(pText);
    return buffer.toString();
  }

  /*
   * Prints out "help" that indicates proper usage.
   */
  protected void usage() {

    System.out.println("*** usage:");
    System.out.println("*** migrateToJBoss dynamoRootDir [-d destinationDir] -j jbossServerDir [-v]");
  }

  /**
   * This method writes out a new datasource file in the XML
   * format that JBoss uses.
   *
   * @param pOutStream OutputStream to write XML data to
   */
  protected void writeDatasourcesToFile(OutputStream pOutStream)
    throws IOException, Exception {

    DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element datasourceElem = doc.createElement("datasources");

    doc.appendChild(datasourceElem);

    // Localconfig entries are written first, then general ones. Their JNDI names differ by prefix,
    // so a component present in both yields two distinct datasources.
    Iterator locals = mLocalconfigDSMap.keySet().iterator();
    while (locals.hasNext()){
      String componentName = (String)locals.next();
      DatasourceConfig config = (DatasourceConfig)mLocalconfigDSMap.get(componentName);
      // get the jndi name that was already created for this config
      String jndiName = config.getJNDIName();
      Element txElem = writeSingleDatasource(config, doc, jndiName);
      datasourceElem.appendChild(txElem);
    }

    Iterator generals = mGeneralDSMap.keySet().iterator();
    while (generals.hasNext()){
      String componentName = (String)generals.next();
      DatasourceConfig config = (DatasourceConfig)mGeneralDSMap.get(componentName);
      // get the jndi name that was already created for this config
      String jndiName = config.getJNDIName();
      Element txElem = writeSingleDatasource(config, doc, jndiName);
      datasourceElem.appendChild(txElem);
    }

    // write out the XML tree
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer serializer = tFactory.newTransformer();
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
    serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    serializer.transform(new DOMSource(doc), new StreamResult(pOutStream));
  }
  
  /**
   * This works in tandem with the writeDatasourcesToFile()
   * method.  It builds a "local-tx-datasource" element for
   * the given DatasourceConfig.
   *
   * @param pConfig The config information for the DataSource
   * @param pDoc The XML document being modified
   * @param pJNDIName The name of the DataSource to create in the JBoss DataSource file
   * @return The new "local-tx-datasource" element
   */
  protected Element writeSingleDatasource(DatasourceConfig pConfig, Document pDoc, String pJNDIName){

    Element txElem = pDoc.createElement("local-tx-datasource");

    Element jndiNameElem = pDoc.createElement("jndi-name");
    txElem.appendChild(jndiNameElem);
    Text jndiNameText = pDoc.createTextNode(pJNDIName);
    jndiNameElem.appendChild(jndiNameText);

    Element urlElem = pDoc.createElement("connection-url");
    txElem.appendChild(urlElem);
    Text urlText = pDoc.createTextNode(pConfig.getUrl());
    urlElem.appendChild(urlText);

    Element classElem = pDoc.createElement("driver-class");
    txElem.appendChild(classElem);
    Text classText = pDoc.createTextNode(pConfig.getClassname());
    classElem.appendChild(classText);

    Element usernameElem = pDoc.createElement("user-name");
    txElem.appendChild(usernameElem);
    Text usernameText = pDoc.createTextNode(pConfig.getLogin());
    usernameElem.appendChild(usernameText);

    // Unlike DatasourceConfig.toString, the password is written as given.
    Element passwordElem = pDoc.createElement("password");
    txElem.appendChild(passwordElem);
    Text passwordText = pDoc.createTextNode(pConfig.getPassword());
    passwordElem.appendChild(passwordText);

    // Every datasource gets fixed pool sizes of 10 minimum and 10 maximum.
    Element minpoolElem = pDoc.createElement("min-pool-size");
    txElem.appendChild(minpoolElem);
    Text minpoolText = pDoc.createTextNode("10");
    minpoolElem.appendChild(minpoolText);

    Element maxpoolElem = pDoc.createElement("max-pool-size");
    txElem.appendChild(maxpoolElem);
    Text maxpoolText = pDoc.createTextNode("10");
    maxpoolElem.appendChild(maxpoolText);

    return txElem;
  }

  /**
   * This method creates a properties file for a JNDI reference
   * that replaces an ATG JTDataSource.
   *
   * @param pLocalconfigDir The location of the localconfig directory
   * @param pComponentName The component path of the JTDataSource
   * @param pConfig Object containing the information about the
   * JTDataSource
   * @throws IOException The properties file couldn't be written
   */
  protected void writeJTDataSourceToFile(File pLocalconfigDir, String pComponentName, MonitoredDatasourceConfig pConfig)
    throws IOException {

    if (pConfig.getDataSource() == null){
      return;
    }
    // Without a data source found in the tables there is no JNDI name to refer to, and no file is
    // written.
    String jndiName = findDataSourceForJTDataSource(pConfig.getDataSource());
    if (jndiName == null){
      return;
    }
    // Component names begin with "/" because getComponentPath adds one, so plain concatenation
    // gives a path under the localconfig directory. For example, ".../home/localconfig" +
    // "/atg/dynamo/service/jdbc/JTDataSource" + ".properties".
    String fileName = pLocalconfigDir.getAbsolutePath() + pComponentName + ".properties";
    FileOutputStream fileOut = null;

    // translate the file name to the current filesystem
    fileName = normalizePath(fileName);

    try {
    	// create the output stream to the datasource file
    	mLogStream.println("creating new file: " + fileName);
    	File jtdsFile = new File(fileName);
    	if (jtdsFile.exists()) {
          // An existing file of that name is replaced, not merged.
          jtdsFile.delete();
    	}
    	File parent = jtdsFile.getParentFile();
    	if (!parent.exists())
    	  parent.mkdirs();
      // (at this point, parent will exist)
      jtdsFile.createNewFile();
      fileOut = new FileOutputStream(jtdsFile);

      Properties props = new Properties();
      props.setProperty("$class", 
        "atg.nucleus.JNDIReference");
      // For example, the result is "java:/localconfigDS/atg/dynamo/service/jdbc/FakeXADataSource".
      jndiName="java:/"+jndiName;
      mLogStream.println("jndi name = "+jndiName);
      props.setProperty("JNDIName", jndiName);
      // store escapes the ":" in the value, and Properties.load reads it back unchanged. With null
      // comments, only the timestamp comment line comes before the entries.
      props.store(fileOut, null);
    }
    catch (IOException e){
      throw e;
    }
    finally {
      try {
        fileOut.flush();
        fileOut.close();
      }
      catch (IOException e){
        e.printStackTrace();
      }
    }
  }
  
  /**
   * JBoss-specific
   * Writes out application namespace MANIFEST.MF files
   * based on the applications found in J2EEContainer.properties files
   */
  protected void writeManifestFiles()
    throws Exception {
    // This runs after the iteration, which fills both maps. The destination is the path copyFile
    // recorded under the same canonical source path, and it is null if no file with that path was
    // copied.
    Iterator iManifest = mManifestMap.keySet().iterator();
    while (iManifest.hasNext()) {
      String manifestPath = (String)iManifest.next();
      Set apps = (Set)mManifestMap.get(manifestPath);
      ManifestWriter writer = new ManifestWriter(
          manifestPath,
          (String)mManifestPathMap.get(manifestPath),
          apps,
          mLogStream);
      writer.writeManifest();
    }
  }

  /**
   * The main method.  This is the entry point to this tool.  All
   * processing starts here with a new instance created, then the method
   * <code>run()</code> called on it.
   *
   * @param pArgs The command-line arguments to this tool.
   */
  public static void main(String pArgs[]){

    JBossMigrationMain migration = new JBossMigrationMain(pArgs);
    migration.run();
  }

  //========================================================
  //========================================================
  //========================================================
  /**
   * This internal class helps with error handling during parsing.
   */
  public class MigrationErrorHandler implements ErrorHandler {
    public static final String CLASS_VERSION =
        "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/JBossMigrationMain.java#2 $$Change: 651448 $";

    PrintStream mStream;

    public MigrationErrorHandler(PrintStream pStream){
      mStream = pStream;
    }

    /**
     * These handlers only log and return; parsing continues after warnings and errors.
     */
    public void warning (SAXParseException e) {
      e.printStackTrace(mStream);
    }

    public void error (SAXParseException e) {
      e.printStackTrace(mStream);
    }

    public void fatalError (SAXParseException e) {
      e.printStackTrace(mStream);
    }
  }

  /**
   * This internal class logs entity resolution requests during
   * parsing and returns null, so the default resolution is used.
   * It isn't used in this class.
   */
  public class MigrationEntityResolver implements EntityResolver {

    public static final String CLASS_VERSION =
        "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/JBossMigrationMain.java#2 $$Change: 651448 $";
    
    public MigrationEntityResolver(){
    }

    public InputSource resolveEntity(String pPublicId, String pSystemId)
      throws SAXException, IOException {
      System.out.println("trying to resolve: " + pPublicId + " : " + pSystemId);
      return null;
    }
  }

  //========================================================
  //========================================================
  //========================================================
	public class DatasourceConfig {
    public static final String CLASS_VERSION =
        "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/JBossMigrationMain.java#2 $$Change: 651448 $";

		private String mUrl;
		private String mClassname;
		private String mLogin;
		private String mPassword;
    private String mRelativePath;
    private String mJNDIName;

		public DatasourceConfig (String pUrl, String pClassname, String pLogin, String pPassword) {
			mUrl = pUrl;
			mClassname = pClassname;
			mLogin = pLogin;
			mPassword = pPassword;
		}

		public void setUrl(String pUrl) {mUrl = pUrl;}
		public String getUrl() {return mUrl;}

		public void setClassname(String pClassname) {mClassname = pClassname;}
		public String getClassname() {return mClassname;}

		public void setLogin(String pLogin) {mLogin = pLogin;}
		public String getLogin() {return mLogin;}

		public void setPassword(String pPassword) {mPassword = pPassword;}
		public String getPassword() {return mPassword;}

    public void setRelativePath(String pRelativePath) {mRelativePath = pRelativePath;}
		public String getRelativePath() {return mRelativePath;}

		public void setJNDIName(String pJNDIName) {mJNDIName = pJNDIName;}
		public String getJNDIName() {return mJNDIName;}

    public String toString(){
      // the password is masked since this text is written to the log
      return "url: " + mUrl
                        + "\nclassname: " + mClassname
                        + "\nlogin: " + mLogin
                        + "\npassword: ****"
                        + "\npath: " + mRelativePath;
    }
	}

  //========================================================
  //========================================================
  //========================================================
	public class MonitoredDatasourceConfig {
    public static final String CLASS_VERSION =
        "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/JBossMigrationMain.java#2 $$Change: 651448 $";

		private String mDataSource;

		public void setDataSource(String pDataSource) {mDataSource = pDataSource;}
		public String getDataSource() {return mDataSource;}

    public String toString(){
      return "datasource: " + mDataSource;
    }
	}

  //========================================================
  //========================================================
  //========================================================
  /**
   * This class adds the date to each message printed out
   * via println().
   */
  public class JBossMigrationPrintStream extends PrintStream {
    public static final String CLASS_VERSION =
        "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/JBossMigrationMain.java#2 $$Change: 651448 $";

    public JBossMigrationPrintStream(OutputStream pOut){
      super(pOut);
    }

    /**
     * Only this overload adds the timestamp; print() and the other println overloads are inherited
     * and write without it.
     */
    public void println(String pString){
      Date currentDate = new Date(System.currentTimeMillis());
      super.println("[" + currentDate.toString() + "] " + pString);
    }
  }
}
