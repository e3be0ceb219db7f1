package selrevio.ubiquity;

import java.util.HashMap;
import java.util.Map;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.ubiquity.implementation.ImplSpace;
import selrevio.ubiquity.implementation.UbiquityManager;
import selrevio.ubiquity.space.Space;

public class Ubiquity {
  private static final Map<Hub,UbiquityManager> managers=new HashMap<Hub,UbiquityManager>();

  public static final byte NOT_EXIST        =0;
  public static final byte OK               =1;
  public static final byte WARNING          =2;
  public static final byte ERROR            =3;
  public static final byte NOT_ACTIF        =4;
  public static final byte EMPTY_MESS       =5;
  public static final byte DELIVRED         =6;
  public static final byte PERFORMED        =7;
  public static final byte IGNORED          =8;
  public static final byte TARGET_NOT_EXIST =9;  // Utilise pour le status envoie sur un message destine a toi, mais n'existe pas
  public static final byte DOWN             =10; // Utilise par la fonction handshake, le socket numero du hub est bouche
  public static final byte UP               =11; // Utilise par la fonction handshake, le socket numero du hub et libre (et il va le boucher...)
  public static final byte GHOST            =12; // Equivalent NOT_EXISTE: est un ghost, un remanant d'un precendent process
  public static final byte SYNCHRONISATION  =13; // Le Participant s'est enregistre, il faut maintenant etre synchronise
  public static final byte INITIALISATION   =14; // Le Participant est en cour d'enregistrement, il faut encore qu'il l'accepte
  public static final byte UNKNOW           =14; // Equivalent INITIALISATION
  public static final byte REMOVED          =20;
  public static final byte ACTIF            =21; // == OK

  public static final byte NOT_RUN          =40; // Pas encore lance
  public static final byte WAITING          =41; // Encours de lancement
  public static final byte RUN              =42; // Run
  public static final byte CANCELED         =43; // Annulee
 
  public static final byte ONCE             =44; 
  public static final byte CHAIN            =45;
  public static final byte REPEAT           =46;
  public static final byte NONE             =47;
  
  private static synchronized UbiquityManager getManager(Hub hub) {
    if (hub==null) hub=HubUdp.joinLocalHub();
    UbiquityManager mng=managers.get(hub);
    if (mng==null) {
      mng=new UbiquityManager(hub);
      managers.put(hub,mng);
    }
    return mng;
  }

  public static Space getSpace(Hub hub,String name) {
    UbiquityManager umanager=getManager(hub);
    return umanager.getSpace(name,null);
  }

  public static Space getSpace(Hub hub,String name,String password) {
    UbiquityManager umanager=getManager(hub);
    return umanager.getSpace(name,password);
  }

  public static Space getLocalSpace(Spot spot,String name,String password) {
    return new ImplSpace(spot,name,password);
  }

  private Ubiquity() {}
}
