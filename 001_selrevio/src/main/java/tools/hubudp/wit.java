package tools.hubudp;

import java.util.TimerTask;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotExplorer;
import selrevio.hubudp.SpotObserver;
import selrevio.util.base.LaunchOption;
import selrevio.util.thread.ThreadStack;

/**
 * Ce programme scanne les spots recensés dans le hub et les affiche. Rien de plus.
 * Par défaut, une analyse du hub est réalisée selon la durée d'exécution indiquée dans les arguments de lancement (4s par défaut).
 * Au-delà, le scan s'arrête et le programme se termine (l'option <code>-no_exit</code> rend l'analyse permanente).
 * <p>
 * L'option <code>-h</code> affiche les arguments de lancement possibles.
 * <p>
 */
public class wit implements SpotObserver,Runnable,SpotExplorer
{
   /** décalage en début de ligne */
   public static final String begin_tab =" ";
   
   public static final String[] WTitle = { "Ip:Port", "idLocal", "IdGlobal", "Info" };

   /**
    * Column widths are matched by index with WTitle.
    */
   public static final int[] WRow = {19, 8, 10, 30};

   /** Indicateur vrai si l'exécution du programme est permanente */
   boolean no_exit;
   
   /** indicateur vrai tant que le premier affichage n'a pas eu lieu */
   boolean first_display=true;
   
   /** gestion du timer d'affichage de la liste des spots */
   TimerTask timer_refresh_list;
   int duree;
   
   /** référence au hub scanné */
   Hub hub;
   
   public wit(int v_duree, boolean v_no_exit, LaunchOption config)
   {
      this.duree = v_duree;
      this.no_exit = v_no_exit;
      this.hub = null;
      System.out.println("== début du scan du hub :   ...");
      // The first refresh fires after 50 ms and prints only the header. While this field is
      // non-null, updateSMD and down schedule nothing more.
      timer_refresh_list = ThreadStack.perform(this, 50);
      
      hub = HubUdp.joinHub(config, true);
      if(hub != null) hub.addSpotObserver(this);
      else
      {
         System.out.println("... impossible de se connecter au hub !");
         // Without a hub there is nothing to scan, so the program ends.
         System.exit(0);
      }
   }
   
   
   public static void main(String[] args)
   {
      LaunchOption options = new LaunchOption(args);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme wit : analyse les spots présents dans le hub.\n"
                 + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
                 + tab + "-t DUREE : l'analyse du hub durera DUREE seconde(s) (4 par défaut) [ignoré si -no_exit]\n"
                 + tab + "-no_exit : l'analyse du hub sera permanente");
         System.out.println(HubUdp.hubOptions(tab, true));
      }
      else
      {
         boolean no_exit = options.existField("no_exit");
         // The default is 4 seconds; it is ignored with -no_exit.
         int duree = options.intVal("t",4);
         new wit(duree,no_exit,options);
      }
      
   }

      
   //    - - - - - - - - - - - - - - - - - - - - 
   //    Observateur du Spot
   //    - - - - - - - - - - - - - - - - - - - - 

   public void idContext(Spot dspot, String ch_context,String id_context) {}
   
   public synchronized void up(Spot spot)
   {
      // The global id is not known yet, so "???" stands in for it. The row is flushed at once.
      printRow(spot.getIpPort(), spot.getIdLocal()+"", "???", (spot.isLocalSpot()? "(me)":""), true);
   }
   
   public synchronized void updateSMD(Spot dspot, boolean first_definition)
   {
      // programme un rafraîchissement de la liste (s'il n'y en a pas déjà un en attente)
      // lors de la première définition des smd ou dès que le nom du spot est connu.
      
      String spot_name = dspot.getString(Spot.SPOT_NAME);
      // Only one refresh is pending at a time. Events before it fires are merged into that one
      // reprint, and run clears the field.
      if(timer_refresh_list == null) 
      {
         if(first_definition || (spot_name != null && spot_name.length()>0))
            timer_refresh_list = ThreadStack.perform(this, 2000);
      }
   }

   public synchronized void down(Spot spot)
   {
      System.out.println("-- down --> " + spot.getIdTarget());
      		    System.out.flush();
      // Reprints the list 2 s later so the spot that went down no longer appears.
      if(timer_refresh_list == null) timer_refresh_list = ThreadStack.perform(this, 2000);
   }

   
   /** explorateur de spots : une ligne est ajoutée à la nouvelle liste des spots actifs */
	public void spot(Spot spot)
	{
	   String idglobal = spot.getIdGlobal();
      if(idglobal == null) idglobal = "";
	   
	   String spot_name = spot.getString(Spot.SPOT_NAME);
      if(spot_name == null) spot_name = "";
	   else spot_name += "@";
	   
	   String host_name = spot.getString(Spot.HOST_NAME);
      if(host_name == null) host_name = "";
      else if(spot_name.length()==0) spot_name = "@";
      String os = Spot.decodeOs(spot.getInt(Spot.OS),"");
      String soft = Spot.decodeSoft(spot.getInt(Spot.SOFT),"");
      String hard = Spot.decodeHardware(spot.getInt(Spot.HARDWARE),"");
      String info = spot_name+host_name + " " + os+"/"+soft+"/"+hard+(spot.isLocalSpot() ? " (me) ":"");

      printRow(spot.getIpPort(), spot.getIdLocal()+"",  idglobal, info, false);
	}

	/** appelée par le timer d'affichage de la nouvelle liste des spots actifs, appelle la méthode spot pour chaque spot */
	public synchronized void run() 
	{
	   String hub_name = "";
	   if(hub!=null)
	   {
         hub_name = hub.getHubName();
         if(hub_name==null) hub_name ="";
         else hub_name = "(Hub = " + hub_name +(hub.isPrivate()?"$":"")+ ") ";
	   }
      // The first run only prints the header and starts the exit countdown. Spots that come up
      // before then are shown by up; later runs list the whole hub through explore.
      if(first_display) 
      {
         first_display = false;
         System.out.println("\n  Liste des spots actifs " + hub_name +":");
         printRow(WTitle[0], WTitle[1],  WTitle[2], WTitle[3], false);
         System.out.println();
         if(!no_exit)
         {
            ThreadStack.perform( 
                            new Runnable() 
                            { 
                               public void run() 
                               { 
                                  System.out.println("\n... fin du scan ==");
                                  System.exit(0); 
                               } 
                            }, 
                            duree * 1000);
         }
      }
      else
      {
         System.out.println("\n\n\n  Nouvelle liste des spots actifs " + hub_name +" :");
         printRow(WTitle[0], WTitle[1],  WTitle[2], WTitle[3], false);
         System.out.println();
         if(hub!=null) hub.explore(this);
   		    System.out.flush();
      }
      timer_refresh_list = null; // remise à zéro pour le prochain déclenchement du timer
	}

	
   /** affiche une ligne de résultat */
   public void printRow(String col1, String col2, String col3, String col4, boolean flush)
   {
      System.out.print(begin_tab); printCell(col1,WRow[0]);
      System.out.print(" ");       printCell(col2,WRow[1]);
      System.out.print(" ");       printCell(col3,WRow[2]);
      System.out.print(" ");       printCell(col4,WRow[3]);
      System.out.println();
      if(flush) System.out.flush();
   }

   /** affiche une cellule sur une ligne résultat. La cellule a une taille fixe : une valeur trop courte est complétée par des espaces, une valeur trop longue est tronquée. */
   public void printCell(String val, int length)
   {
      int n = length-val.length();
      if(n<0) 
      {
         // Keeps length-3 characters plus "...", so the cell is still exactly length wide. With 8
         // and a 12-character value, that is 5 characters plus "...". This needs length of at
         // least 3.
         val = val.substring(0,length-3) + "...";
         n = 0;
      }
      System.out.print(val);
      for(;n>0;n--) System.out.print(" ");
   }

   
}
