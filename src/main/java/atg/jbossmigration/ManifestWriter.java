package atg.jbossmigration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/***
 * The ManifestWriter class writes the following lines to the 
 * MANIFEST.MF file for application modules. The values for these fields are important in the 
 * wiring up of dependent modules.
 *	
 *  ATG-EAR-Module:
 *  ATG-War-Module:
 *
 */

public class ManifestWriter {

	public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/JBossMigration/src/atg/jbossmigration/ManifestWriter.java#2 $$Change: 651448 $";
	
	private static final String EAR_PREFIX = "ATG-EAR-Module:";
	private static final String WAR_PREFIX = "ATG-War-Module:";

	/*** Path the updated MANIFEST.MF file is written to */
	private String mNewManifestPath;

	/*** Path to the META-INF/MANIFEST.MF file for the module */
	private String mManifestPath;
	
	/*** The comma separated lists of ear and war entries for the module.
 	*    The strings are metadata that give path information relative to the base
	*    directory. Ex. The ear module might list something like:
	*
	*    {ATG-Publishing-J2EE-World/atg.ear}/ATG-Publishing-J2EE-World/../ATG-Commerce-J2EE-World/atg.ear
	*
	*/
	private Set mApps;

	private PrintStream mLogStream;

	public ManifestWriter(String pManifestPath, String pNewManifestPath, Set pApps, 
		PrintStream pLogStream) {
		mNewManifestPath = pNewManifestPath;
		mManifestPath = pManifestPath;
		mApps = pApps;
		mLogStream = pLogStream;

	}

	protected void writeManifest() throws Exception {
		
		if(mManifestPath == null || mApps == null)
			return;

		// Calculate the set of ear files and war files for this module
		String moduleRoot = findModuleRoot();
		Set normalizedApps = normalizeAppPaths(moduleRoot);
		// getWars removes the .war entries from normalizedApps, so what is left, and used as ears,
		// is every entry not ending in ".war". It need not end in ".ear".
		Set wars = getWars(normalizedApps);
		Set ears = normalizedApps;
		
		Set currentEars = getCurrentManifestEars();
		Set currentWars = getCurrentManifestWars();
		
		// Remove any current entries in the ATG-Ear-Module and ATG-War-Module fields from ears/wars list
		// if a current entry matches something in the calculated ears/wars list
		if(currentEars != null) { 
			// Entries already in the manifest are removed from the calculated sets, so combineSets
			// lists each one only once.
			Iterator iEars = currentEars.iterator();
			while(iEars.hasNext()) {
				String currentEar = (String)iEars.next();
				if(ears.contains(currentEar)) {
					ears.remove(currentEar);
				}
			}
		}
		
		if(currentWars != null) {
			Iterator iWars = currentWars.iterator();
			while(iWars.hasNext()) {
				String currentWar = (String)iWars.next();
				if(wars.contains(currentWar)) {
					wars.remove(currentWar);
				}
			}
		}

		
		String earsString = null;
		
		if(ears != null || currentEars != null) {
			String combo = combineSets(ears, currentEars);
			if(combo != null && combo.length() > 0)
				earsString = EAR_PREFIX + combo;
		}

		String warsString = null;
		if(wars != null || currentWars != null) {
			String combo = combineSets(wars, currentWars);
			if(combo != null && combo.length() > 0)
				warsString = WAR_PREFIX + combo;
		}

		// A line is logged only when entries were added beyond those already in the manifest.
		if(ears != null && ears.size() > 0)
			mLogStream.println("Modifying MANIFEST.MF: " + mNewManifestPath + " " + earsString);
		if(wars != null && wars.size() > 0)
			mLogStream.println("Modifying MANIFEST.MF: " + mNewManifestPath + " " + warsString);

		writeManifestToFile(earsString, warsString); 
	}

	protected String findModuleRoot(){

		int index ;
		// The path must end in the platform separator, then META-INF, the separator again, and
		// MANIFEST.MF. Otherwise lastIndexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		index = mManifestPath.lastIndexOf(File.separator + "META-INF" + File.separator + "MANIFEST.MF");
		return mManifestPath.substring(0, index);

	}

	protected Set normalizeAppPaths(String pModuleRoot) {

		Set appPaths = new HashSet();

		pModuleRoot = normalizePath(pModuleRoot);
		// With no "/", index is 0 and the whole root is the module name.
		int index = pModuleRoot.lastIndexOf("/") + 1;
		String moduleName = pModuleRoot.substring(index);

		Iterator iApps = mApps.iterator();
		while(iApps.hasNext()) {
			String appString = (String) iApps.next();
			StringTokenizer tokenizer = new StringTokenizer(appString, ",");

			while(tokenizer.hasMoreTokens()) {
				String app = tokenizer.nextToken();
				app = app.trim();
				// This is 0 when the module name plus "/" is absent. Otherwise the substring
				// starts just after that "/". With module "ATG-Publishing-J2EE-World", the entry
				// "{ATG-Publishing-J2EE-World/atg.ear}/ATG-Publishing-J2EE-World/../ATG-Commerce-J2EE-World/atg.ear"
				// becomes "../ATG-Commerce-J2EE-World/atg.ear".
				index = app.lastIndexOf(moduleName + "/") + 1;
				
				// Tokens ending in "}" are skipped.
				if(app.endsWith("}")) {
					continue;
				}
				else if(index == 0) {
					appPaths.add(app);
				}
				else {
					String normalizedApp = app.substring(index + moduleName.length());
					appPaths.add(normalizedApp);
				}
			}
		}

		return appPaths;
	}

	protected Set getCurrentManifestEars() throws Exception {
		String earLine = searchFileForLine(mManifestPath, EAR_PREFIX);
		return manifestLineToSet(earLine);
	}

	protected Set getCurrentManifestWars() throws Exception {
		String warLine = searchFileForLine(mManifestPath, WAR_PREFIX);
		return manifestLineToSet(warLine);
	}

	protected String searchFileForLine(String pFileName, String pPrefix) throws Exception {
		if(pPrefix == null && pFileName == null)
			return null;

		String line = null;

		File manifestFile = new File(pFileName);

		if(!manifestFile.exists()) {
			return null;
		}

		FileInputStream fileIn = new FileInputStream(manifestFile);
		InputStreamReader iReader = new InputStreamReader(fileIn);
		BufferedReader bReader = new BufferedReader(iReader);

		try {
			String currentLine = null;
			boolean found = false;
			// Only the first line with the prefix is returned.
			while(((currentLine = bReader.readLine()) != null) && !found){
				if(currentLine.startsWith(pPrefix)) {
					line = currentLine;
					found = true;
				}
			}
		}
		finally {
			bReader.close();
			iReader.close();
			fileIn.close();
		}

		return line;
	}

	protected Set manifestLineToSet(String pString) {
		if(pString == null)
			return null;

		Set entries = new HashSet();
		// The first token is the field name and is skipped. A value with no space after the colon
		// is therefore lost along with it.
		StringTokenizer tokenizer = new StringTokenizer(pString, " ");

		boolean isFirst = true;
		while(tokenizer.hasMoreTokens()) {
			Object token = tokenizer.nextToken();
			if(!isFirst) {
				entries.add(token);
			}
			else {
				isFirst = false;
			}
		}

		return entries;
	}

	/**
	 * Every entry gets a leading space, so {a} and {b} give " a b". Two null or empty sets give
	 * "". Order follows HashSet iteration.
	 */
	protected String combineSets(Set pSet1, Set pSet2) {

		StringBuffer buffer = new StringBuffer();
		Iterator i = null;

		if(pSet1 != null) {
			i = pSet1.iterator();

			while(i.hasNext()) {
				buffer.append(" ");
				buffer.append((String)i.next());
			}
		}

		if(pSet2 != null) {
			i = pSet2.iterator();
			while(i.hasNext()) {
				buffer.append(" ");
				buffer.append((String)i.next());
			}
		}

		return buffer.toString();
	}


	/****************************************************************************
	 * Copies each line of the original manifest to the new MANIFEST.MF.
	 * Any existing "ATG-EAR-Module:" and "ATG-War-Module:" lines are dropped,
	 * and the given ear and war lines are written before the first line
	 * starting with "ATG".
	 *******************************************************************************/
	protected void writeManifestToFile(String pEarString, String pWarString) throws Exception {

		// With nothing to write, no new file is created.
		if(pEarString == null && pWarString == null)
			return;

		File originalFile = new File(mManifestPath);
		FileReader reader = new FileReader(originalFile);
		BufferedReader bufferedIn = new BufferedReader(reader);

		FileWriter writer = null;
		BufferedWriter bufferedOut = null;
		try {
			File newFile = new File(mNewManifestPath);
			if(newFile.exists()) {
				newFile.delete();
			}

			newFile.createNewFile();

			writer = new FileWriter(newFile);
			bufferedOut = new BufferedWriter(writer);


			String currentLine = null;
			boolean stringsWritten = false;
			while((currentLine = bufferedIn.readLine()) != null) {

				// The new ear and war lines go before the first line starting with "ATG". If no line
				// starts that way, they are never written.
				if(!stringsWritten && currentLine.startsWith("ATG")) {

					if(pEarString != null) {
						bufferedOut.write(pEarString);
						bufferedOut.newLine();
					}

					if(pWarString != null) {
						bufferedOut.write(pWarString);
						bufferedOut.newLine();
					}

					stringsWritten = true;
				}

				// Old module lines are dropped here. Their entries were already merged into the
				// strings written above.
				if(!currentLine.startsWith(EAR_PREFIX) && !currentLine.startsWith(WAR_PREFIX)) {
					bufferedOut.write(currentLine);
					bufferedOut.newLine();
				}
			}

			bufferedOut.flush();
		}
		finally {
			// The files are closed whether or not the copy went through.
			if(bufferedOut != null)
				bufferedOut.close();
			if(writer != null)
				writer.close();

			bufferedIn.close();
			reader.close();
		}

	}

	/**************************************************************
	 * Returns the .ear entries of the provided set of apps in a new set,
	 * leaving the provided set unchanged
	 *
	 *
	 */
	protected Set getEars(Set pApps) {
		return extractStringsWithSuffix(pApps, ".ear", false);
	}


	/**************************************************************
	 * Removes all .war entries from the provided set of apps and returns
	 * them in a new set
	 */
	protected Set getWars(Set pApps) {
		return extractStringsWithSuffix(pApps, ".war", true);
	}

	/**
	 * Returns the entries ending in pSuffix. They are also removed from pSet when pRemove is true.
	 */
	protected Set extractStringsWithSuffix(Set pSet, String pSuffix, boolean pRemove) {
		Set strings = new HashSet();
		// Matches are removed only after iteration ends, because removing from the HashSet while
		// iterating it would throw ConcurrentModificationException.
		List removeThese = new ArrayList();

		Iterator i = pSet.iterator();
		while(i.hasNext()) {
			String app = (String)i.next();
			if(app.endsWith(pSuffix)) {
				strings.add(app);
				if(pRemove) {
					removeThese.add(app);
				}
			}
		}

		for(int j = 0; j < removeThese.size(); j++) {
			pSet.remove(removeThese.get(j));
		}
		return strings;

	}

	protected String setToString(Set pSet) {	
		if(pSet == null)
			return null;
		// Each value gets a leading space. An empty set gives "".
		String values = "";
		Iterator i = pSet.iterator();

		while(i.hasNext()) {
			String value = (String) i.next();
			values += (" " + value);
		}

		return values;
	}

	protected String normalizePath(String pPath) {
		// Backslashes become "/" so the "/" searches below work on Windows paths.
		return pPath.replace('\\', '/');
	}

}
