package selrevio.hubudp;

/** interface destinée à informer tout entité qui l'implante que le hub est prêt */

public interface HubReadyListener
{
    /** le hub est prêt : reçoit le spot local */
    void ready (LocalSpot localspot);
}
