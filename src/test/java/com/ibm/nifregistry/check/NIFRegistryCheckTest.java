/*
 * Tests NIFRegistryCheck's main and run against the real registry files at fixed absolute paths.
 * setUp saves and deletes those files, sets os.name to Linux and captures System.out. Each test
 * then writes registry XML, calls the tool, and compares the file bytes or the captured text. The
 * registry helper puts the given entries before a fixed tail of entries for another directory, so
 * a successful removal must leave exactly registry("").
 */
package com.ibm.nifregistry.check;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Runs NIFRegistryCheck on registries written at the paths that it picks for the os.name set here. Any
 * registry file already at those paths is put back afterwards.
 */
public class NIFRegistryCheckTest {
    /**
     * Linux and AIX registries; which one the tool edits depends only on os.name.
     */
    private static final File LINUX_REGISTRY = new File("/opt/.ibm/.nif/.nifregistry");
    private static final File AIX_REGISTRY = new File("/usr/.ibm/.nif/.nifregistry");

    @TempDir
    File tempDir;

    private String savedOsName;
    private byte[] savedLinuxRegistry;
    private byte[] savedAixRegistry;
    private PrintStream savedOut;
    /**
     * Autoflush is on in setUp, so out.toString sees each printed line as soon as it is written.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() throws IOException {
        savedOsName = System.getProperty("os.name");
        // Read before the delete below; null records that no file existed, so tearDown does not
        // create one.
        savedLinuxRegistry = LINUX_REGISTRY.exists() ? read(LINUX_REGISTRY) : null;
        savedAixRegistry = AIX_REGISTRY.exists() ? read(AIX_REGISTRY) : null;
        LINUX_REGISTRY.delete();
        AIX_REGISTRY.delete();
        // Fixed to Linux so that tests using LINUX_REGISTRY do not depend on the host system.
        System.setProperty("os.name", "Linux");
        savedOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() throws IOException {
        System.setOut(savedOut);
        System.setProperty("os.name", savedOsName);
        LINUX_REGISTRY.delete();
        AIX_REGISTRY.delete();
        if (savedLinuxRegistry != null) {
            Files.write(LINUX_REGISTRY.toPath(), savedLinuxRegistry);
        }
        if (savedAixRegistry != null) {
            Files.write(AIX_REGISTRY.toPath(), savedAixRegistry);
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creates the hidden .ibm/.nif directories when they are absent.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private String registry(String entries) {
        // These tail entries point under tempDir/other/, never at an install directory under test,
        // so every test expects them to survive.
        String other = "file:" + tempDir.getPath() + "/other/";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<nifregistry>\n"
            + entries
            + "  <pak id=\"b\" installrooturi=\"" + other + "\"/>\n"
            + "  <product id=\"b\" installrooturi=\"" + other + "\"/>\n"
            + "</nifregistry>\n";
    }

    @Test
    void mainRemovesThePakAndProductOfTheInstallDirectory() throws IOException {
        File install = new File(tempDir, "my app");
        install.mkdir();
        // The space is percent-encoded as %20, so the entry only matches "my app" once the URI is
        // decoded.
        String uri = "file:" + tempDir.getPath() + "/my%20app/";
        write(LINUX_REGISTRY, registry("  <pak id=\"a\" installrooturi=\"" + uri + "\"/>\n"
            + "  <product id=\"a\" installrooturi=\"" + uri + "\"/>\n"));

        NIFRegistryCheck.main(new String[] { install.getPath() });
        assertEquals(registry(""), new String(read(LINUX_REGISTRY), "UTF-8"));

        // a pak spelled with ".." and a product spelled as before: both go
        write(LINUX_REGISTRY, registry("  <pak installrooturi=\"" + uri + "../my%20app\"/>\n"
            + "  <product installrooturi=\"" + uri + "\"/>\n"));
        // The pak URI has no trailing slash and climbs out and back with "..", and neither entry
        // has an id, yet both must still match the install directory.
        NIFRegistryCheck.main(new String[] { install.getPath() });
        assertEquals(registry(""), new String(read(LINUX_REGISTRY), "UTF-8"));
    }

    @Test
    void aixChangesTheRegistryUnderUsr() throws IOException {
        File install = new File(tempDir, "app");
        // The install directory is never created, and the URI has no trailing slash.
        String registry = registry("  <product installrooturi=\"file:" + install.getPath() + "\"/>\n");
        write(AIX_REGISTRY, registry);
        write(LINUX_REGISTRY, registry);
        // Set after both files are written: the AIX copy must lose its entry while the identical
        // Linux copy stays byte for byte.
        System.setProperty("os.name", "AIX");

        NIFRegistryCheck.main(new String[] { install.getPath() });

        assertEquals(registry(""), new String(read(AIX_REGISTRY), "UTF-8"));
        assertEquals(registry, new String(read(LINUX_REGISTRY), "UTF-8"));
    }

    @Test
    void runWithoutArgumentFailsAndTouchesNothing() throws IOException {
        String registry = registry("  <pak installrooturi=\"file:" + tempDir.getPath() + "\"/>\n");
        write(LINUX_REGISTRY, registry);

        // A missing argument gives -1, and the registry must be left untouched.
        assertEquals(-1, NIFRegistryCheck.run(new String[0]));

        assertEquals("Requires the Install Directory as an argument", out.toString("UTF-8").trim());
        assertEquals(registry, new String(read(LINUX_REGISTRY), "UTF-8"));
    }

    @Test
    void runOnUnknownPlatformAbortsAndTouchesNothing() throws IOException {
        String registry = registry("  <pak installrooturi=\"file:" + tempDir.getPath() + "\"/>\n");
        write(LINUX_REGISTRY, registry);
        System.setProperty("os.name", "Plan9");

        // An unknown platform still returns 0 and only prints the abort message.
        assertEquals(0, NIFRegistryCheck.run(new String[] { tempDir.getPath() }));

        assertEquals("Unable to determine platform: 'Plan9'. Submit request to update the NIFRegistry tool. Abort.",
            out.toString("UTF-8").trim());
        assertEquals(registry, new String(read(LINUX_REGISTRY), "UTF-8"));
    }

    @Test
    void registriesWithNothingToRemoveStayAsTheyAre() throws IOException {
        String[] args = new String[] { tempDir.getPath() };
        String entry = "<pak installrooturi=\"file:" + tempDir.getPath() + "\"/>";

        // With no registry present, main must not create one.
        NIFRegistryCheck.main(args);
        assertFalse(LINUX_REGISTRY.exists(), "missing registry");

        // Each text holds no removable entry for the tool: an unclosed root, a different root
        // element, and CRLF line endings. The first two still name tempDir, yet must stay byte for
        // byte unchanged.
        String[] registries = new String[] {
            "<nifregistry>\n" + entry + "\n",
            "<otherregistry>\n" + entry + "\n</otherregistry>\n",
            registry("").replace("\n", "\r\n")
        };
        for (int i = 0; i < registries.length; i++) {
            write(LINUX_REGISTRY, registries[i]);
            NIFRegistryCheck.main(args);
            // The registry text doubles as the failure message, naming the case that changed.
            assertArrayEquals(registries[i].getBytes("UTF-8"), read(LINUX_REGISTRY), registries[i]);
        }
    }
}
