package my.card.lib.lite.app;

import my.card.lib.common.MyFGA;
import my.card.lib.lite.common.AD_Manager3;
import my.card.lib.lite.common.Promo_Manager;

/**
 * The lite application: adds ads, locked and promo cards to the app's shared state.
 */
public class GlobalVariable extends my.card.lib.app.GlobalVariable {
    public Promo_Manager objPromoMgr;
    public AD_Manager3 objADMgr;
    public MyFGA myFGA;
    public int AdditionCardsCount = 0;

    @Override
    public void onCreate() {
        // myFGA is created before super.onCreate, so it is already set while the base setup runs.
        myFGA = new MyFGA(this);
        super.onCreate();
        // The ad manager is created only after the base application is set up.
        objADMgr = new AD_Manager3(this);
        objADMgr.InitAdmob(this);
    }

    /**
     * The lite manager is the one instance behind both objPromoMgr fields.
     */
    @Override
    protected my.card.lib.common.Promo_Manager CreatePromoManager() {
        objPromoMgr = new Promo_Manager(this);
        return objPromoMgr;
    }
}
