import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Classe de démarage pour Java
 * 
 * Elle permet de charger les packages nécessaires, d'initialiser les paramètres de configurations
 * et de lancer le programme voulu 
 * 
 *
 */
public class start  extends URLClassLoader 
{
	public final static String version="1.03";
	private static Class<?> MASTER_CLASS=null;
	private static String MASTER_NAME=null;
	private static String MASTER_CLASS_NAME=null;

	/**
	 * Configuration is filled from these sources in this order, and Properties.load overwrites
	 * existing keys, so later sources win: module config.ini files merged by loadDeffered, then
	 * the master class's config.ini, then ./config.ini.
	 */
	public final static void main(String []args)
	{
	  if (args.length==0) { System.out.println("Erreur : vous devez spécifier le nom du programme à exécuter !\nUsage :   >java start NOM_PROG [ARGS1] ... [ARGSN]"); return;}
	  Properties config=new Properties();
	  
	  //chargement des librairies dans lib
	  File file_lib=new File("./lib");
	  // Walks ./lib recursively. Every file, whatever its extension, reaches internalLoadLib, but
	  // only .jar files are searched for an embedded config.ini.
	  start_loader.loadLib(file_lib,config,true,true);
	  
	  //chargement des préférences dans le dossier bin		  
	  File file_bin=new File("./bin");
	  if (file_bin.exists() && file_bin.isDirectory())
	    {
		  //chargement explicite des sources / class / jar éventuels dans le dossier bin
		  //(sans qu'ils soient obligatoirements placés dans un sous-dossier)
		  
		  //lecture rapide du fichier de config éventuel dans bin
		  Properties local_config=null;
		  // If ./bin/config.ini declares @module, loadConfig registers the bin folder itself as
		  // that module, and loadDeffered adds it to the classpath.
		  File config_bin=new File("./bin/config.ini");
		  if (config_bin.exists()) 
		  {
			  try
			  {
			   local_config=new Properties();			   
			   try (InputStream bin_config=new FileInputStream(config_bin)) { local_config.load(bin_config); }
			  }
			  catch(Exception e) { System.out.println("Erreur : impossible de lire le fichier de configuration situé dans le dossier ./bin"); }
		  }  	
		  //fin lecture rapide du config bin
		  
		  //suite du processus: on configure puis on ajoute le dossier bin au classpath
		  if (start_loader.loadConfig(config, file_bin, local_config)) start_loader.processLoadLib(file_bin);
		}
	  file_bin=null;
	  // Must run only after lib and bin are both scanned, so that just the newest file for each
	  // module name is added to the classpath and merged.
	  start_loader.loadDeffered(config);
	  
      //vérification que la librairie principale a bien été chargée
	  if (MASTER_NAME==null) { System.out.println("Erreur : impossible d'identifier la librairie principale, vérifiez que son archive est bien dans le dossier lib !"); return;}
	  
	  //chargement éventuel de la librairie principale, si elle n'a pas été chargée automatiquement	  
	  if (MASTER_CLASS==null)
	   try
	   { 	     
		 // MASTER_CLASS is still null here when loadConfig could not reach the class before its
		 // jar was added; loadDeffered has now added the jar.
		 MASTER_CLASS=start_loader.loadClass(MASTER_CLASS_NAME);
	   }
	   catch(Exception e) { System.out.println("Erreur : impossible de charger la librairie principale "+MASTER_NAME+", vérifiez que l'archive correspondante est bien dans le dossier lib !"); return; }
	  
	  //chargement des préférences internes du .jar maître	 
	  try
	  {
	   // The resource is resolved relative to the master class's package. If it is absent the
	   // stream is null, load throws, and only the warning is printed.
	   InputStream master_config=MASTER_CLASS.getResourceAsStream("config.ini");   
 	   config.load(master_config);
 	   master_config.close();
 	  }
 	  catch(Exception e) { System.out.println("** warning : impossible de lire le fichier de configuration de la librairie principale **"); }
	  
	   
	  //chargements des préférences locales config.ini
	  file_bin=new File("config.ini");
	  // Loaded after the master config so that local settings override it.
	  if (file_bin.exists())
	  {
	   try
	   {
	    FileInputStream in=new FileInputStream(file_bin);
	    config.load(in);
	    in.close();
	   }
	   catch(Exception e) { System.out.println("Erreur : impossible de lire le fichier de configuration local (config.ini)"); }
	  }
	  //fin chargement des préférences locales config.ini par défaut  
	  file_bin=null;
	 
	  //vérification des paramètres de l'application si présents
	  String prog=args[0];
	  // Options are matched before alias lookup, so an alias named like an option can never be
	  // launched.
	  switch (prog)
	  {
	    case "-m" : case "-module": System.out.println("Liste des modules détectés :");
	                                HashMap<String,Object[]> mod_list=start_loader.getModules(); 
	                                for(String mod_name : mod_list.keySet())
	                                {
	                                  Object [] defl=mod_list.get(mod_name);
	                                  // With trace false this prints nothing and returns the
	                                  // cached or first error; a null result means the module is
	                                  // valid.
	                                  String err=start_loader.checkModule(mod_name,false);
	                                  System.out.println("   "+mod_name+"\t: v"+defl[0]+(err!=null? "\t/!\\ "+err:""));
	                                }
	                                return;
	    
	    
	    case "-h" : case "-help" : System.out.println(MASTER_NAME+", Lanceur v"+start.version+"\n\n"+
	                   "- Pour lancer un programme :   >java start NOM_PROG [ARGS1] ... [ARGSN] \n"+
	                   "   Avec NOM_PROG le nom de la classe à exécuter ou le nom de l'alias à exécuter (voir ci-dessous).\n\n"+
	                   "- Pour gérer l'installation : >java start OPTION \n"+
	                   "   Valeur OPTION possible (non cumulable):\n"+
	                   "\t-h\t: Affiche l'aide et le numéro de version de ce lanceur.\n"+
	                   "\t-v\t: Affiche le numéro de version de la librairie "+MASTER_NAME+".\n"+	                   
	                   "\t-l\t: Affiche la liste des alias de lancement configurés.\n"+
	                   "\t-c\t: Affiche la liste des catégories d'alias configurées.\n"+
	                   "\t-lc CAT\t: Affiche la liste des alias de la catégorie de nom CAT.\n"+
	                   "\t-m\t: Affiche la liste des modules détectés et leur numéro de version.\n"+
	                   "\t-i MODULE_ZIP\t: Procède à l'installation du module porté par l'archive zip indiquée.\n"+
	                   "\t-ir MODULE_ZIP\t: idem que -i mais supprime l'archive zip à la fin de l'installation.\n"+
	                   "\t-irt MODULE_ZIP\t: idem que -ir mais supprime aussi le fichier readme du module installé.\n"+	                   
	                   "\t-clean\t: supprime les librairies obsolètes présentes dans le dossier lib.\n"+
	                   "\n"+
	                   "- Pour lancer un programme qui utilise beaucoup de mémoire :\n"+
	                   "   Il faur utiliser les options :\n"+
	                   "\t-Xms[SIZE] : pour spécifier la taille disponible au lancement du programme.\n"+
	                   "\t-Xmx[SIZE] : pour spécifier la taille miximum possible durant l'exécution.\n"+
	                   " --> dans l'exemple ci-dessous on va spécifier 256Mo au lancement, et 2Go maximum possible :\n"+
	                   "  >java -Xms256m -Xmx2g start NOM_PROG [ARGS1] ... [ARGSN] \n"+
	                   "\n"+
	                   "==> l'ensemble des librairies placées dans le dossier lib seront autimatiquement chargées.");
	                   		  
	                   return;

	    
	    
	    case "-l" : case "-list": 
	                HashMap<String,Vector<String>> aliases=extractAliases(config);	                
	                System.out.println("Liste des alias configurés :");
	                for (String cat : aliases.keySet())
	                {
	                  Vector<String> lcat=aliases.get(cat);
	                  System.out.println("\n ****** "+cat+" ******");
	                  for (String alias : lcat)
	                  {
	                   String label=config.getProperty(alias+"@label","-");
	                   System.out.println("   "+alias+"\t: "+label);
	                  }
                    }
	                
	                return;
	                
	    case "-c" : case "-cat": 
	    	        aliases=extractAliases(config);
	    	        System.out.println("Liste des catégories d'alias configurées :\n");
	    	        for (String cat : aliases.keySet())
	                {

	                  System.out.println("\t"+cat);
	                  
                    }
                    return;
              
            case "-lc" : case "-lcat":	                  
   	                  if (args.length<2) { System.out.println("Erreur : vous devez indiquer le nom de la catégorie à afficher"); return;}
	                  String cat=args[1];
	                  // Rejoins the remaining arguments with single spaces so a category name
	                  // containing spaces can be given unquoted, e.g. "-lc my cat" looks up "my
	                  // cat".
	                  for(int i=2;i<args.length;i++) cat+=" "+args[i];
	                  aliases=extractAliases(config);
	                  System.out.println("Liste des alias de la catégorie : "+cat+"\n");
	                  Vector<String> lcat=aliases.get(cat);
	                  if (lcat!=null)
	                  for (String alias : lcat)
	                  {
	                   String label=config.getProperty(alias+"@label","-");
	                   System.out.println("   "+alias+"\t: "+label);
	                  }
	                  else System.out.println("\t- catégorie inexistante-\n");
	                  return;
	                
	    case "-v" : case "-version" : System.out.println(MASTER_NAME+" version "+masterVersion());
	                                  return;	    
	    
	    case "-i" : case "-ir" : case "-irt" : 
	                if (args.length<2) { System.out.println("Erreur : vous devez indiquer le nom de l'archive zip contenant le module à installer"); return;}
	                File file_zip=new File(args[1]);
	                if (!file_zip.exists()) { System.out.println("Erreur : l'archive zip indiqué est introuvable ("+args[1]+")"); return;}                
	                // The zip is deleted only when extraction succeeded and the option is -ir or
	                // -irt; -irt alone also removes the extracted readme.
	                if (unzip(file_zip, ".", (prog.equals("-irt"))) && prog.startsWith("-ir"))
	                { System.out.println("- suppression de l'archive zip : "+args[1]+" -");file_zip.delete(); }	                
	                return;
	                
	    case "-clean" : System.out.println("Purge des libairies obsolètes...");
	                    // Holds only files found older during this run's lib scan. isFile skips a
	                    // bin folder that was registered as a module.
	                    Vector<File> obsoletes=start_loader.getObsoletes();
	                    for (File obs_file : obsoletes)
	                    {
	                      if (obs_file.isFile()) 
	                      {
	                    	System.out.println("- suppression du fichier librairie : "+obs_file.getName()+" -");  
	                        obs_file.delete();	                        
	                      }
	                    }
	                    System.out.println("... purge terminée.");
	                    return;	                    
	                            
	  }	 
	  
	  //vérification d'éventuels alias	  
	  String alias=config.getProperty(prog,null);
	  // An alias is a plain key whose value is the class to launch. The optional key prog@module
	  // names a module that must pass checkModule, which prints the reasons here.
	  if (alias!=null) 
		 {
		   String mod=config.getProperty(prog+"@module",null);		   
		   if (mod!=null && start_loader.checkModule(mod,true)!=null) {  System.out.println(" --> impossible de lancer le programme "+prog+" ("+alias+")");return; }
		   prog=alias;
		 }		  
	  //nettoyage et retootage
	  MASTER_CLASS=null; 
	  MASTER_NAME=null;
	  MASTER_CLASS_NAME=null;
	  config=null;
	  start_loader.clear();
	  // Drops the program name, e.g. "start prog a b" passes {"a","b"} to prog's main.
	  String[] args2=new String[args.length-1];
	  for(int i=0;i<args2.length;i++) args2[i]=args[i+1];
	  args=null;
	  
	  try
	   {
		 // URLClassLoader asks its parent first, so a class on the system classpath takes
		 // precedence over a copy in lib.
		 Class<?> class_launch=start_loader.loadClass(prog);
		 Method meth = class_launch.getMethod("main", String[].class);
	     // The array is wrapped so invoke passes it as the single String[] argument instead of
	     // spreading it as varargs.
	     meth.invoke(null, new Object[] { args2 });
	   }
	   catch(Exception e) { System.out.println("Erreur durant le lancement de la classe "+prog);e.printStackTrace(); }
	}
	
	private static HashMap<String,Vector<String>> extractAliases(Properties config)
	{
		HashMap<String,Vector<String>> aliases=new HashMap<String,Vector<String>>();
	    Enumeration<?> lprop=config.propertyNames();
	    //on complile la liste des alias par catégorie
	    while (lprop.hasMoreElements())
	    {
	     String key=(String)lprop.nextElement();
	     // Keys containing '@' are attributes of an alias (label, cat, module), so every other key
	     // is listed as an alias.
	     if (key.indexOf('@')!=-1) continue;
	     String cat=config.getProperty(key+"@cat","---"); //si aucune catégorie n'est indiqué, on met la catégorie "---" par défaut
	     Vector<String> lcat=aliases.get(cat);
	     if (lcat==null) { lcat=new Vector<String>(); aliases.put(cat, lcat);}
	     lcat.add(key); 
	    }
	    
        return aliases;
	}
	
	//return la version de la librairie principale
	private static String masterVersion()
	{
	  String version="???";  
	  // Reads a public static VERSION field of the master class. Any failure, including a null
	  // MASTER_CLASS, yields "???".
	  try { version=MASTER_CLASS.getField("VERSION").get(null).toString(); }
	  catch(Exception e){  } 
	  return version;	
	}	
	
	//renvoie le chemin relatif depuis l'application (à partir d'un éventuel .\ présent dans le chemin absolu)
	private static String relativePath(File file)
	{
	  // Only a Windows-style "\.\" is recognised, e.g. "C:\app\.\lib\x.jar" gives ".\lib\x.jar".
	  // Other paths come back absolute.
	  String path=file.getAbsolutePath();
	  int dot=path.indexOf("\\.\\");
	  if (dot!=-1) return path.substring(dot+1);
	  return path;
	}
	
	/**
	 * The single loader that every lib, bin and module entry is added to, and that loads the
	 * launched class.
	 */
	private static start start_loader=new start();
	URL[] allready_loaded; //liste des chemins déjà chargés par le chargeur système (évite les doublons)
	/**
	 * Slot 3 is null when unchecked, Boolean.FALSE while a check is in progress, Boolean.TRUE when
	 * valid, or the error String.
	 */
	HashMap<String,Object[]> modules=new HashMap<String,Object[]>(); //liste des modules, une entrée [nom_module]=[numero_version,config,fichier,etat_verification]
	Vector<File> obsoletes=new Vector<File>(); //liste des chemins vers les modules dont une version plus récente est disponible dans lib, à supprimer

	//constructeur, aucun chemin n'est explicitement indiqué
	protected start()
	{
	 super(new URL[]{});
	 ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();	
	 // Since Java 9 the system class loader is not a URLClassLoader, so the duplicate check in
	 // processLoadLib is then skipped.
	 if (sysClassLoader instanceof java.net.URLClassLoader) allready_loaded=((java.net.URLClassLoader)sysClassLoader).getURLs();
	 else allready_loaded=null;
	 
	}
	
	//libération des références avant lancement
	private void clear()
	{
	  modules=null;
	  obsoletes=null;
	  allready_loaded=null;
	}
	
	//retourne la liste des modules, avec leurs informations
	//une entrée [nom_module]=[numero_version,config,fichier,etat_verification]
	private HashMap<String,Object[]> getModules()
	{
		return modules;
	}
	
	private Vector<File> getObsoletes()
	{
		return obsoletes;
	}
		
	//effectue le chargement des librairies contenues dans file avec le paramètre config
	//file peut être .jar / .class / .zip / folder_path
	//si le chemin de file est bien un dossier et first_call n'est pas activé et recurse non plus on ne fait rien
	private void loadLib(File file,Properties cfg,boolean first_call,boolean recurse)
	{	
     // main passes first_call and recurse as true, so all subfolders are walked.
     if (file.isFile()) internalLoadLib(file,cfg);
	 else if (file.isDirectory() && (first_call||recurse)) 
	 {
	   //parcours du dossier
	   File []f=file.listFiles();	   	      
       for (File ssfile : f)        
       {    
         //relance la loadLib pour ssfolder_name
         loadLib(ssfile,cfg,false,recurse); 
       }
	 }
	}
	
	//chargement des modules référencé à la fin, après traitement du processus de détection des versions de librairies
	private void loadDeffered(Properties config)
	{
      // HashMap order is unspecified, so when two modules define the same key, which value wins is
      // not defined.
      for (String mod_name : modules.keySet())
      {
       Object [] defl=modules.get(mod_name);
       //fusion de la configuration du module avec la configuration globale
       mergeConfig(config,(Properties)defl[1], mod_name);
	   //chargement du jar dans le classpath
	   processLoadLib((File)defl[2]);
      }  
	}
	
	
	//chargement de la librairie file, avec gestion de sa config si elle existe
	//file est un fichier .jar / .class / .zip
	private void internalLoadLib(File file,Properties cfg)
	{ 
	  //vérification des configs
	  Properties local_config=null;
	  if (file.getName().toLowerCase().endsWith(".jar")) 
	  { 
	   try
	   {
		    //lecture du fichier de config éventuel dans le .jar
		    try (JarFile fj=new JarFile(file))
		    {
		    JarEntry config_entry=fj.getJarEntry("config.ini");
		    if (config_entry!=null) 
		    {
			    local_config=new Properties();			   
			    local_config.load(fj.getInputStream(config_entry));
		    }
		    }		   					
	   }
       catch(Exception e) { e.printStackTrace(); }	   
	  }
	  // true means no @module was declared, so the file goes on the classpath now. false means it
	  // was deferred to loadDeffered or skipped.
	  if (loadConfig(cfg,file,local_config)) processLoadLib(file); //chargement immédiat
	}
	
	//chargement de la configuration file, renvoie faux si au lieu d'être chargé immédiatement la librairie a été mise en attente de configuration par un traitement ultérieur
	private boolean loadConfig(Properties global_config,File libfile,Properties local_config)
	{
	  // A file without config.ini is always loaded immediately.
	  if (local_config==null) return true;  
      //on recherche le nom du module pour le chargement ultérieur
	  String mod_name=local_config.getProperty("@module",null);
	  if (mod_name!=null)
	      {
		     String version=local_config.getProperty("@version",null);
		     //on regarde si le module est la librairie de base de l'application ( --> maître )
		     String masterc=local_config.getProperty("@master",null);
		     String max_jv=local_config.getProperty("@max_jv",null);
		     if (max_jv!=null && isUpJV(max_jv)) System.out.println("** warning : le module "+mod_name+" n'est pas compatible avec la version active de java (v"+getJavaVersion()+"), vous devez utiliser une version <="+max_jv);
		     if (masterc!=null)
		     {
		       if (MASTER_NAME!=null && !MASTER_NAME.equals(mod_name))
		       {
		    	     System.out.println("** Erreur : 2 librairies maîtres ont été trouvées : "+MASTER_NAME+ " et "+mod_name+ " , vous devez en supprimer une.*");
		    	     // Two masters with different module names stop the JVM; the same name seen
		    	     // twice falls through to version comparison.
		    	     System.exit(1);
		             return false;		    	   
		       }		       
		       if (MASTER_NAME==null && MASTER_CLASS==null)
		    	//si la class de la librairie principale n'a pas encore été chargée elle sera chargée dans la foulée
		    	try
		    	{
		    	  // The jar is not on this loader yet, so this succeeds only if the class is
		    	  // already reachable, e.g. through the system classpath. In that case the file is
		    	  // skipped below.
		    	  MASTER_CLASS=loadClass(masterc);
		    	}
		    	catch(Exception e) { } 
		    	       
		       MASTER_NAME=mod_name;
		       MASTER_CLASS_NAME=masterc;
		    		   
		       if (MASTER_CLASS!=null) //si la librairie principale est déjà chargée, on sort
		       {
		    	 System.out.println("** warning : le chargement du fichier "+relativePath(libfile)+" a été ignoré car la librairie "+mod_name+" (v"+masterVersion()+") est déjà chargée**");
		    	 return false;
		       }	    
		     }
		     Object[] defl=modules.get(mod_name);
		     if (defl!=null)
		     {
		    	// Keeps the registered file only if its version is strictly higher. On equal
		    	// versions the earlier file is marked obsolete and the new one replaces it.
		    	if (compareVersion((String)defl[0],version))
		    	  { 
		    		//la version enregistré pour ce module est plus récente. On marque donc le fichier comme obsolète
		    		obsoletes.add(libfile);
		    		System.out.println("** warning : le chargement du fichier "+relativePath(libfile)+" a été ignoré car un module de même nom plus récent ("+relativePath((File)defl[2])+" --> v"+defl[0]+") est aussi présent**");
		    		return false;
		    	  }
		    	else
		    	  {
		    		obsoletes.add((File)defl[2]);
		    		System.out.println("** warning : le chargement du fichier "+relativePath((File)defl[2])+" a été ignoré car un module de même nom plus récent ("+relativePath(libfile)+" --> v"+version+") est aussi présent**");
		    	  }
		     }
		     // Unchecked state. Modules are only registered here and put on the classpath by
		     // loadDeffered.
		     modules.put(mod_name,new Object[] {version,local_config,libfile,null});
		     return false;
      } 
      mergeConfig(global_config,local_config,null); //chargement immédiat pour les fichiers sans complément de config
      return true;
	}
	
	//chargement immédiat (ajout dans le classpath du chemin indiqué)	
	private void processLoadLib(File file)
	  {	   
		try 
		{
		 URL url=file.toURI().toURL();
		 // Skips a path the system loader already has, so the same jar is not loaded by two
		 // loaders.
		 if (allready_loaded!=null) 
		   for (URL it:allready_loaded) if (it.equals(url)) return; //déjà chargée
		 addURL(url);		 
		} 
		catch(Exception e) { e.printStackTrace(); }
	  }
	
	private static float java_version=-1; //version de java active, calculé une fois pour toute par getJavaVersion();
	//détection et retour de la version  java active (E.g : 1.7)
	private static float getJavaVersion()
	{
	  if (java_version==-1) 
	  {
	    String version=System.getProperty("java.version");
	    // Only the first three characters are parsed: "1.8.0_292" gives 1.8, "17.0.2" gives 17
	    // (from "17."), "9" gives 9.
	    java_version=Float.parseFloat(version.substring(0, Math.min(3, version.length())));
	  }
	  return java_version;
	}
	
	//retourne true si la version java active est supérieure à max_jv (E.g : "1.7")
	private static boolean isUpJV(String max_jv)
	{
		float active_v=getJavaVersion();
		// Truncated the same way, so "1.7" gives 1.7 and "11" gives 11.
		float fmax_jv=Float.parseFloat(max_jv.substring(0, Math.min(3, max_jv.length())));
		 if (active_v>fmax_jv) return true;
		  else return false;		
	}
	
	//fusionne la config privée local avec la config globale global (uniquement pour un module, mod_name non null)
	private static void mergeConfig(Properties global,Properties local,String mod_name)
	{
	  // Copies nothing when mod_name is null.
	  if (mod_name!=null)
	  for (Object key : local.keySet())
	  {	  	  
	    String st_key=(String)key;
	    int at_pos=st_key.indexOf('@');
	    // Keys starting with '@' describe the module itself (@module, @version, @master, @max_jv,
	    // @depends) and stay out of the global config.
	    if (at_pos==0) continue; //les clés propres au module ne sont pas reprises
	    if (at_pos==-1) 
	    {
	      // Ties each alias to its module so that launching it triggers checkModule, unless the
	      // module config names another module.
	      String key_mod=st_key+"@module";
	      String mod=local.getProperty(key_mod,null);
	      if (mod==null) global.put(key_mod, mod_name); //insertion du champs nom du module au programme si il n'y était pas déjà
	    }
	    global.put(st_key, local.getProperty(st_key));
	  }		
	}	
	
	//vérification d'un module, renvoi null si le module est valide sinon le motif qui l'a invalidé
	//si trace_error est vrai les messages d'erreurs sont affichés sur la console, et vérifie également le module associé
	private String checkModule(String mod_name,boolean trace)
	{
		Object[] defl=modules.get(mod_name);
		return checkModule(mod_name, defl, trace);
	}
	private String checkModule(String mod_name,Object[] defl,boolean trace)
	{
		 if (defl!=null)
   	     { //module déjà validé ou en cours de vérification, on considère qu'il n'y a pas d'erreur
			// A module already valid, or on the current check path, counts as valid, which ends
			// cycles in @depends.
			if (defl[3]==Boolean.TRUE || defl[3]==Boolean.FALSE) return null;
			// A cached error is returned as is when not tracing. With trace the check runs again
			// so that every message is printed.
			if (defl[3]!=null && !trace) return (String)defl[3];
   	    	// FALSE marks "in progress, no error yet". The first error String replaces it and
   	    	// later errors do not overwrite it.
   	    	defl[3]=Boolean.FALSE; //on considère qu'il y a une erreur, sauf si on se rend compte du contraire plus loin
   	    	Properties mod_config=(Properties)defl[1];    	    	
   	    	String max_jv=mod_config.getProperty("@max_jv",null);
   	    	if (max_jv!=null && isUpJV(max_jv)) 
   	    	  { defl[3]="non compatible avec la version active de java (v"+getJavaVersion()+"), version a utiliser <="+max_jv;
   	    	    if (!trace) return (String)defl[3];
   	    	    System.out.println("* Erreur * : le module "+mod_name+" n'est pas compatible avec la version active de java (v"+getJavaVersion()+"), vous devez utiliser une version <="+max_jv);   	    	    
   	          }
   	    	String depends=mod_config.getProperty("@depends",null);
   	    	if (depends!=null)
   	    	 {
   	    		String dmods[]=depends.split(",");
   	    		for (String dm : dmods)
   	    		 {   	    			 
   	    			  String version=null;
   	    			  dm=dm.trim();
	    			  // Accepts "name", "name v1.2" or "name 1.2": "core v1.2" gives dm "core",
	    			  // version "1.2". Without " v", the first space splits name from version.
	    			  int ver_pos=dm.indexOf(" v");
	    			  int dec=2;
	    			  if (ver_pos==-1) {ver_pos=dm.indexOf(' ');dec=1;}
	    			  if (ver_pos!=-1) {version=dm.substring(ver_pos+dec).trim();dm=dm.substring(0,ver_pos).trim();} 
   	    			  Object []desc_dm=modules.get(dm);
   	    			  if (desc_dm==null) //module non présent
   	    			    { 
   	    				  if (defl[3]==Boolean.FALSE) defl[3]="nécessite le module "+dm+" qui n'est pas présent";
   	    				  if (!trace) return (String)defl[3];
   	    				  System.out.println("* Erreur * : le module "+mod_name+" nécessite la présence du module "+dm);    			    
   	    				}
   	    			  else  //le module était présent, on compare sa version à celle éventuellement exigée 
   	    			  { 
   	    				  // An error when the required version is strictly higher than the present
   	    				  // one; an equal version passes.
   	    				  if (version!=null && compareVersion(version,(String)desc_dm[0]))
   	    				  {
   	    					  //si plus haut on avait détecté la version de java comme insatisfaisante on ne l'écrase pas
   	    					  if (defl[3]==Boolean.FALSE) defl[3]="nécessite le module "+dm+" de version >="+version+", mais seule la version "+desc_dm[0]+" est présente";
   	    					  if (!trace) return (String)defl[3];
   	    					  System.out.println("* Erreur * : le module "+mod_name+" nécessite le module "+dm+" dans sa version "+version+", vous devez mettre "+dm+" à jour (version présente: "+desc_dm[0]+")");
   	    				  } 
   	    				  // Dependencies are checked recursively only when tracing, so -m reports
   	    				  // just each module's own state.
   	    				  if (trace) checkModule(dm,desc_dm,true);   	    				  
   	    			  }
   	    		 }
   	    	 }
   	    	// Still FALSE means no error was recorded, so the module is marked valid.
   	    	if (defl[3]==Boolean.FALSE) {defl[3]=Boolean.TRUE; return null; }
   	    	else return (String)defl[3];
   	     }
         else { 
        	    String err="impossible de trouver le module "+mod_name;
        	    if (trace) System.out.println("* Erreur * : "+err);
        	    return err;
        	  }  		
	}
	
	//compare deux version dans la forme : [a|b]m.n.p.q[a|b] (alpha/beta) (a<b)
	//version courante 1.2 != 1.2.0 (la version indiquée 1.2.0 est vu comme supérieure)
	//la version m.n.p.q peut contenir des 0 devant les sous versions E.g : 1.02.30 correspond à 1.2.30
	//renvoie 'a>b'
	private static boolean compareVersion(String va,String vb)
	{
	  // Returns true only if va is strictly greater than vb. A null va is never greater, and a
	  // non-null va beats a null vb. Equal versions give false. A component that is not numeric
	  // once its a/b marker is removed makes Integer.parseInt throw NumberFormatException.
	  if (va==null) return false;
	  if (vb==null) return true;
	  va=va.replace('_', '.'); //si l'application ou op. a décidé de remplacer '.' par '_' tant pis pour eux
	  vb=vb.replace('_', '.');
	  String tab_va[]=va.split("\\.");	 
	  String tab_vb[]=vb.split("\\.");
	  for(int i=0;i<tab_va.length;i++)
	  {
	    boolean is_betaA=false,is_betaB=false,is_alphaA=false,is_alphaB=false;
		// va has more components than vb and all shared ones were equal, so va is greater: "1.2.0"
		// > "1.2".
		if (i>=tab_vb.length) return true;		
		String tokenA=tab_va[i];
		if (tokenA.startsWith("a")) { is_alphaA=true; tokenA=tokenA.substring(1);} //vers alpha
		else if (tokenA.startsWith("b")) { is_betaA=true; tokenA=tokenA.substring(1);} //vers beta
		else if (tokenA.endsWith("a")) {is_alphaA=true; tokenA=tokenA.substring(0,tokenA.length()-1); } //vers alpha
		else if (tokenA.endsWith("b")) { is_betaA=true; tokenA=tokenA.substring(0,tokenA.length()-1);} //vers beta
		// Leading zeros are accepted: "02" parses as 2.
		int numA=Integer.parseInt(tokenA);
		String tokenB=tab_vb[i];
		if (tokenB.startsWith("a")) { is_alphaB=true; tokenB=tokenB.substring(1);} //vers alpha
		else if (tokenB.startsWith("b")) { is_betaB=true; tokenB=tokenB.substring(1);} //vers beta
		else if (tokenB.endsWith("a")) {is_alphaB=true; tokenB=tokenB.substring(0,tokenB.length()-1); } //vers alpha
		else if (tokenB.endsWith("b")) { is_betaB=true; tokenB=tokenB.substring(0,tokenB.length()-1);} //vers beta		
		int numB=Integer.parseInt(tokenB);
		if (numA>numB) return true;
		if (numB>numA) return false;		
		// With equal numbers, alpha < beta < unmarked: "1.2b" < "1.2" and "1.2a" < "1.2b".
		if (is_alphaB && !is_alphaA) return true;
		if (is_alphaA && !is_alphaB) return false;
		if (is_betaB && !is_betaA) return true;
		if (is_betaA && !is_betaB) return false;
	  }
	  return false;	  
	}
	
	//extraction de l'archive zipFilePath vers le dossier destDir, retourne faux en cas d'échec de l'extraction
	private static boolean unzip(File zipFilePath,String destDir,boolean remove_readme)
	{  
	  System.out.println("Installation du composant : "+zipFilePath.getName());
      File dir = new File(destDir);
      // create output directory if it doesn't exist
      if(!dir.exists()) dir.mkdirs();
      FileInputStream fis=null;
      //buffer for read and write data to file
      byte[] buffer = new byte[1024];
      File readme_file=null;
      try 
      {
        // The trailing separator stops a sibling such as "/app2" from passing the prefix test
        // against "/app".
        String dest_path=dir.getCanonicalPath();
        if (!dest_path.endsWith(File.separator)) dest_path+=File.separator;
        fis = new FileInputStream(zipFilePath);
        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry ze = zis.getNextEntry();
 
        while(ze != null )
        {
          String fileName = ze.getName();
          File newFile = new File(destDir + File.separator + fileName);
          //les entrées qui sortiraient du dossier de destination sont ignorées
          if (newFile.getCanonicalPath().startsWith(dest_path))
          {
            if (!ze.isDirectory())
            {
               new File(newFile.getParent()).mkdirs();
               try (FileOutputStream fos = new FileOutputStream(newFile))
               {
                 int len;
                 while ((len = zis.read(buffer)) > 0) fos.write(buffer, 0, len);
               }
               // The name includes its folders, so only a readme*.txt at the archive root matches,
               // and only the first one is kept.
               if (readme_file==null && fileName.startsWith("readme") && fileName.endsWith(".txt")) readme_file=newFile;
            }
            else newFile.mkdirs();
          }
          // Each entry is written fully before moving on, because ZipInputStream reads entries in
          // sequence.
          zis.closeEntry();
          ze = zis.getNextEntry();
        }
    
        zis.closeEntry();
    	zis.close();
    	fis.close();
      }
      catch(Exception e) { e.printStackTrace(); try { if (fis!=null) fis.close(); } catch(Exception ef) {} return false;}
      String info_install=null;
      if (readme_file!=null) try
      {
    	BufferedReader breader=new BufferedReader(new InputStreamReader(new FileInputStream(readme_file), "UTF-8"));
    	info_install=breader.readLine();
    	breader.close();
    	// The UTF-8 reader keeps a byte order mark (U+FEFF) as the first character, so a leading
    	// character above 512 is dropped.
    	if (info_install!=null && !info_install.isEmpty() && info_install.charAt(0)>512) info_install=info_install.substring(1);    	    	
    	if (remove_readme) readme_file.delete();
      }
      catch(Exception e) { }
      System.out.println("... installation terminée "+(info_install==null?"(aucune information disponible sur l'élément installé)":": "+info_install));
      // A missing or unreadable readme does not count as failure. Only an exception during
      // extraction returns false, and files already written stay in place.
      return true;
    }
}
