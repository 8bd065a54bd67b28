/*
 * Builds the JSON text of a subscribe request for one channel, inserting symbol unescaped.
 */
package ir.brivato.seyad.tools;

public class WsJson {
    public static String subscribe(String symbol, int id) {
        return "{\"id\": "+id+", \"subscribe\": { \"channel\": \"" + symbol + "\" } }";
    }


}
