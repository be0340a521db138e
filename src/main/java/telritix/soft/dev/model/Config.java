/*
 * Decrypts the config text on every call with the key from Constraints and reads its Servers and
 * Networks arrays; any failure gives an empty array. Server lists are filtered by the stored
 * ServerTypeSpin unless Categorie is set. A chosen or random server is written as ServerName,
 * ServerIP and ServerPort, and a network chosen by its place in name order is written as NetName,
 * Payload and CustomSquid. All of these go to the "telritix" preferences, which OreoService reads
 * when it connects.
 */
package telritix.soft.dev.model;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import telritix.soft.dev.ApplicationBase;
import telritix.soft.dev.util.Constraints;
import telritix.soft.dev.util.XxTea;

// reads the servers and networks out of the encrypted config that the database keeps
public class Config {
    private final ArrayList<HashMap<String, String>> networks = new ArrayList<>();

    /**
     * Bad Base64, a wrong key, invalid JSON or a missing array all give an empty array, so callers
     * see zero entries instead of an exception.
     */
    private static JSONArray array(String data, String name) {
        try {
            return new JSONObject(XxTea.decryptBase64StringToString(data, new Constraints().confpass)).getJSONArray(name);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences sp() {
        return ApplicationBase.getSharedPreferences();
    }

    // adds the servers of type index, or all of them when the config has no categories
    public ArrayList<HashMap<String, String>> parseServer(ArrayList<HashMap<String, String>> list, String data, int index) {
        JSONArray servers = array(data, "Servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            // Categorie is read once per server; when it is true, every server is added whatever
            // its Type. A missing Type reads as 0, so untyped servers count as type 0.
            if (sp().getBoolean("Categorie", false) || server.optInt("Type") == index) {
                HashMap<String, String> map = new HashMap<>();
                // optString stores any missing field as an empty string.
                map.put("Name", server.optString("Name"));
                map.put("ServerIP", server.optString("ServerIP"));
                map.put("ServerPort", server.optString("ServerPort"));
                list.add(map);
            }
        }
        // This is the list that was passed in, with the matches appended after whatever it already
        // held.
        return list;
    }

    private ArrayList<HashMap<String, String>> shownServers(String data) {
        // The filter uses the stored ServerTypeSpin, so positions here match the server spinner
        // only while that setting still matches the one the spinner was filled with.
        return parseServer(new ArrayList<HashMap<String, String>>(), data, sp().getInt("ServerTypeSpin", 0));
    }

    // the server that OreoService connects to
    private static void storeServer(HashMap<String, String> server) {
        sp().edit().putString("ServerName", server.get("Name")).putString("ServerIP", server.get("ServerIP"))
                .putString("ServerPort", server.get("ServerPort")).commit();
    }

    public void parseSelectedServer(int index, String data) {
        // index is a position in the filtered, unsorted list; an index at or beyond its size
        // throws IndexOutOfBoundsException.
        storeServer(shownServers(data).get(index));
    }

    public void selectServerRandomly(String data) {
        ArrayList<HashMap<String, String>> servers = shownServers(data);
        // Needs at least one matching server, since nextInt(0) throws IllegalArgumentException.
        storeServer(servers.get(new Random().nextInt(servers.size())));
    }

    public ArrayList<VpnModel> parseNetworkAuto1(String data) {
        JSONArray array = array(data, "Networks");
        ArrayList<VpnModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject net = array.optJSONObject(i);
            // optString and optInt turn missing fields into empty strings or type 0.
            list.add(new VpnModel(net.optString("Name"), net.optInt("Type"), net.optString("Info"),
                    net.optString("Payload"), net.optString("CustomSquid")));
        }
        return list;
    }

    // the networks as the spinner shows them, their names under "COUNTRY"; always the same list
    public ArrayList<HashMap<String, String>> parseNetworkAutoNew(ArrayList<String> names, String data) {
        networks.clear();
        names.clear();
        // names gets the same names in the same order as the config. Neither list is sorted here.
        for (VpnModel model : parseNetworkAuto1(data)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("COUNTRY", model.getName());
            networks.add(map);
            names.add(model.getName());
        }
        return networks;
    }

    // index counts the networks in name order, as the spinner shows them
    public void parseSelectedNetwork(int index, String data) {
        ArrayList<VpnModel> list = parseNetworkAuto1(data);
        // String.compareTo orders by UTF-16 code units: "Net B" follows "Net A", and "net a"
        // follows both.
        Collections.sort(list, (first, second) -> first.getName().compareTo(second.getName()));
        // index counts places in this sorted list: with Net B and Net A in the config, index 1 is
        // Net B.
        VpnModel model = list.get(index);
        sp().edit().putString("NetName", model.getName()).putString("Payload", model.getPayload())
                .putString("CustomSquid", model.getCustomsquid()).commit();
    }
}
