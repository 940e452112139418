package app.android.cta.com.cta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictionsParser {

    private List<HashMap<String,String>> parseArray(JSONArray jTypes){

        List<HashMap<String,String>> types = new ArrayList<>();

        for(int i=0; i<jTypes.length(); i++){
            try {
                types.add(parseItem((JSONObject) jTypes.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return types;
    }

    private HashMap<String, String> parseItem(JSONObject jPlaceType){

        HashMap<String, String> Type = new HashMap<>();
        String string = "";

        try {

            string = jPlaceType.getString("description");
            String string1 = jPlaceType.getString("id");
            String string2 = jPlaceType.getString("reference");

            Type.put("description", string);
            Type.put("_id", string1);
            Type.put("reference", string2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Type;
    }

    public List<HashMap<String,String>> parsePredictions(JSONObject jObject) {

        JSONArray jPlaces = new JSONArray();

        try {
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseArray(jPlaces);
    }
}
