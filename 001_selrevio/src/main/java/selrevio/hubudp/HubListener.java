package selrevio.hubudp;

/** interface destinée à informer tout entité qui l'implante à propos d'évenement hub
 * 
 */
public interface HubListener
{
   /** evenement hub 
    * Hub est un service de communication inter-spot
    * ses différents évenement sont :
    *   - HUB_READY : écouté correctement sur le réseau
    *   - PORTAL_ENABLED : le système possède un portail
    * @param hub qui produit l'évenement
    * @param event code d'évenement
    * @param message message de précision optionel
    */
   void hubEvent (Hub hub,  byte event, String message);
}
