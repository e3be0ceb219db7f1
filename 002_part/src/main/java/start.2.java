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

public class start extends URLClassLoader 
{
    public static final String version = "1.03";

    // **********************************************************************************
    // lancement du programme / point d'entrée
    // **********************************************************************************
    public static final void main(String args[]) 
    {
        // Lecture des arguments et autres
        if (args.length == 0) 
        {
            System.out.println(
                "Erreur : vous devez sp\u00e9cifier le nom du programme \u00e0 ex\u00e9cuter !\n"
              + "Usage :   >java start NOM_PROG [ARGS1] ... [ARGSN]");
            return;
        }

        // -------------------
        // chargement des lib
        // -------------------
        Properties config = new Properties();
        start_loader.loadLib(new File("./lib"), config, true, true);
        
        File bin_dir = new File("./bin");
        if (bin_dir.exists()&&bin_dir.isDirectory())
        {
            Properties local_config = null;
            File config_bin = new File("./bin/config.ini");
            if (config_bin.exists())
            {
                try
                {
                    local_config = new Properties();
                    InputStream bin_config = new FileInputStream(config_bin);
                    local_config.load(bin_config);
                    bin_config.close();
                }
                 catch (Exception e)
                {
                    System.out.println("Erreur : impossible de lire le fichier de configuration "
                                 +"situ\u00e9 dans le dossier ./bin");
                }
            }
            if (start_loader.loadConfig(config, bin_dir, local_config))
                start_loader.processLoadLib(bin_dir);
        }
        
        bin_dir = null;
        
        // traitement de l'attente des modules
        start_loader.loadDeffered(config);
        
        // Lecture du fichier de configuration détecté dans la lib principale (si présent)
        if (MASTER_NAME==null)
        {
            System.out.println("Erreur : impossible d'identifier la librairie principale, "
                               +"v\u00e9rifiez que son archive est bien dans le dossier lib !");
            return;
        }
        
        if (MASTER_CLASS==null) // ne devrait plus arriver car évalué au niveau de loadLib
        {
            try 
            {
                MASTER_CLASS = start_loader.loadClass(MASTER_CLASS_NAME);
            }
            catch (Exception e) 
            {
                System.out.println("Erreur : impossible de charger la librairie principale "
                    +MASTER_NAME+", v\u00e9rifiez que l'archive correspondante est bien dans le dossier lib !");
                return;
            }
        }
        
        try 
        {
            InputStream master_config = MASTER_CLASS.getResourceAsStream("config.ini");
            config.load(master_config);
            master_config.close();
        } catch (Exception e)
        {
            System.out.println("** warning : impossible de lire le fichier de configuration "
                              +"de la librairie principale **");
        }
        
        File file = new File("config.ini");
        if (file.exists()) // ce cas de figure permet de surcharger la configuration par défaut
        {
            try 
            {
                FileInputStream in = new FileInputStream(file);
                config.load(in);
                in.close();
            } catch (Exception e)
            {
                System.out.println("Erreur : impossible de lire le fichier de configuration"
                     +" local (config.ini)");
            }
        }
        file = null;
        
        String prog = args[0];
        switch (prog)
        {
            case "-lc":
            case "-lcat":
            {
                // Lecture de la liste des alias de la catégorie en paramètre
                if (args.length < 2)
                {
                    System.out.println("Erreur : vous devez indiquer le nom de la cat\u00e9gorie \u00e0 afficher");
                    return;
                }
                String cat = args[1];
                for (int i = 2; i < args.length; i++) 
                    cat += " " + args[i];

                HashMap<String, Vector<String>> aliases = extractAliases(config);
                System.out.println("Liste des alias de la cat\u00e9gorie : " + cat + "\n");
                Vector<String> lcat = aliases.get(cat);
                if (lcat!=null)
                {
                    for (String alias : lcat) 
                    {
                        String label = config.getProperty(alias + "@label", "-");
                        System.out.println("   " + alias + "\t: " + label);
                    }
                }
                else
                    System.out.println("\t- cat\u00e9gorie inexistante-\n");
                return;
            }
            case "-c":
            case "-cat":
            {
                // Lecture de la liste des catégories d'alias
                HashMap<String, Vector<String>> aliases = extractAliases(config);
                System.out.println("Liste des cat\u00e9gories d'alias configur\u00e9es :\n");
                for (String cat : aliases.keySet())
                    System.out.println("\t" + cat);
                return;
            }
            case "-l":
            case "-list":
            {
                // Lecture de la liste des alias
                HashMap<String, Vector<String>> aliases = extractAliases(config);

                System.out.println("Liste des alias configur\u00e9s :");
                for (String cat : aliases.keySet()) 
                {
                    Vector<String> lcat = aliases.get(cat);
                    System.out.println("\n ****** " + cat + " ******");
                    for (String alias : lcat)
                    {
                        String label = config.getProperty(alias + "@label", "-");
                        System.out.println("   " + alias + "\t: " + label);
                    }
                }
                return;
            }
            case "-m":
            case "-module":
            {
                // Lecture de la liste des modules
                System.out.println("Liste des modules d\u00e9tect\u00e9s :");
                HashMap<String, Object[]> mod_list = start_loader.getModules();
                for (String mod_name : mod_list.keySet()) // Attention modules pas encore chargés !!!
                {
                    Object[] defl = mod_list.get(mod_name);
                    String err = start_loader.checkModule(mod_name, false);
                    System.out.println("   " + mod_name + "\t: v"+(String)defl[0]
                       +((err!=null)?"\t/!\\ "+err:""));
                }
                return;
            }
            case "-h":
            case "-help":
            {
                System.out.println(MASTER_NAME + ", Lanceur v" + start.version + "\n\n"
                 + "- Pour lancer un programme :   >java start NOM_PROG [ARGS1] ... [ARGSN] \n"
                 + "   Avec NOM_PROG le nom de la classe \u00e0 ex\u00e9cuter ou le nom de l'alias \u00e0 ex\u00e9cuter (voir ci-dessous).\n\n"
                 + "- Pour g\u00e9rer l'installation : >java start OPTION \n"
                 + "   Valeur OPTION possible (non cumulable):\n"
                 + "\t-h\t: Affiche l'aide et le num\u00e9ro de version de ce lanceur.\n"
                 + "\t-v\t: Affiche le num\u00e9ro de version de la librairie " + MASTER_NAME + ".\n"
                 + "\t-l\t: Affiche la liste des alias de lancement configur\u00e9s.\n"
                 + "\t-c\t: Affiche la liste des cat\u00e9gories d'alias configur\u00e9es.\n"
                 + "\t-lc CAT\t: Affiche la liste des alias de la cat\u00e9gorie de nom CAT.\n"
                 + "\t-m\t: Affiche la liste des modules d\u00e9tect\u00e9s et leur num\u00e9ro de version.\n"
                 + "\t-i MODULE_ZIP\t: Proc\u00e8de \u00e0 l'installation du module port\u00e9 par l'archive zip indiqu\u00e9e.\n"
                 + "\t-ir MODULE_ZIP\t: idem que -i mais supprime l'archive zip \u00e0 la fin de l'installation.\n"
                 + "\t-irt MODULE_ZIP\t: idem que -ir mais supprime aussi le fichier readme du module install\u00e9.\n"
                 + "\t-clean\t: supprime les librairies obsol\u00e8tes pr\u00e9sentes dans le dossier lib.\n\n"
                 + "- Pour lancer un programme qui utilise beaucoup de m\u00e9moire :\n"
                 + "   Il faur utiliser les options :\n"
                 + "\t-Xms[SIZE] : pour sp\u00e9cifier la taille disponible au lancement du programme.\n"
                 + "\t-Xmx[SIZE] : pour sp\u00e9cifier la taille miximum possible durant l'ex\u00e9cution.\n"
                 + " --> dans l'exemple ci-dessous on va sp\u00e9cifier 256Mo au lancement, et 2Go maximum possible :\n"
                 + "  >java -Xms256m -Xmx2g start NOM_PROG [ARGS1] ... [ARGSN] \n"
                 + "\n"
                 + "NB: l'ensemble des librairies plac\u00e9es dans le dossier lib seront autimatiquement charg\u00e9es."
                );
                return;
            }
            case "-v":
            case "-version":
            {
                System.out.println(MASTER_NAME + " version " + masterVersion());
                return;
            }
            case "-i":
            case "-ir":
            case "-irt":
            {
                if (args.length < 2)
                {
                    System.out.println("Erreur : vous devez indiquer le nom de l'archive zip "
                                      +"contenant le module \u00e0 installer");
                    return;
                }
                File file_zip = new File(args[1]);
                if (!file_zip.exists())
                {
                    System.out.println("Erreur : l'archive zip indiqu\u00e9 est introuvable ("+args[1]+")");
                    return;
                }
                // chargement de l'archive zip
                if (unzip(file_zip, ".", prog.equals("-irt")) && prog.startsWith("-ir"))
                {
                    System.out.println("- suppression de l'archive zip : " + args[1] + " -");
                    file_zip.delete();
                }
                return;
            }
            case "-clean":
            {
                System.out.println("Purge des libairies obsol\u00e8tes...");
                for (File obs_file : start_loader.getObsoletes())
                {
                    if (obs_file.isFile())
                    {
                        System.out.println("- suppression du fichier librairie : " + obs_file.getName() + " -");
                        obs_file.delete();
                    }
                }
                System.out.println("... purge termin\u00e9e.");
                return;
            }
        }
        
        // Recherche d'un alias correspondant à la chaîne présentée en paramètres
        String alias = config.getProperty(prog, null);
        if (alias!=null)
        {
            String mod = config.getProperty(prog+"@module", null);
            if (mod!=null && start_loader.checkModule(mod, true)!=null)
            {
                System.out.println(" --> impossible de lancer le programme "+prog+" ("+alias+")");
                return;
            }
            prog = alias;
        }
        
        // clear result !
        MASTER_CLASS = null;
        MASTER_NAME = null;
        MASTER_CLASS_NAME = null;
        config = null;
        start_loader.clear();
        
        // Lancement du programme
        // constitution des arguments
        String[] args2 = new String[args.length - 1];
        for (int i = 0; i < args2.length; i++)
            args2[i] = args[i + 1];
        args = null;

        // lancement du programme
        try 
        {
            Method meth = start_loader.loadClass(prog).getMethod("main", new Class[]
            {
                String[].class
            });
            meth.invoke(null, (Object) args2);
        } catch (Exception e) 
        {
            System.out.println("Erreur durant le lancement de la classe " + prog);
            e.printStackTrace();
        }
    }

    private static HashMap<String, Vector<String>> extractAliases(Properties config)
    {
        HashMap<String, Vector<String>> aliases = new HashMap<>();
        Enumeration<?> lprop = config.propertyNames();
        while (lprop.hasMoreElements()) 
        {
            String key = (String) lprop.nextElement();
            if (key.indexOf('@')==-1)
            {
                String cat = config.getProperty(key + "@cat", "---");
                Vector<String> lcat = aliases.get(cat);
                if (lcat == null) 
                    aliases.put(cat, lcat = new Vector<String>());
                lcat.add(key);
            }
        }
        return aliases;
    }
    
    private static String MASTER_NAME = null;
    private static Class<?> MASTER_CLASS = null;
    private static String MASTER_CLASS_NAME = null;

    
    private static String masterVersion()
    {
        String version = "???";
        try 
        {
            version = MASTER_CLASS.getField("VERSION").get(null).toString();
        } catch (Exception e) { }
        return version;
    }
    
    // **********************************************************************************
    // Ajout des librairies dans la liste des URLs
    // **********************************************************************************
    private static String relativePath(File file) 
    {
        String path = file.getAbsolutePath();
        int dot = path.indexOf("\\.\\");
        if (dot != -1)
            return path.substring(dot + 1);
        return path;
    }

    private static start start_loader = new start();
    
    URL[] allready_loaded;
    HashMap<String,Object[]> modules = new HashMap<>();
    Vector<File> obsoletes = new Vector<>();
    
    // part d'une liste d'URLs vide et mémorise celles déjà connues du chargeur système
    protected start() 
    {
        super(new URL[0]);
        ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
        if (sysClassLoader instanceof URLClassLoader) 
            allready_loaded = ((URLClassLoader) sysClassLoader).getURLs();
        else
            allready_loaded = null;
    }

    private void clear()
    {
        modules = null;
        obsoletes = null;
        allready_loaded = null;
    }
    
    private HashMap<String,Object[]> getModules()
    {
        return modules;
    }
    
    private Vector<File> getObsoletes()
    {
        return obsoletes;
    }
    
    private void loadLib(File file, Properties cfg, boolean first_call, boolean recurse)
    {
        if (file.isFile())
            internalLoadLib(file, cfg);
        else
            if (file.isDirectory() && (first_call || recurse))
                for (File ssfile : file.listFiles()) 
                    loadLib(ssfile, cfg, false, recurse);
    }
    
    private void loadDeffered(Properties config)
    {
        for (String mod_name : modules.keySet()) 
        {
            Object[] defl = modules.get(mod_name);
            mergeConfig(config, (Properties)defl[1], mod_name);
            processLoadLib((File) defl[2]);
        }
    }
    
    private void internalLoadLib(File file, Properties cfg)
    {
        Properties local_config = null;
        if (file.getName().toLowerCase().endsWith(".jar")) 
        {
            JarFile fj;
            try 
            {
                fj = new JarFile(file);
                JarEntry config_entry = fj.getJarEntry("config.ini");
                if (config_entry!=null)
                {
                    local_config = new Properties();
                    local_config.load(fj.getInputStream(config_entry));
                }
                fj.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loadConfig(cfg, file, local_config))
            processLoadLib(file);
    }

    private boolean loadConfig(Properties global_config, File libfile, Properties local_config)
    {
        if (local_config==null)
            return true;
        
        // traitement du fichier de config
        String mod_name = local_config.getProperty("@module",null);
        if (mod_name!=null)
        {
            // MODULE !!!
            // Détermination du module correspondant au fichier chargé
            String version = local_config.getProperty("@version",null);
            String masterc = local_config.getProperty("@master",null);
            
            // Restriction par version de java (limitation borne supérieure)
            String max_jv = local_config.getProperty("@max_jv",null);
            if (max_jv!=null && isUpJV(max_jv))
            {
                System.out.println("** warning : le module "+mod_name+" n'est pas compatible"
                    +" avec la version active de java (v"+getJavaVersion()+")"
                    +", vous devez utiliser une version <="+max_jv);
            }
            
            // Fichier master prioritaire sur les modules
            if (masterc!=null)
            {
                if (MASTER_NAME!=null && !MASTER_NAME.equals(mod_name))
                {
                    System.out.println("** Erreur : 2 librairies ma\u00eetres ont \u00e9t\u00e9 trouv\u00e9es : "
                                     +MASTER_NAME+" et "+mod_name+" , vous devez en supprimer une.*");
                    System.exit(0);
                    return false;
                }
                
                if (MASTER_NAME==null && MASTER_CLASS==null)
                {
                    try 
                    {
                        MASTER_CLASS = loadClass(masterc);
                    }
                    catch (Exception e) {}
                }
                MASTER_NAME = mod_name;
                MASTER_CLASS_NAME = masterc;
                if (MASTER_CLASS!=null)
                {
                    // évince les librairies déjà chargées
                    System.out.println("** warning : le chargement du fichier "+relativePath(libfile)
                       +" a \u00e9t\u00e9 ignor\u00e9 car la librairie "+mod_name+" "+"(v"+masterVersion()+") est d\u00e9j\u00e0 charg\u00e9e**");
                    return false;
                }
            }
            
            Object[] defl = modules.get(mod_name);
            if (defl!=null)
            {
                if (compareVersion((String)defl[0], version))
                {
                    obsoletes.add(libfile);
                    System.out.println("** warning : le chargement du fichier "+relativePath(libfile)
                            +" a \u00e9t\u00e9 ignor\u00e9 car un module de m\u00eame nom plus r\u00e9cent ("
                            +relativePath((File) defl[2])+" --> v"+(String)defl[0]+") est aussi pr\u00e9sent**");  
                    return false;
                }
                    
                obsoletes.add((File) defl[2]);
                System.out .println("** warning : le chargement du fichier "+relativePath((File) defl[2])
                    +" a \u00e9t\u00e9 ignor\u00e9 car un module de m\u00eame nom plus r\u00e9cent ("
                    +relativePath(libfile)+" --> v"+version+") est aussi pr\u00e9sent**");
            }            
            
            // Ajout du module à l'inventaire
            modules.put(mod_name, new Object[]{version,local_config,libfile,null});
            return false;
        }
        else
            mergeConfig(global_config, local_config, null);
        return true;
    }
    
    private void processLoadLib(File file)
    {    
        try 
        {
            URL url = file.toURI().toURL();
            if (allready_loaded!=null)
            {
                for (URL it : allready_loaded)
                {
                    if (it.equals(url)) // check if not already loaded !
                        return;
                }
            }
            addURL(url);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    // **********************************************************************************
    // Outils de comparaison des versions de java et des versions de modules...
    // **********************************************************************************
    private static float java_version = -1;
    private static float getJavaVersion()
    {
        if (java_version==-1)
        {
            String version = System.getProperty("java.version");
            java_version=Float.parseFloat(version.substring(0, Math.min(3, version.length())));
        }
        return java_version;
    }
    private static boolean isUpJV(String max_jv)
    {
        float active_v = getJavaVersion();
        float fmax_jv=Float.parseFloat(max_jv.substring(0, Math.min(3, max_jv.length())));
        if (active_v>fmax_jv)
            return true;
        return false;
    }
    
    private static void mergeConfig(Properties global, Properties local, String mod_name)
    {
        if (mod_name!=null)
        {
            // intègre la configuration du module dans la configuration globale
            for (Object key : local.keySet())
            {
                String st_key = (String) key;
                
                switch (st_key.indexOf('@'))
                {
                    case 0: // N'intègre jamais les directives commençant par '@'
                        continue;
                    case -1: // ajoute la déclaration de module si pas déjà indiquée
                        String key_mod = st_key+"@module";
                        String mod = local.getProperty(key_mod, null);
                        if (mod==null)
                            global.put(key_mod, mod_name);
                    default:
                        global.put(st_key, local.getProperty(st_key));
                }
            }
        }
    }
    
    private String checkModule(String mod_name, boolean trace)
    {
        Object[] defl = modules.get(mod_name);
        return checkModule(mod_name,defl,trace);
    }
    
    private String checkModule(String mod_name, Object[] defl, boolean trace)
    {
        if (defl!=null)
        {
            if (defl[3]==Boolean.TRUE || defl[3] == Boolean.FALSE)
                return null; // module déjà validé ou en cours de test
            if (defl[3]!=null && !trace)
                return (String) defl[3]; // module déjà testé mais en erreur, éviter de le rechecker
                                         // si on attend vraiment un message d'erreur(trace==true)
            defl[3] = Boolean.FALSE;    // pour eviter de recommencer si cycles !!!
            Properties mod_config = (Properties)defl[1];    
            
            // Restriction par version de java (limitation borne supérieure)
            String max_jv = mod_config.getProperty("@max_jv",null);
            if (max_jv!=null && isUpJV(max_jv))
            {
                defl[3] = "non compatible avec la version active de java (v"
                    +getJavaVersion()+"), version a utiliser <="+max_jv;
                if (!trace)
                    return (String) defl[3];
                System.out.println("* Erreur * : le module "+mod_name+" n'est pas compatible avec la version active de java (v"+getJavaVersion()
                   +"), vous devez utiliser une version <="+max_jv);
            }            
            
            // Contrôle des dépendances
            String depends = mod_config.getProperty("@depends",null);
            if (depends!=null)
            {
                // liste séparée par des virgules : "NOM", "NOM VERSION" ou "NOM vVERSION"
                String[] dmods = depends.split(",");
                for (String dm : dmods)
                {
                    String version = null;
                    dm = dm.trim();
                    int ver_pos = dm.indexOf(" v");
                    int dec = 2;
                    if (ver_pos==-1)
                    {
                        ver_pos = dm.indexOf(' ');
                        dec = 1;
                    }
                    if (ver_pos!=-1) // version indiquée après le nom
                    {
                        version = dm.substring(ver_pos+dec).trim();
                        dm = dm.substring(0,ver_pos).trim();
                    }
                    Object[] desc_dm=modules.get(dm);
                    if (desc_dm==null)
                    {
                        if (defl[3]==Boolean.FALSE)
                            defl[3] = "n\u00e9cessite le module "+dm+" qui n'est pas pr\u00e9sent";
                        if (!trace)
                            return (String) defl[3]; // arrêt de la recherche au plus vite si
                                                    // on attend pas un message d'erreur
                        System.out.println("* Erreur * : le module "+mod_name+" n\u00e9cessite la pr\u00e9sence du module "+dm);
                    }
                    else
                    {
                        if (version!=null && compareVersion(version,(String)desc_dm[0]))
                        {
                            if (defl[3]==Boolean.FALSE)
                                defl[3] = "n\u00e9cessite le module "+dm+" de version >="
                                          +version+", mais seule la version "+(String)desc_dm[0]+" est pr\u00e9sente";
                            if (!trace)
                                return (String) defl[3]; // arrêt de la recherche au plus vite si
                                                     // on attend pas un message d'erreur
                            System.out.println("* Erreur * : le module "+mod_name+" n\u00e9cessite le module"
                                +" "+dm+" dans sa version "+version+", vous devez mettre "+dm
                                +" \u00e0 jour (version pr\u00e9sente: "+(String)desc_dm[0]+")");
                        }
                        if (trace) // contrôle en profondeur : uniquement si affichage !
                            checkModule(dm, desc_dm, true); // il faut remonter tous les messages d'erreurs !
                    }
                }
            }
            if (defl[3]==Boolean.FALSE)
            {
                defl[3] = Boolean.TRUE; // module validé, pas d'erreur
                return null;
            }
            else
                return (String) defl[3]; // message d'erreur mémorisé précédemment
        }
        String err = "impossible de trouver le module "+mod_name;
        if (trace)
            System.out.println("* Erreur * : "+err);
        return err;
    }
    
    private static boolean compareVersion(String va, String vb)
    {
        if (va==null)
            return false;
        if (vb==null)
            return true;
            
        va = va.replace('_', '.');
        vb = vb.replace('_', '.');

        String[] tab_va = va.split("\\.");
        String[] tab_vb = vb.split("\\.");

        for (int i = 0; ; i++)
        {
            // on s'arrête quand on a comparé la plus petite des versions
            if (i>=tab_va.length)
                return false;
            
            if (i>=tab_vb.length)
                return true;
            
            boolean is_betaA=false,is_betaB=false;
            boolean is_alphaA=false,is_alphaB=false;
                
            String tokenA = tab_va[i];
            if (tokenA.startsWith("a"))
            {
                is_alphaA = true;
                tokenA=tokenA.substring(1);
            }
            else
            if (tokenA.startsWith("b"))
            {
                is_betaA = true;
                tokenA=tokenA.substring(1);
            }
            else
            if (tokenA.endsWith("a"))
            {
                is_alphaA = true;
                tokenA=tokenA.substring(0,tokenA.length()-1);
            }
            else
            if (tokenA.endsWith("b"))
            {
                is_betaA = true;
                tokenA=tokenA.substring(0,tokenA.length()-1);
            }
            int numA = Integer.parseInt(tokenA);
            
            String tokenB = tab_vb[i];
            if (tokenB.startsWith("a"))
            {
                is_alphaB=true;
                tokenB=tokenB.substring(1);
            }
            else
            if (tokenB.startsWith("b"))
            {
                is_betaB = true;
                tokenB=tokenB.substring(1);
            }
            else
            if (tokenB.endsWith("a"))
            {
                is_alphaB = true;
                tokenB=tokenB.substring(0,tokenB.length()-1);
            }
            else
            if (tokenB.endsWith("b"))
            {
                is_betaB = true;
                tokenB=tokenB.substring(0,tokenB.length()-1);
            }
            int numB = Integer.parseInt(tokenB);
            
            if (numA>numB)
                return true; // A est plus récent que B
            if (numB>numA)
                return false; // B est plus récent que A
            
            if (is_alphaB && !is_alphaA)
                return true; // A est plus récent que B
            if (is_alphaA && !is_alphaB)
                return false; // B est plus récent que A
            
            if (is_betaB && !is_betaA)
                return true; // A est plus récent que B , -a < -b < normal
            if (is_betaA && !is_betaB)
                return false; // B est plus récent que A
        }
    } 
    
    // **********************************************************************************
    // Chargement d'une librairie Zip
    // **********************************************************************************
    private static boolean unzip(File zipFilePath, String destDir, boolean remove_readme) 
    {
        System.out.println("Installation du composant : " + zipFilePath.getName());

        File dir = new File(destDir);
        if (!dir.exists())
            dir.mkdirs();

        byte[] buffer = new byte[1024];
        File readme_file = null;

        try 
        {
            String dest_path = dir.getCanonicalPath() + File.separator;

            // create a ZipInputStream to read the zip file
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(fis);

            // now iterate over each zip entry and extract it
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) 
            {
                String fileName = ze.getName();
                File newFile = new File(destDir + File.separator + fileName);

                // ignore the entries that would be written outside the destination directory
                if (!newFile.getCanonicalPath().startsWith(dest_path))
                {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                if (!ze.isDirectory()) 
                {
                    // extract file
                    new File(newFile.getParent()).mkdirs(); // create missing directories
                    FileOutputStream fos = new FileOutputStream(newFile);

                    int len; // write to a file
                    while ((len = zis.read(buffer)) > 0)
                        fos.write(buffer, 0, len);

                    fos.close();

                    // memorize readme file
                    if (readme_file==null)
                    {   
                        if (fileName.startsWith("readme") && fileName.endsWith(".txt"))
                            readme_file = newFile;
                    }
                } 
                else // create/complete directory
                    newFile.mkdirs();

                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            // finish
            zis.closeEntry();
            zis.close();
            fis.close();

        } catch (Exception e) 
        {    e.printStackTrace();
             return false;
        }

        String info_install = null;
        if (readme_file!=null)
        {
            // display readme file (valid if .txt encoded UTF-8)
            try 
            {
                BufferedReader breader = new BufferedReader(new InputStreamReader(new FileInputStream(readme_file), "UTF-8"));
                info_install = breader.readLine();
                breader.close();
                // supprime éventuellement le BOM
                if (info_install!=null && !info_install.isEmpty() && info_install.charAt(0)>512)
                    info_install = info_install.substring(1);
                if (remove_readme) 
                    readme_file.delete();
            } catch (Exception e) { }
        }

        System.out.println("... installation termin\u00e9e " + ((info_install == null)
                ? "(aucune information disponible sur l'\u00e9l\u00e9ment install\u00e9)" : ": "+info_install));
        return true;
    }
}
