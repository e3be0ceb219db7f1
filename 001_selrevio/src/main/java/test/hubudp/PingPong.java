package test.hubudp;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.util.base.LaunchOption;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;

/**
 * Programme PingPong : permet de tester la communication de message via la méthode Spot.send(...). <BR>
 * NB: ce programme s'utilise avec d'autres programmes PingPong. <BR>
 * Comportement du programme :
 * <ul><li>ce programme se connecte sur le hub spécifié dans les arguments de lancement.
 * <li>un message "ping" est envoyé à tous les spots détectés sur le hub.
 * <li>un receveur de message le canal 0 est enregistré, et tout les messages
 *  reçues sont affichés dans la console.
 * <li>quand un message "ping" est reçu, un message "pong" est envoyé à son expéditeur.</ul>
 * NB : dans ce PingPong l'échange de message ping/pong est pontuel (un seul échange par binôme)
 */
public class PingPong
implements SpotObserver
{
    public static void main ( String[] args )
    {
        LaunchOption options = new LaunchOption ( args );

        if ( options.existField ( "h" ) )
        {
            /* --- AIDE
             */
            final String tab = "    ";

            System.out.println ( " Programme PingPong : permet de tester la communication de message via la méthode Spot.send(...).\n"
                             + "  NB: ce programme s'utilise avec d'autres programmes PingPong.\n"
                             + "  Comportement du programme : \n"
                             + tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement. \n"
                             + tab+"- un message \"ping\" est envoyé à tous les spots détectés sur le hub.\n"
                             + tab+"- un receveur de message le canal 0 est enregistré, et tout les messages \n"
                             + tab+"  reçues sont affichés dans la console. \n"
                             + tab+"- quand un message \"ping\" est reçu, un message \"pong\" est envoyé à son expéditeur.\n"
                             + tab+"NB : dans ce PingPong l'échange de message ping/pong est pontuel (un seul échange par binôme)\n\n"
                             + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):" );

            System.out.println ( HubUdp.hubOptions ( tab, true ) );
        }
        else
        {
            /* --- CREATION D'UN HUB
             */
            System.out.println ( "[PingPong] programme lancé" );

            final PingPong pp = new PingPong ();
            final Hub hub = HubUdp.joinHub ( options, true );

            if ( hub != null )
            {
                // enregistrement du receveur de message (arbitraire)
                hub.addReceiver ( 0, "PingPong", (Spot sender, DataReader message, int channel) -> {

                    String text_message = message.readString ();

                    System.out.println ( "[PingPong] réception du message #" + text_message + "# en provenance de "
                                    + sender.getIdTarget() );

                    if ( text_message != null && text_message.equals ( "ping" ) )
                        sender.send ( 0, DataBytes.writer().s ( "pong" ).flushReader () );

                    message.dispose ();
                } );

                hub.addSpotObserver ( pp );
            }
            else
                System.out.println ( "... impossible de se connecter au hub !" );
        }
    }

    @Override
    public void up ( Spot spot )
    {
        if ( spot.isLocalSpot() )
            System.out.println ( "[PingPong] spot local activé, idTarget = " + spot.getIdTarget() );
        else
            // on envoie un ping !
            spot.send ( 0, DataBytes.writer().s ( "ping" ).flushReader () );
    }

    @Override
    public void down ( Spot spot )
    {
        // rien !
    }

    @Override
    public void idContext ( Spot spot, String ch_context, String id_context )
    {
        // rien
    }

    @Override
    public void updateSMD ( Spot spot, boolean first_definition )
    {
        // rien
    }
}
