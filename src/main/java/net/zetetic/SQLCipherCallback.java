package net.zetetic;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the outcome of a SQLCipherCommand request.
 */
public interface SQLCipherCallback {
    void success();

    void success(String message);

    void success(JSONArray result);

    void error(String message);

    void error(JSONObject error);
}
