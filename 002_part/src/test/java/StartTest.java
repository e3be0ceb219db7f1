/*
 * Runs the start launcher in a fresh JVM from target/classes, inside a temporary folder whose lib
 * holds the selrevio classes as selrevio.jar. Each test checks the launcher's output and its
 * effects on files: usage, help and version, alias lists, module list, zip installation, purge of
 * older module versions and an unknown program. archive builds either a module jar in lib or an
 * install zip in the folder, from name/content pairs.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.jar.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Le lanceur start dans son propre processus, dans un dossier temporaire avec son propre lib/.
 */
public class StartTest
{
  /**
   * JUnit creates a new folder for each test and deletes it afterwards.
   */
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  File dir, lib;

  @Before public void setUp() throws Exception
  {
    dir=tmp.getRoot();
    lib=new File(dir,"lib");
    lib.mkdir();
    // la librairie principale : les classes construites de selrevio (jar ou dossier)
    File master=new File(selrevio.SELREVIO.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    if (master.isFile()) Files.copy(master.toPath(),new File(lib,"selrevio.jar").toPath());
    else try (JarOutputStream jar=new JarOutputStream(new FileOutputStream(new File(lib,"selrevio.jar"))))
    {
      Path root=master.toPath();
      // In the directory case every regular file becomes a jar entry named by its path relative to
      // the root, with backslashes turned into the forward slashes that zip entry names use.
      for (Path p : (Iterable<Path>)Files.walk(root).filter(Files::isRegularFile)::iterator)
      { jar.putNextEntry(new JarEntry(root.relativize(p).toString().replace('\\','/'))); jar.write(Files.readAllBytes(p)); }
    }
  }

  // archive avec un config.ini de module (et éventuellement d'autres fichiers nom, contenu)
  File archive(String name,String... entries) throws IOException
  {
    // Names ending in .zip go to the folder root as install archives; anything else goes into lib
    // as a module jar.
    File f=new File(name.endsWith(".zip")?dir:lib,name);
    try (ZipOutputStream z=new ZipOutputStream(new FileOutputStream(f)))
    {
      // entries alternates name and content; each content is written as UTF-8.
      for (int i=0;i<entries.length;i+=2) { z.putNextEntry(new ZipEntry(entries[i])); z.write(entries[i+1].getBytes("UTF-8")); }
    }
    return f;
  }

  String start(String... args) throws Exception
  {
    String[] cmd=new String[args.length+4];
    cmd[0]=Paths.get(System.getProperty("java.home"),"bin","java").toString();
    // The launcher's classpath is only target/classes, resolved from the test's working directory;
    // the libraries come from lib in dir.
    cmd[1]="-cp"; cmd[2]=new File("target/classes").getAbsolutePath(); cmd[3]="start";
    System.arraycopy(args,0,cmd,4,args.length);
    Process p=new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child never blocks on a full pipe.
    String out=new String(p.getInputStream().readAllBytes(),"UTF-8");
    p.waitFor();
    return out;
  }

  @Test public void usageSansArgument() throws Exception
  { assertTrue(start().contains("Usage :   >java start NOM_PROG")); }

  @Test public void aideEtVersion() throws Exception
  {
    String h=start("-h");
    assertTrue(h.startsWith("SELREVIO, Lanceur v1.03"));
    assertTrue(h.contains("-Xmx[SIZE]"));
    assertEquals("SELREVIO version 0.1_b22",start("-v").trim());
  }

  @Test public void aliasEtCategories() throws Exception
  {
    String l=start("-l");
    assertTrue(l.contains(" ****** hubudp ******"));
    assertTrue(l.contains("   wit\t: affiche les spots"));
    assertTrue(start("-c").contains("\tagentu"));
    assertTrue(start("-lc","uda").contains("   localcoupling\t: couplage local"));
    assertTrue(start("-lc","inconnue").contains("- catégorie inexistante-"));
  }

  @Test public void modulesEtDependanceManquante() throws Exception
  {
    // Module EXTRA depends on ABSENT, which no jar in lib provides.
    archive("extra.jar","config.ini","@module=EXTRA\n@version=1.2\n@depends=ABSENT\n");
    String m=start("-m");
    assertTrue(m.contains("   SELREVIO\t: v0.1_b22"));
    assertTrue(m.contains("   EXTRA\t: v1.2\t/!\\ nécessite le module ABSENT qui n'est pas présent"));
  }

  @Test public void installationDeModule() throws Exception
  {
    // The readme starts with a byte-order mark; the completion message must show its first line
    // without it.
    File zip=archive("mod.zip","lib/mod.jar","x","readme_mod.txt","\uFEFFModule de test v1\nsuite");
    assertTrue(start("-i","mod.zip").contains("... installation terminée : Module de test v1"));
    assertTrue(zip.exists() && new File(lib,"mod.jar").exists());
    // -ir installs again and then deletes the zip; the readme copied into dir stays.
    assertTrue(start("-ir","mod.zip").contains("- suppression de l'archive zip : mod.zip -"));
    assertFalse(zip.exists());
    assertTrue(new File(dir,"readme_mod.txt").exists());
    archive("mod.zip","readme_mod.txt","");
    // After -irt on a zip holding only an empty readme, the readme in dir must be gone.
    start("-irt","mod.zip");
    assertFalse(new File(dir,"readme_mod.txt").exists());
    assertTrue(start("-i","absent.zip").contains("Erreur : l'archive zip indiqué est introuvable (absent.zip)"));
  }

  @Test public void purgeDesVersionsObsoletes() throws Exception
  {
    // Two jars declare the same module MOD, 1.0 and 1.1; -clean must keep only the newer one.
    archive("mod_a.jar","config.ini","@module=MOD\n@version=1.0\n");
    archive("mod_b.jar","config.ini","@module=MOD\n@version=1.1\n");
    String out=start("-clean");
    assertTrue(out.contains("mod_a.jar a été ignoré car un module de même nom plus récent"));
    assertTrue(out.contains("- suppression du fichier librairie : mod_a.jar -"));
    assertFalse(new File(lib,"mod_a.jar").exists());
    assertTrue(new File(lib,"mod_b.jar").exists());
  }

  @Test public void programmeInconnu() throws Exception
  { assertTrue(start("pas.un.Programme").contains("Erreur durant le lancement de la classe pas.un.Programme")); }
}
