/*
 * Reports which client build is running and which theme style that build uses. The client value
 * comes from Consts, and getClientTheme maps each AppClient to a style resource. isTunisiaApp
 * reads a separate preloaded-service setting from AppsConfig instead.
 */
package com.dalrodor.teldetra.android.controller.apps;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.Consts;
import com.teldetra.config.AppsConfig;

import net.cysalix.android.common.helper.Utilities;

public class AppManager {

    private static AppManager _instance = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards; every other
     * member is static, so callers can also use the class without it.
     */
    public static AppManager getInstance() {
        if (_instance == null) {
            _instance = new AppManager();
        }

        return _instance;
    }

    private AppManager() {
    }

    /**
     * True only when the preloaded service name is non-empty and equals "Islamic_Tunis" exactly,
     * case included; LogoutOperation uses it to choose which login screen opens after logout.
     */
    public static boolean isTunisiaApp() {
        return !Utilities.isNullString(AppsConfig.PRELOADED_SERVICE_NAME)
                && AppsConfig.PRELOADED_SERVICE_NAME.compareTo("Islamic_Tunis") == 0;

    }

    public static AppClient getAppClient() {
        return Consts.getAPP_CLIENT();
    }


    public static int getClientTheme() {
        // Starts from the base theme, so an AppClient value that has no case below still gets a
        // valid style.
        int theme = R.style.Theme_Teldetra_Base;
        switch (getAppClient()) {
            case CLIENT_TELDETRA:
                theme = R.style.Theme_Teldetra_Base;
                break;
            case CLIENT_OOREDOO:
                theme = R.style.Theme_Ooredo_Base_Ooredoo;
                break;
            case CLIENT_WIND:
                theme = R.style.Theme_Wind_Base_Wind;
                break;
            case CLIENT_ISLAMIC_QATAR:
                theme = R.style.Theme_Islamic_Base_IslamicQatar;
                break;
            case CLIENT_ISLAMIC_KSA:
                theme = R.style.Theme_Islamic_Base_IslamicKsa;
                break;
            case CLIENT_ISLAMIC_ALGERIA:
                theme = R.style.Theme_Islamic_Base_IslamicAlgeria;
                break;
            case CLIENT_ISLAMEYAT:
                theme = R.style.Theme_Islamyat_Base;
                break;
        }
        return theme;

    }


}
