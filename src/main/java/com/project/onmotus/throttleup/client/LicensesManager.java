/*
 * Holds the product's license flags in static fields shared by every instance, fills them from the
 * server's license array, and writes them back out as JSON. loadLicenses sets one hardware flag
 * for each name it recognises. licensesToJSON emits all six hardware flags under those same names,
 * so passing its array back to loadLicenses restores the same flags. Neither method reads or
 * writes the software flags.
 */
package com.project.onmotus.throttleup.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensesManager {
    private static final String TAG = "MainBluetoothActivity";
    //LICENSES

    public static hardwareLicenses hwLicenses = new hardwareLicenses();
    /**
     * Both flag sets are static, so each new LicensesManager, such as the one every Client
     * constructor makes, sees the flags loaded earlier.
     */
    public static softwareLicenses swLicenses = new softwareLicenses();


    /**
     * Each entry needs a string name and a boolean status. Names are matched case-sensitively,
     * unknown names are skipped, and a repeated name keeps its last value. Flags the array does
     * not name keep their previous value, and an empty array changes nothing. A bad entry throws
     * JSONException, which stops the loop: entries before it stay applied and later ones are not.
     */
    public void loadLicenses(JSONArray jsonarray)
    {
        try {
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject license= jsonarray.getJSONObject(i);
                String name= license.getString("name");
                boolean isActive= license.getBoolean("status");
                switch (name) {
                    case "cruise":
                        hwLicenses.cruise=isActive;
                        break;
                    case "secondParameters":
                        hwLicenses.secondparameters=isActive;
                        break;
                    case  "antitheft":
                        hwLicenses.antitheft=isActive;
                        break;
                    case "mapEdit":
                        hwLicenses.mapedit=isActive;
                        break;
                    case "kickdown":
                        hwLicenses.kickdown=isActive;
                        break;
                    case "tcplus":
                        hwLicenses.tcplus=isActive;
                        break;
                }


            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

    }

    /**
     * Builds {"licenses":[...]} with six entries in a fixed order, with ids 2 through 7. If only
     * cruise is enabled, the first entry has status true and the rest false. If a put fails, the
     * error is printed and the object built so far is returned.
     */
    public JSONObject licensesToJSON( )
    {
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jsonarray= new JSONArray();
            //CRUISE
            JSONObject lic_cuise = new JSONObject();
            lic_cuise.put("name","cruise");
            lic_cuise.put("status",hwLicenses.cruise);
            lic_cuise.put("id",2);
            lic_cuise.put("_id","diabos vai aqui?");
            jsonarray.put(lic_cuise);

            //2parameters
            JSONObject lic_secondparamenters= new JSONObject();
            lic_secondparamenters.put("name","secondParameters");
            lic_secondparamenters.put("status",hwLicenses.secondparameters);
            lic_secondparamenters.put("id",3);
            lic_secondparamenters.put("_id","diabos vai aqui?");
            jsonarray.put(lic_secondparamenters);

            //antitheft
            JSONObject lic_antitheft= new JSONObject();
            lic_antitheft.put("name","antitheft");
            lic_antitheft.put("status",hwLicenses.antitheft);
            lic_antitheft.put("id",4);
            lic_antitheft.put("_id","diabos vai aqui?");
            jsonarray.put(lic_antitheft);

            //map edit
            JSONObject lic_mapEdit= new JSONObject();
            lic_mapEdit.put("name","mapEdit");
            lic_mapEdit.put("status",hwLicenses.mapedit);
            lic_mapEdit.put("id",5);
            lic_mapEdit.put("_id","diabos vai aqui?");
            jsonarray.put(lic_mapEdit);

            //kickdown
            JSONObject lic_kickdown= new JSONObject();
            lic_kickdown.put("name","kickdown");
            lic_kickdown.put("status",hwLicenses.kickdown);
            lic_kickdown.put("id",6);
            lic_kickdown.put("_id","diabos vai aqui?");
            jsonarray.put(lic_kickdown);

            //tcplus
            JSONObject lic_tcplus= new JSONObject();
            lic_tcplus.put("name","tcplus");
            lic_tcplus.put("status",hwLicenses.tcplus);
            lic_tcplus.put("id",7);
            lic_tcplus.put("_id","diabos vai aqui?");
            jsonarray.put(lic_tcplus);


            jsonObj.put("licenses", jsonarray);
        } catch (JSONException err) {
            err.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Every flag starts false, so a license the server never names stays disabled.
     */
    public static class hardwareLicenses{
        public boolean cruise=false;
        public boolean secondparameters=false;
        public boolean antitheft=false;
        public boolean mapedit=false;
        public boolean kickdown = false;
        public boolean tcplus = false;
    }

    public static class softwareLicenses{
        public boolean radar=false;


    }

    }
