/*
 * Turns a JSON object holding a "predictions" array into a list of string maps. Each map holds an
 * entry's description, its id under the key "_id", and its reference. Parsing errors are printed
 * and swallowed at every level, so the caller always gets a list.
 */
package app.android.cta.com.cta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictionsParser {

    /**
     * An element whose get throws JSONException is skipped. The rest keep their array order.
     */
    private List<HashMap<String,String>> parseArray(JSONArray jPredictions){

        List<HashMap<String,String>> predictions = new ArrayList<>();

        for(int i=0; i<jPredictions.length(); i++){
            try {
                predictions.add(parseItem((JSONObject) jPredictions.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return predictions;
    }

    /**
     * All three getString calls run before any put. A missing key therefore yields an empty map
     * rather than a partial one, and that empty map is still added to the list.
     */
    private HashMap<String, String> parseItem(JSONObject jPrediction){

        HashMap<String, String> prediction = new HashMap<>();
        String description = "";

        try {

            description = jPrediction.getString("description");
            String id = jPrediction.getString("id");
            String reference = jPrediction.getString("reference");

            prediction.put("description", description);
            prediction.put("_id", id);
            prediction.put("reference", reference);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prediction;
    }

    public List<HashMap<String,String>> parsePredictions(JSONObject jObject) {

        // Starts as an empty array so that a missing "predictions" key yields an empty list rather
        // than null.
        JSONArray jPlaces = new JSONArray();

        try {
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseArray(jPlaces);
    }
}
