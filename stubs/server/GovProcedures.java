/*
 * Part of the web API stand-in (see ApiServer): the government procedures' endpoints. It keeps each
 * user's registry children as they are sent (put_registry_child) and the procedures that a try seeds:
 * the system property "gov.procedures" names a JSON file, an array of procedure summaries (psid,
 * pref_code, city_code, official_name, ...), each with its detail under "info". A child that is
 * active (status 1) gets the procedures of its city; a procedure's detail is answered by psid.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GovProcedures {

    private final JSONArray procedures;
    /** user id -> baby id -> the registry child as sent. */
    private final Map<String, Map<String, JSONObject>> children = new HashMap<>();

    GovProcedures() {
        String file = System.getProperty("gov.procedures");
        try {
            procedures = file == null ? new JSONArray() : new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("gov.procedures: " + file, e);
        }
    }

    static boolean isKnown(String endpoint) {
        switch (endpoint) {
            case "put_registry_child": case "get_registry_children": case "get_my_procedure_list": case "get_procedure_detail":
                return true;
        }
        return false;
    }

    JSONObject answer(String endpoint, String userId, JSONObject req) throws JSONException {
        Map<String, JSONObject> mine = children.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        switch (endpoint) {
            case "put_registry_child": {
                JSONObject child = new JSONObject();
                for (String key : new String[]{"baby_id", "status", "date_of_birth", "sex", "prefecture_code", "city_code", "core_city_code", "additional_conditions"}) {
                    if (req.has(key)) child.put(key, req.get(key));
                }
                mine.put(req.getString("baby_id"), child);
                return new JSONObject().put("status", 200);
            }
            case "get_registry_children":
                return new JSONObject().put("status", 200).put("items", new JSONArray(mine.values()));
            case "get_my_procedure_list": {
                JSONArray sent = req.optJSONArray("children");
                JSONArray registered = new JSONArray();
                Map<String, JSONArray> babiesByPsid = new LinkedHashMap<>();
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    JSONObject child = mine.get(sent.getJSONObject(i).getString("baby_id"));
                    if (child == null) continue;
                    registered.put(child);
                    if (child.optInt("status") != 1 || sent.getJSONObject(i).optBoolean("deleted")) continue;
                    for (int p = 0; p < procedures.length(); p++) {
                        JSONObject procedure = procedures.getJSONObject(p);
                        if (procedure.getString("city_code").equals(child.optString("city_code"))) {
                            babiesByPsid.computeIfAbsent(procedure.getString("psid"), k -> new JSONArray()).put(child.getString("baby_id"));
                        }
                    }
                }
                if (registered.length() == 0) return new JSONObject().put("status", 210);
                JSONArray items = new JSONArray();
                for (int p = 0; p < procedures.length(); p++) {
                    JSONObject procedure = procedures.getJSONObject(p);
                    JSONArray babies = babiesByPsid.get(procedure.getString("psid"));
                    if (babies == null) continue;
                    JSONObject item = new JSONObject(procedure.toString());
                    item.remove("info");
                    items.put(item.put("baby_ids", babies));
                }
                return new JSONObject().put("status", 200).put("children", registered).put("items", items);
            }
            case "get_procedure_detail":
                for (int p = 0; p < procedures.length(); p++) {
                    JSONObject procedure = procedures.getJSONObject(p);
                    if (procedure.getString("psid").equals(req.optString("psid"))) {
                        return new JSONObject().put("status", 200).put("info", procedure.getJSONObject("info"));
                    }
                }
                return new JSONObject().put("status", 404);
        }
        return null;
    }
}
