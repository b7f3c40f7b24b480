/*
 * Tests ManifestWriter's normalizeAppPaths and getWars. Paths are rewritten relative to the module
 * folder, entries can be comma-separated lists, and getWars moves the war entries out of the set
 * it is given.
 */
package atg.jbossmigration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ManifestWriterTest {

  @Test
  public void normalizesAppPathsAndSplitsWars() {
    // Entries combine a braced prefix with a path that has ".." parts, a comma-separated list, and
    // a lone braced entry that yields nothing.
    Set apps = new HashSet(Arrays.asList(new String[]{
      "{Mod/atg.ear}/Mod/../Other/atg.ear, plain.war",
      "{skipped}", "lib/x.jar"}));
    ManifestWriter writer = new ManifestWriter("m", "n", apps, System.out);

    Set normalized = writer.normalizeAppPaths("C:\\work\\Mod");
    Set wars = writer.getWars(normalized);

    assertEquals(new HashSet(Arrays.asList(new String[]{"plain.war"})), wars);
    // plain.war is missing here because getWars removed it from the normalized set.
    assertEquals(new HashSet(Arrays.asList(new String[]{"../Other/atg.ear", "lib/x.jar"})), normalized);
  }
}
